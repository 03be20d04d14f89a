/*
 * Answers whether a user id is in the account's blocked list. The list is kept in static fields
 * and refetched through TwitterApiWrapper when it is absent or more than ten minutes old. This
 * state is process-wide and shared by every caller, whichever wrapper it passes in.
 */
package com.galvibex.helper;

import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;

import java.util.Arrays;

public class BlockedUsersCache {

    /** In milliseconds */
    private static final long MAX_CACHE_LIFE_TIME = (long)(10*60*1000);

    /**
     * Zero marks the cache as expired; invalidateCache resets it to this value to force a refetch
     * on the next lookup.
     */
    private static long lastUpdated = 0;
    private static long[] blockedIds;

    public static boolean isUserBlocked(long userId, TwitterApiWrapper twitterApiWrapper) {
        boolean result = false;
        // Example: lastUpdated 1,000,000 and now 1,700,000 give 700,000 > 600,000, so the list is
        // refetched.
        boolean cacheExpired = ( System.currentTimeMillis() - lastUpdated > MAX_CACHE_LIFE_TIME );

        if(cacheExpired) {
            LogHelper.logInfo("BlockedUsersCache", "Blocked user cache expired. Will update from server");
        }

        if(blockedIds == null || cacheExpired) {
            try {
                blockedIds = twitterApiWrapper.getBlockedIds(-1, true).getIds();
                if(blockedIds != null && blockedIds.length > 0) {
                    // Sorting is required by the binarySearch below, which gives undefined results
                    // on an unsorted array.
                    Arrays.sort(blockedIds);
                    // The timestamp moves only when ids arrived. After an empty reply the cache
                    // stays expired, and the next call asks the server again.
                    lastUpdated = System.currentTimeMillis();
                }
                LogHelper.logInfo("BlockedUsersCache", "Got " + blockedIds.length + " ids!");
            } catch (TwitterException e) {
                LogHelper.logError("BlockedUsersCache", "Can't update ids!");
                // On a server error the previous ids are kept but not consulted, and the user is
                // reported as not blocked.
                return result;
            }
        }

        if(blockedIds != null) {
            LogHelper.logInfo("BlockedUsersCache", "Using cached ids.");
            result = Arrays.binarySearch(blockedIds, userId) >= 0;
            LogHelper.logInfo("BlockedUsersCache", "User blocked? " + result);
        }
        return result;
    }

    public static void invalidateCache() {
        lastUpdated = 0;
    }
}
