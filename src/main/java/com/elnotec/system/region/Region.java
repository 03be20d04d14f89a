package com.elnotec.system.region;

import com.elnotec.sdk.actions.JsonSerializable;

import org.json.JSONObject;

public class Region implements JsonSerializable {

    public String regionId;
    public RegionType type = RegionType.NONE;
    /**
     * Regions start OUTSIDE, so the first markInside reports a transition.
     */
    public RegionState state = RegionState.OUTSIDE;
    public boolean wasSeen = false;
    public boolean active = false;

    /**
     * Marca una region como INSIDE
     * @return El resultado de la marca Inside que fue aplicada a la region
     */
    public int markInside() {
        // Marking the current state again reports RESULT_ALREADY. Only a real change reports
        // RESULT_TRANSITIONED, so callers can react only to actual transitions.
        int result = (RegionState.INSIDE == state) ? RegionResult.RESULT_ALREADY : RegionResult.RESULT_TRANSITIONED;
        state = RegionState.INSIDE;
        return result;
    }

    /**
     * Marca una region como OUTSIDE
     * @return El resultado de la marca OUTSIDE que fue aplicada a la region
     */
    public final int markOutside() {
        int result = (RegionState.OUTSIDE == state) ? RegionResult.RESULT_ALREADY : RegionResult.RESULT_TRANSITIONED;
        state = RegionState.OUTSIDE;
        return result;
    }

    /**
     * Resultados posibles al marcar el estado de una region
     */
    public static final class RegionResult {
        public static final int RESULT_NONE = 1;
        public static final int RESULT_ALREADY = 2;
        public static final int RESULT_TRANSITIONED = 3;

        private static final int[] VALUES = {RESULT_NONE, RESULT_ALREADY, RESULT_TRANSITIONED};

        protected RegionResult()
        {

        }
    }

    /**
     * Estados de las regiones
     * UNKNOWN: Region en estado Desconocido
     * INSIDE: Region en estado Dentro
     * OUTSIDE: Region en estado Fuera
     */
    public static enum RegionState {
        /**
         * Nothing here sets UNKNOWN. From that state, either mark call reports
         * RESULT_TRANSITIONED.
         */
        UNKNOWN,
        INSIDE,
        OUTSIDE
    }

    /**
     * Tipos de Regiones
     * NONE: Region de tipo Desconocida
     * BEACON: Region de tipo Beacon
     * GEO: Region de tipo Geofence
     */
    public enum RegionType {
        NONE,
        BEACON,
        GEO
    }

    /**
     * Regresa el objeto JSON de region
     */
    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    /**
     * Verifica si el estado de region es persitente
     */
    public boolean isPersistent() {
        // Plain regions are never persistent. BeaconRegion overrides this with its constructor
        // flag.
        return false;
    }
}
