/*
 * Models an action defined by JSON and decides whether it may fire. loadFromJson fills the fields,
 * including tags and props from the nested "meta" object, prerequisites and valid-time windows.
 * triggerIfValid chains the subclass hooks canTrigger and isEligible with isAllowedNow, which
 * checks the time windows, the frequency mute against TriggerHistory and the prerequisites in that
 * order. recordTrigger stores the current time in the default shared preferences under the action
 * id. toJsonBase and toJson write the fields back out, and toJson adds the correlation id set by
 * the last passing trigger check.
 */
package com.elnotec.sdk.actions;

import android.preference.PreferenceManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.regions.Region;
import com.elnotec.system.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Here canTrigger, isEligible and isReady all return false, so triggerIfValid can only succeed in
 * a subclass that overrides the first two.
 */
public class Action implements JsonSerializable {
    public String actionName;
    public String id;
    public String correlationId;
    public Set<String> signalIds = new HashSet();
    protected int frequencyMinutes;
    protected boolean isApp;
    public boolean enabled;
    String actionType;
    String url;
    private String textColor;
    private String backgroundColor;
    private String heroImageUrl;
    private String adIconImageUrl;
    private String event;
    protected String message;
    protected JSONObject props;
    protected Set<Prerequisite> prereqs = new HashSet();
    protected List<String> tags = new ArrayList();
    protected List<ValidTime> validTimes = new ArrayList();

    /**
     * The id is read here rather than in loadFromJson, so reloading a definition keeps the id.
     */
    public Action(JSONObject json) throws JSONException {
        this.id = json.optString("id");
        this.loadFromJson(json);
    }

    /**
     * Missing string keys come back from optString as empty strings, and a missing frequency as 0,
     * which means no frequency mute. Tags, prerequisites and valid times are appended to the
     * existing collections, so a second call adds to them, while signalIds is replaced whenever
     * signal_ids is present.
     */
    public final void loadFromJson(JSONObject json) throws JSONException {
        this.url = json.optString("url");
        this.actionName = json.optString("name");
        this.actionType = json.optString("action");
        this.event = json.optString("event");
        this.textColor = json.optString("text_color");
        this.backgroundColor = json.optString("background_color");
        this.heroImageUrl = json.optString("hero_image_url");
        this.adIconImageUrl = json.optString("ad_icon_image_url");
        this.frequencyMinutes = json.optInt("frequency");
        this.message = json.optString("message");
        // is_app defaults to true when the key is absent.
        this.isApp = json.optBoolean("is_app", true);
        JSONObject meta = json.optJSONObject("meta");
        JSONArray tags = meta != null ? meta.optJSONArray("tags") : null;
        if(tags != null) {
            for(int m = 0; m < tags.length(); ++m) {
                this.tags.add(tags.optString(m));
            }
        }

        this.props = meta != null ? meta.optJSONObject("props") : null;
        JSONArray signalIdsJson = json.optJSONArray("signal_ids");
        if(signalIdsJson != null) {
            HashSet ids = new HashSet();

            for(int i = 0; i < signalIdsJson.length(); ++i) {
                // Ids are stored upper-cased, so "ab12" and "AB12" become one entry in the set.
                ids.add(signalIdsJson.getString(i).toUpperCase());
            }

            this.signalIds = ids;
        }

        JSONArray array = json.optJSONArray("prereqs");

        int i;
        for(i = 0; array != null && i < array.length(); ++i) {
            Prerequisite prerequisite = new Prerequisite(array.getJSONObject(i));
            this.prereqs.add(prerequisite);
        }

        array = json.optJSONArray("valid_times");

        for(i = 0; array != null && i < array.length(); ++i) {
            ValidTime validTime = new ValidTime(array.getJSONObject(i));
            this.validTimes.add(validTime);
        }

    }

    /**
     * The checks short-circuit in order, so isAllowedNow and its logging run only when the first
     * two hooks pass. A fresh correlation id is made before isReady is asked, and true is returned
     * even when isReady is false and the runnable is not run.
     */
    public boolean triggerIfValid(Region region, Runnable action) {
        if(this.canTrigger(region) && this.isEligible(region) && this.isAllowedNow()) {
            this.correlationId = UUID.randomUUID().toString();
            if(this.isReady()) {
                action.run();
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean canTrigger(Region region) {
        return false;
    }

    public boolean isEligible(Region region) {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    /**
     * Every window must contain the current time, and an empty list passes. A null start or end
     * leaves that side open. Both bounds are exclusive: a start equal to now counts as not
     * started.
     */
    public final boolean isAllowedNow() {
        for(ValidTime validTime : this.validTimes) {
            boolean started = validTime.start == null || validTime.start.longValue() - System.currentTimeMillis() < 0L;
            boolean notEnded = validTime.end == null || validTime.end.longValue() - System.currentTimeMillis() > 0L;
            if(!(notEnded && started)) {
                Logger.debug("Action - " + this.message + "     not a valid time");
                return false;
            }
        }

        Logger.debug("Action - " + this.message + "     current time is valid");
        // The product is computed in long, so large frequencies do not overflow.
        // Example: frequency 30 mutes for 30 × 60 × 1000 = 1,800,000 ms after the last
        // trigger.
        long triggerMutedUntil = TriggerHistory.getLastTriggerTime(this.id) + (long)this.frequencyMinutes * 60 * 1000;
        Logger.debug("Action - " + this.message + "  trigger mute time " + (triggerMutedUntil - System.currentTimeMillis()));
        // Example: a last trigger 10 minutes ago with frequency 30 leaves 1,200,000 ms, logged as
        // 20 minutes, and the check fails.
        double mutedUntil = (double)(triggerMutedUntil - System.currentTimeMillis());
        if(mutedUntil > 0.0D) {
            Logger.debug("Action - " + this.message + "     muted due to frequency, unmuted in " + mutedUntil / 60000.0D + " minutes");
            return false;
        } else {
            Logger.debug("Action - " + this.message + "     trigger not muted");
            if(!this.prereqsCompleted()) {
                Logger.debug("Action - " + this.message + "     muted due to uncompleted prereqs");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns false as soon as one prerequisite's isSatisfied result, inverted when negated, is
     * true; with no prerequisites it returns true.
     */
    private boolean prereqsCompleted() {
        for(Prerequisite prereq : this.prereqs) {
            // Minutes since the prerequisite was last triggered
            double triggerElapsed = ((double)System.currentTimeMillis() - TriggerHistory.getLastTriggerTime(prereq.id)) * 0.001D * 0.0166667D;
            if(prereq.negated ? !prereq.isSatisfied(triggerElapsed) : prereq.isSatisfied(triggerElapsed)) {
                return false;
            }
        }

        return true;
    }

    public void recordTrigger() {
        String id = this.id;
        long currentTimeMillis = System.currentTimeMillis();
        // commit writes synchronously, and the preference key is the action id itself.
        PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit().putLong(id, currentTimeMillis).commit();
    }

    public final boolean isApp() {
        return this.isApp;
    }

    /**
     * putOpt skips a null start or end. An entry whose JSON fails is logged and left out rather
     * than failing the whole array.
     */
    private JSONArray validTimesToJson() {
        JSONArray j = new JSONArray();
        Iterator iterator = this.validTimes.iterator();

        while(iterator.hasNext()) {
            ValidTime t = (ValidTime)iterator.next();

            try {
                JSONObject t_json = new JSONObject();
                t_json.putOpt("start", t.start);
                t_json.putOpt("end", t.end);
                j.put(t_json);
            } catch (JSONException e) {
                Logger.debug("cannot output action times json");
            }
        }

        return j;
    }

    /**
     * putOpt leaves out null values, but string fields loaded with optString hold empty strings
     * rather than null, so they are still written.
     */
    public final JSONObject toJsonBase() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("action", this.actionType);
        json.putOpt("event", this.event);
        json.putOpt("id", this.id);
        json.putOpt("message", this.message);
        json.putOpt("frequency", Integer.valueOf(this.frequencyMinutes));
        json.putOpt("url", this.url);
        json.putOpt("ad_icon_image_url", this.adIconImageUrl);
        json.putOpt("hero_image_url", this.heroImageUrl);
        json.putOpt("background_color", this.backgroundColor);
        json.putOpt("text_color", this.textColor);
        return json;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = this.toJsonBase();
            json.putOpt("name", this.actionName);
            json.putOpt("tags", this.tags);
            json.putOpt("props", this.props);
            // correlation_id stays null, and is therefore omitted, until triggerIfValid has passed
            // its checks once.
            json.putOpt("correlation_id", this.correlationId);
            json.putOpt("valid_times", this.validTimesToJson());
            return json;
        } catch (JSONException e) {
            Logger.debug("JSON Error making public action json");
            return new JSONObject();
        }
    }
}
