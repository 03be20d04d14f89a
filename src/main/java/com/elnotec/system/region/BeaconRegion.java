package com.elnotec.system.region;

import com.elnotec.sdk.actions.JsonSerializable;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BeaconRegion que representa las iBeacon con las que sera necesario
 * ralizar una interaccion de algun tipo
 */
public class BeaconRegion extends Region implements JsonSerializable {

    //Beacon uuid que define el grupo al que pertenece la beacon generalmente en formato String
    public String proximityUuid;
    //Identificador mayor
    public Integer major;
    //Identificador menor
    public Integer minor;
    //Objeto Long que alamcena la marca de tiempo de la ultima vez que la beacon fue vista
    private Long lastSeenTime = System.currentTimeMillis();
    //Verifica si la Beacon es Persistente, es decir, es temporal o "eterna"
    private boolean persistent;

    /**
     * Contructor principal de la clase
     * @param proximityUuid Beacon Uuid
     * @param major Identificador mayor de la beacon
     * @param minor Identificador menor de la beacon
     * @param persistent Tipo de persistentcia
     */
    public BeaconRegion(String proximityUuid, Integer major, Integer minor, boolean persistent) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        // Region defaults type to NONE, so every beacon region sets BEACON here for code that
        // checks the type.
        this.type = RegionType.BEACON;
        this.persistent = persistent;
    }

    /**
     * Contructor con parametros minimos de la clase
     * @param proximityUuid Beacon Uuid
     */
    public BeaconRegion(String proximityUuid) {
        // Major and minor stay null here, so code that unboxes them must not be given regions
        // built this way.
        this(proximityUuid, null, null, false);
    }

    /**
     * Marca el estado como INSIDE y actualiza la marca de tiempo de la ultima vez que fue vista
     * @return Retorna el resultado de la iteraccion
     */
    @Override
    public final int markInside() {
        // The timestamp is refreshed before delegating, so checkBeaconExit measures from this
        // sighting and does not time the region out right after it.
        lastSeenTime = System.currentTimeMillis();
        wasSeen = true;
        return super.markInside();
    }

    /**
     * Si la ultima vez que se vio la beacon fue hace mas de 30 seg, marca el estado como OUTSIDE
     * @return El resultado de la iteraccion
     */
    public final int checkBeaconExit() {
        // Regions that are not INSIDE return RESULT_NONE, so no exit is reported for a region that
        // was never entered.
        int result = RegionResult.RESULT_NONE;

        if (state == RegionState.INSIDE) {
            // Integer division truncates to whole seconds: 30999 ms gives 30, which still counts
            // as inside. An exit needs at least 31 s.
            Long differenceSeconds = (System.currentTimeMillis() - lastSeenTime) / 1000;
            Logger.logVerbose("Seconds since " + regionId + "last seen: " + differenceSeconds);
            if (differenceSeconds > 30) {
                result = super.markOutside();
            } else {
                result = RegionResult.RESULT_ALREADY;
            }
        }

        return result;
    }

    /**
     * Verifica si la beacon es persistente
     * @return Persistencia de la beacon
     */
    @Override
    public final boolean isPersistent() {
        return persistent;
    }

    /**
     * Regresa el objeto JSON de la beacon
     * @return Objeto JSON
     */
    @Override
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            // Only the origin type is serialized. The uuid, major and minor are not included.
            jObj.putOpt("origin_type", SignalOriginType.BEACON);
        } catch (JSONException e) {
            Logger.logDebug("JSON error construction public beacon object");
        }

        return jObj;
    }
}
