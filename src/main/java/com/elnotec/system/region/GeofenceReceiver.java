package com.elnotec.system.region;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.elnotec.system.logging.Logger;

import java.util.List;

/**
 * Receptor de eventos de geofence que los pasa al RegionEventListener
 * sin necesidad de depender del tipo de regiones existentes en la app.
 */
public final class GeofenceReceiver extends BroadcastReceiver {

    /**
     * Registra un error si el evento lo tiene, si no procesa la transicion
     * @param context Objeto context
     * @param intent Intencion de la interaccion
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
    	// Error events carry no usable transition, so they are logged and dropped.
    	if ( geofencingEvent.hasError() ) {
            Logger.logError("Geofence receiver has error: "+geofencingEvent.getErrorCode());
            return;
        }
    	
    	handleTransition( geofencingEvent );
    }
    
    /**
     * Identifica si la transicion fue ENTER o EXIT y avisa al listener por cada geofence.
     * @param event Evento que tiene la coleccion de informacion del geofence
     */
    private static void handleTransition( GeofencingEvent event ) {
    	int transition = event.getGeofenceTransition();
    	List<Geofence> geofences = event.getTriggeringGeofences();
    	
    	if ( transition == Geofence.GEOFENCE_TRANSITION_ENTER ) {
    		Logger.logDebug("GeoRe - Geofence Receiver received enter transition");
    		for ( Geofence geofence : geofences ) {
		    	// getEventListener creates the RegionMonitor on demand and never returns null. The
		    	// listener part of the check below therefore always passes.
		    	RegionEventListener listener = RegionMonitor.getEventListener();
		    	String regionId = geofence.getRequestId();
		    	// Regions are keyed by request id, so a geofence without one cannot be matched and
		    	// is skipped.
		    	if ( regionId != null && listener != null ) {
		    		listener.onRegionInside( regionId );
		    	}
    		}
    	} else if ( transition == Geofence.GEOFENCE_TRANSITION_EXIT ) {
    		Logger.logDebug("GeoRe - Geofence Receiver received exit transition");
    		for ( Geofence geofence : geofences ) {
		    	RegionEventListener listener = RegionMonitor.getEventListener();
		    	String regionId = geofence.getRequestId();
		    	if ( regionId != null && listener != null ) {
		    		listener.onRegionOutside( regionId );
		    	}
    		}
    	} else {
    		// Dwell and any other transition types end up here. They are only logged.
    		Logger.logError( "Geofence error, transition was not of type enter or exit" );
    	}
    }
}
