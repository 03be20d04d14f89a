/*
 * A Tweet subclass whose constructors only forward to Tweet. The field constructor passes every
 * argument through in order and supplies null for the one Tweet parameter between retweet_count
 * and retweeted_screenname. The Parcel constructor leaves all reading to Tweet's own Parcel
 * constructor.
 */
package com.lantator.model.twitter;

import android.os.Parcel;

import com.lantator.ui.StringUrlSpan;

public class SavedSearchCompat extends Tweet {
  public SavedSearchCompat(long id, long sender_id, StringUrlSpan text, long created_at,
      boolean isPublic, String source, boolean favorite, String user_name, String user_screenname,
      String user_avatar, String reply_user, int account_id, boolean readflag,
      boolean isInnerCircleFlag, long retweeted_status_id, String retweeted_username,
      float latitude, float longitude, long in_reply_to_status_id, boolean is_mention,
      boolean verified, int retweet_count, String retweeted_screenname) {
    super(id, sender_id, text, created_at, isPublic, source, favorite, user_name, user_screenname,
        user_avatar, reply_user, account_id, readflag, isInnerCircleFlag, retweeted_status_id,
        retweeted_username, latitude, longitude, in_reply_to_status_id, is_mention, verified,
        retweet_count, null, retweeted_screenname);
  }

  public SavedSearchCompat(Parcel p) {
    super(p);
  }

}
