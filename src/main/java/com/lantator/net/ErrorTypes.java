/*
 * Integer error codes, a lookup from a code to a string resource for display, and a mapping from
 * any exception to a code.
 */
package com.lantator.net;

import com.lantator.R;

/**
 * Set of error type codes and their descriptions.
 * 
 */
public class ErrorTypes
{
    public final static int ERROR_TIMEOUT = 0;
    public final static int ERROR_UNREACHABLE = 1;
    public final static int ERROR_JSON_FAIL = 2;
    public final static int ERROR_NETWORK_RECOVERABLE = 3;
    public final static int ERROR_NETWORK_UNRECOVERABLE = 4;
    public final static int ERROR_AUTH = 5;
    public final static int ERROR_BAD_REQUEST = 400;
    public final static int ERROR_UNAUTORIZED = 403;
    public final static int ERROR_LOGIN_FAILED = 401;
    public final static int ERROR_GPS = 700;
    public final static int ERROR_NO_LOCATION = 701;
    public final static int ERROR_UNKNOWN_HOST = 6;
    
    /**
     * Returns a string resource id. Only ERROR_GPS and ERROR_NO_LOCATION have their own texts;
     * every other code, including unknown ones, falls back to the generic error title.
     */
    public static int getErrorDescription(int errorCode) {
        int error = R.string.dialogtitle_galvibex_error;
        
        switch (errorCode) {
            case ErrorTypes.ERROR_NO_LOCATION:
                error = R.string.info_determine_location;
                break;
            case ErrorTypes.ERROR_GPS:
                error = R.string.info_gps_no_signal_title;
                break;
        }
        
        return error;
    }
    
    /**
     * Prints the stack trace and maps every exception, whatever its type, to
     * ERROR_NETWORK_UNRECOVERABLE.
     */
    public static int getErrorCode(Exception ex) {
        ex.printStackTrace();        
        return ErrorTypes.ERROR_NETWORK_UNRECOVERABLE;
    }
}
