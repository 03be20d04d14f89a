/*
 * Orders geofences by higher priority first and, among equal priorities, by nearness, measured
 * from a fuzzed device location to each fuzzed centre. Scores are computed and sorted on the first
 * request and cached in candidates, so later calls only slice the sorted array. GeofenceSelectTask
 * uses it to cap how many regions of each kind are chosen.
 */
package com.garrotor.advert.adattribution;

import android.location.Location;

import com.garrotor.advert.mraid.AdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * An ordering facility for {@link Geofence} objects.
 */
class GeofenceSorter {

    /**
     * Pairs a geofence with its distance in metres, so each distance is measured once rather than
     * on every comparison.
     */
    private static class ScoredGeofence {
        float distance;
        Geofence geofence;
    }

    private final List<Geofence> geofences;
    private final Location location;
    private ScoredGeofence[] candidates;

    GeofenceSorter(List<Geofence> geofences, Location location) {
        this.geofences = geofences;
        this.location = AdUtils.getFuzzedLocation(location);
    }

    List<Geofence> getGeofences() {
        return getNearestGeofences(-1);
    }

    /**
     * A negative count returns every geofence in order and 0 returns an empty list; a null or
     * empty input is returned as given, so a null list stays null.
     */
    List<Geofence> getNearestGeofences(int count) {
        List<Geofence> results;
        if (geofences == null || geofences.size() == 0) {
            results = geofences;
        } else {
            // The sort runs once, so changes made to the input list after that point are not seen.
            if (candidates == null) {
                candidates = buildCandidates();
                Arrays.sort(candidates, new DistanceComparator());
            }

            results = new ArrayList<Geofence>();
            for (int i = 0; i < candidates.length; i++) {
                if ((i < count) || (count < 0))
                    results.add(candidates[i].geofence);
                else
                    break;
            }
        }

        return results;
    }

    private ScoredGeofence[] buildCandidates() {
        ScoredGeofence[] results = new ScoredGeofence[geofences.size()];
        // A single Location is reused for every centre; the fuzzed result replaces it, and its
        // coordinates are set afresh on the next pass.
        Location priorityLocation = new Location("fused");
        int index = 0;
        for (Geofence geofence : geofences) {
            priorityLocation.setLatitude(geofence.getLatitude());
            priorityLocation.setLongitude(geofence.getLongitude());
            priorityLocation = AdUtils.getFuzzedLocation(priorityLocation);

            ScoredGeofence scored = new ScoredGeofence();
            scored.distance = location.distanceTo(priorityLocation);
            scored.geofence = geofence;
            results[index] = scored;
            ++index;
        }
        return results;
    }

    private static class DistanceComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            ScoredGeofence lhsGeofence = (ScoredGeofence) lhs;
            ScoredGeofence rhsGeofence = (ScoredGeofence) rhs;
            return compareScores(lhsGeofence, rhsGeofence);
        }

        public int compareScores(ScoredGeofence lhsGeofence, ScoredGeofence rhsGeofence) {
            // Higher priority sorts first: with priorities 2 and 1, the priority-2 geofence comes
            // ahead even if it is 500 m away and the other 100 m.
            if (lhsGeofence.geofence.getPriority() > rhsGeofence.geofence.getPriority()) {
                return -1;
            }

            if (lhsGeofence.geofence.getPriority() < rhsGeofence.geofence.getPriority()) {
                return 1;
            }

            return compareDistances(lhsGeofence, rhsGeofence);
        }

        private int compareDistances(ScoredGeofence lhsGeofence, ScoredGeofence rhsGeofence) {
            float lhsDistance = lhsGeofence.distance;
            float rhsDistance = rhsGeofence.distance;
            // Equal distances compare as 0, and Arrays.sort on objects is stable, so such ties
            // keep their input order.
            if (lhsDistance < rhsDistance) {
                return -1;
            }
            if (lhsDistance > rhsDistance) {
                return 1;
            }
            return 0;
        }
    }
}
