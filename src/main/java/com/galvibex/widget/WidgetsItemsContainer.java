/*
 * Holds one process-wide cache of tweet, mention and direct-message lists for widgets, together
 * with per-type new-item counters, dirty flags and one-shot listener lists. Callers get the
 * singleton through getInstance. They replace a list with a setNew method, which recounts the
 * entries newer than the previous head, or add to it with a prepend method. They later call
 * notifyListeners, which clears that type's flag, fires onItemsLoaded on success and drops the
 * registered listeners. Type codes 1 and 2 select direct messages and mentions; other codes fall
 * back to tweets, except in setFlag, which acts only on 0, 1 and 2.
 */
package com.galvibex.widget;

import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WidgetsItemsContainer {
	
	private static WidgetsItemsContainer instance;
	
	private List<CommunicationEntity> tweets = new ArrayList<CommunicationEntity>();
	private List<CommunicationEntity> mentions = new ArrayList<CommunicationEntity>();
	private List<CommunicationEntity> directMessages = new ArrayList<CommunicationEntity>();
	
	private boolean tweetsFlag = false;
	private boolean mentionsFlag = false;
	private boolean directMessagesFlag = false;
	
	private List<ListenerCallback> tweetListeners = new ArrayList<ListenerCallback>();
	private List<ListenerCallback> mentionListeners = new ArrayList<ListenerCallback>();
	private List<ListenerCallback> directMessageListeners = new ArrayList<ListenerCallback>();

	/**
	 * Filled by setCount and read by getCount, keyed by an integer type; it is separate from the
	 * three public new-item counters.
	 */
	private HashMap<Integer, Integer> countsByType = new HashMap<Integer, Integer>();
	
	public int newTweetsCount = 0;
	public int newMentionsCount = 0;
	public int newDirectMessagesCount = 0;
	
	private WidgetsItemsContainer(){
		
	}
	
	/**
	 * Creates the instance on first use; synchronizing on the class keeps two concurrent first
	 * calls from creating two instances.
	 */
	public static synchronized WidgetsItemsContainer getInstance() {
		if (instance == null) {
			instance = new WidgetsItemsContainer();
		}
		return instance;
	}
	
	/**
	 * Empties only the three item lists; counters, flags and listeners keep their values.
	 */
	public synchronized void clearAll(){
		tweets.clear();
		mentions.clear();
		directMessages.clear();
	}

	/**
	 * Zeroes only the three public counters; countsByType is left as it is.
	 */
	public synchronized void resetCounts(){
		newTweetsCount = 0;
		newMentionsCount = 0;
		newDirectMessagesCount = 0;
	}

	// Type 1 = direct messages, 2 = mentions, anything else = tweets
	public List<CommunicationEntity> getItems(int type){
	  switch(type){
      case 1:
        return directMessages;
      case 2:
        return mentions;
    }

    // Returns the live list object, so later setNew and prepend calls show through to a caller
    // holding it.
    return tweets;
  }

	public synchronized void setNewTweets(List<CommunicationEntity> newTweets){
	  LogHelper.logInfo("WidgetsItemsContainer","WIDGETDEBUG New Tweets in Widget: " + newTweets.size());
    // The current head's creation time is taken before the list is replaced, or 0 when the list is
    // empty so that every entry with a positive time counts as new.
    long mostRecent = tweets.size() > 0 ? tweets.get(0).createdAt : 0;
		this.tweets.clear();
    this.tweets.addAll(newTweets);
    // Sorts by CommunicationEntity's natural order. The loop below counts from index 0 and stops
    // at the first entry not newer than the old head. Example: old head 100, sorted times 130,
    // 120, 100, 90 give 130 and 120 counted, then a break at 100, so the count is 2.
    Collections.sort(this.tweets);

    newTweetsCount = 0;
    for(CommunicationEntity entry : this.tweets){
      if(entry.createdAt > mostRecent){
        newTweetsCount++;
      }else{
        break;
      }
    }
    LogHelper.logInfo("WidgetsItemsContainer", "WIDGETDEBUG newTweetsCount: "+newTweetsCount);
	}

	/**
	 * Reverses the caller's list in place, then inserts each entry at index 0 only if it is
	 * strictly newer than the current head. Example: head 100, input 130, 120, 90 is visited as
	 * 90, 120, 130; 90 is skipped and the result is 130, 120, 100. No counter changes.
	 */
	public synchronized void prependTweets(List<CommunicationEntity> newTweets){
		if(newTweets != null){
			Collections.reverse(newTweets);
			for(CommunicationEntity entry : newTweets){
				if(tweets.size() == 0 
						|| tweets.get(0).createdAt < entry.createdAt){
					tweets.add(0, entry);
				}
			}
		}
		
	}

	/**
	 * Same replace, sort and count steps as setNewTweets, applied to mentions and
	 * newMentionsCount.
	 */
	public synchronized void setNewMentions(List<CommunicationEntity> newMentions){
    LogHelper.logInfo("WidgetsItemsContainer", "WIDGETDEBUG New Mentions in Widget: " + newMentions.size());
    long mostRecent = mentions.size() > 0 ? mentions.get(0).createdAt : 0;
    this.mentions.clear();
    this.mentions.addAll(newMentions);
    Collections.sort(this.mentions);

    newMentionsCount = 0;
    for(CommunicationEntity entry : this.mentions){
      if(entry.createdAt > mostRecent){
        newMentionsCount++;
      }else{
        break;
      }
    }
    LogHelper.logInfo("WidgetsItemsContainer", "WIDGETDEBUG newMentionsCount: "+newMentionsCount);
	}

  /**
   * Same head-comparison insertion as prependTweets; newMentionsCount is not changed.
   */
  public synchronized void prependMentions(List<CommunicationEntity> newMentions){
    if(newMentions != null){
      Collections.reverse(newMentions);
      for(CommunicationEntity entry : newMentions){
        if(mentions.size() == 0
            || mentions.get(0).createdAt < entry.createdAt){
          mentions.add(0, entry);
        }
      }
    }
  }

	/**
	 * Same steps as setNewTweets; the recomputed count overwrites any increments made earlier by
	 * prependDirectMessages.
	 */
	public synchronized void setNewDirectMessages(List<CommunicationEntity> newDirectMessages){
	  LogHelper.logInfo("WidgetsItemsContainer", "WIDGETDEBUG New Direct Messages in Widget: " + newDirectMessages.size());
	  long mostRecentDM = directMessages.size() > 0 ? directMessages.get(0).createdAt : 0;
    directMessages.clear();
    directMessages.addAll(newDirectMessages);
    Collections.sort(directMessages);

    newDirectMessagesCount = 0;
    for(CommunicationEntity entry : directMessages){
      if(entry.createdAt > mostRecentDM){
        newDirectMessagesCount++;
      }else{
        break;
      }
    }
    LogHelper.logInfo("WidgetsItemsContainer", "WIDGETDEBUG newDMCount: " + newDirectMessagesCount);
	}

	public synchronized void prependDirectMessages(List<CommunicationEntity> newDirectMessages){
		// The account is read once before the loop; when it is null, every inserted message is
		// counted.
		TwitterAccount acc = TwitterApiPlus.getInstance().getCurrentAccount();
		if(newDirectMessages != null){			
			Collections.reverse(newDirectMessages);
			for(CommunicationEntity entry : newDirectMessages){
				if(directMessages.size() == 0
						|| directMessages.get(0).createdAt < entry.createdAt){
				  directMessages.add(0, entry);
          // Only inserted messages are counted, and those whose sender id equals the account's
          // user id are left out.
          if(acc == null || entry.getSender_id() != acc.getUser_id()) newDirectMessagesCount++;
				}
			}
		}
		
	}
	
	public synchronized void setCount(int type, int count){
	  countsByType.put(type, count);
	}

	/**
	 * An unknown type is stored with 0 before returning, so reading also adds a map entry.
	 */
	public synchronized int getCount(int type){
	  if(countsByType.containsKey(type)){
	    return countsByType.get(type);
    }else{
      countsByType.put(type,0);
      return 0;
    }
  }
	

	public synchronized List<CommunicationEntity> getTweets(){
		return tweets;
	}
	
	/**
	 * Type 0 means tweets here; codes other than 0, 1 and 2 change nothing, unlike the other
	 * switches, which fall back to tweets.
	 */
	public synchronized void setFlag(boolean isDirty, int type){
	  switch(type){
      case 0:
        tweetsFlag = isDirty;
        break;
      case 1:
        directMessagesFlag = isDirty;
        break;
      case 2:
        mentionsFlag = isDirty;
        break;
    }
	}
	
	public synchronized boolean isFlag(int type){
	  switch(type){
      case 1:
        return directMessagesFlag;
      case 2:
        return mentionsFlag;
    }
    return tweetsFlag;
	}
	
	public synchronized void addListener(ListenerCallback listener, int type){
	  switch(type){
      case 1:
        directMessageListeners.add(listener);
        break;
      case 2:
        mentionListeners.add(listener);
        break;
      default:
        tweetListeners.add(listener);
        break;
    }
	}
	
	/**
	 * The flag is cleared and the listener list emptied whether or not loading succeeded. Each
	 * listener is therefore called at most once, and not at all on failure, and must be added
	 * again for the next load.
	 */
	public synchronized void notifyListeners(boolean success, int type){
	  switch(type){
      case 1:
        directMessagesFlag = false;
        if(success){
          for(ListenerCallback listener : directMessageListeners){
            listener.onItemsLoaded();
          }
        }
        directMessageListeners.clear();
        break;
      case 2:
        mentionsFlag = false;
        if(success){
          for(ListenerCallback listener : mentionListeners){
            listener.onItemsLoaded();
          }
        }
        mentionListeners.clear();
        break;
      default:
        tweetsFlag = false;
        if(success){
          for(ListenerCallback listener : tweetListeners){
            listener.onItemsLoaded();
          }
        }
        tweetListeners.clear();
        break;
    }
	}
	
}
