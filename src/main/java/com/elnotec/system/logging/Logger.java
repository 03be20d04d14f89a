package com.elnotec.system.logging;

/**
 * Esta clase se utiliza para log todos los mensajes de la app y los separa
 * dependiendo del tipo de mensaje que se envie.
 */
public final class Logger {
    private static final LogWriter mainLog = new DefaultLogWriter( "ELNOTEC" );
    /**
     * Long messages are written under a separate tag from the main log.
     */
    private static final LogWriter longLog = new DefaultLogWriter( "LONGLOGS" );
    /**
     * Verbose, debug and long logs need verbose on and suppressed off. Info, error and exception
     * logs only need suppressed off.
     */
    public static boolean verbose = false;
    public static boolean suppressed = false;
    
    // low level logs
	public static void logVerbose( String msg ) {
		if( verbose ) {
			if (!suppressed) {
				mainLog.verbose( msg );
			}			
		}
	}
	
	// mid level logs
	public static void logDebug( String msg ) {
		if( verbose ) {
			if (!suppressed) {
				mainLog.debug( msg );
			}
		}
	}
	
	// Info messages
	public static void logInfo( String msg ) {
		if (!suppressed) {
			mainLog.info( msg );
		}		
	}
	
	// High priority logs
	public static void logError( String msg ) {
		if (!suppressed) {
			mainLog.error( msg );
		}	
	}
	
	public static void logException( String msg, Exception e ) {
		if (!suppressed) {
			mainLog.exception( msg, e );
		}
	}
	
	// Only Long Messages
	public static void logLong( String msg ) {
		if( verbose ) {
			if (!suppressed) {
				longLog.info( msg );
			}
		}
	}

}
