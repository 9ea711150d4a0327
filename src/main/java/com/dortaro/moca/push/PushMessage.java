/*
 * Wraps the data bundle of a GCM message and reads the MOCA fields from it on demand: expiry,
 * canonical ID, segment, alert text, command, and an action embedded as JSON. As a Parcelable it
 * is written as a single bundle and rebuilt from it, which lets PushManager read it back from a
 * click bundle. Nothing is cached: each accessor rereads the bundle, and the action getters
 * reparse the JSON on every call.
 */
package com.dortaro.moca.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.action.ActionFactory;
import com.dortaro.moca.utils.Strings;
import com.dortaro.moca.utils.logger.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage implements Parcelable {

    /**
     * Expiration date for this message (in seconds since 1970)
     */
    public static final String FIELD_EXPIRATION = "expiration";

    /**
     * Segment of this message. If present, only devices accepting this segment process the
     * message.
     */
    public static final String FIELD_SEGMENT = "com.moca.push.segment";

    /**
     * The canonical push id, used to ignore duplicate pushes.
     */
    public static final String FIELD_PUSH_ID = "push_id";
    public static final String FIELD_ALERT = "alert";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_COMMAND = "com.moca.push.cmd";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_SUBJECT = "subject";
    public static final String FIELD_ACTION = "com.moca.push.action";

    /**
     * Rebuilds a message from the single bundle that writeToParcel stores, so the parcel layout is
     * just that bundle.
     */
    public static final Parcelable.Creator<PushMessage> CREATOR
            = new Parcelable.Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel source) {
            return new PushMessage(source.readBundle());
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    /**
     * Holds the caller's bundle as given. It must be non-null, because every accessor dereferences
     * it.
     */
    private final Bundle data;

    public PushMessage(final Bundle bundle) {
        this.data = bundle;
    }

    /**
     * Returns true if the message indicates that it has expired. False if not expired or if the
     * expiration date is not present or not valid.
     */
    public boolean isExpired() {
        // The field holds seconds as a string: "1500000000" becomes 1500000000000 ms, and the
        // message is expired once the current time passes that. A non-numeric value is logged and
        // treated as not expired.
        String ex = data.getString(FIELD_EXPIRATION);
        if (!Strings.isEmpty(ex)) {
            MLog.v("Notification expiration time is \"" + ex + "\"");
            try {
                final long expirationDate = Long.parseLong(ex) * 1000;
                return (expirationDate < System.currentTimeMillis());
            } catch (NumberFormatException nfe) {
                MLog.v("Ignoring malformed expiration time: " + nfe.getMessage());
            }
        }
        return false;
    }

    public String getCanonicalPushId() {
        return this.data.getString(FIELD_PUSH_ID);
    }

    public String getAlert() {
        String alert = data.getString(FIELD_ALERT);
        // Falls back to the message field only when alert is absent. An empty alert string is
        // kept, not replaced.
        if (alert == null) {
            alert = data.getString(FIELD_MESSAGE);
        }
        return alert;
    }

    public String getTitle() {
        return this.data.getString(FIELD_TITLE);
    }

    public String getCommand() {
        return data.getString(FIELD_COMMAND);
    }

    public String getSegmentId() {
        return this.data.getString(FIELD_SEGMENT);
    }

    public boolean isCommand() {
        // The presence of the key alone decides, so even an empty string counts as a command.
        return data.getString(FIELD_COMMAND) != null;
    }

    public boolean hasUserMessage() {
        return this.getAlert() != null;
    }

    public boolean isCustomAction() {
        // The caption is compared case-insensitively. A missing or unparsable action gives false.
        final Action action = getAction();
        return action != null && "custom action".equalsIgnoreCase(action.getCaption());
    }

    /**
     * Returns the category sent with this message
     */
    public String getCategory() {
        return data.getString(FIELD_CATEGORY);
    }

    /**
     * Returns the subject sent with this message
     */
    public String getSubject() {
        return data.getString(FIELD_SUBJECT);
    }

    public JSONObject getActionJson() {
        // Returns null both when the field is absent and when its JSON is invalid, so callers
        // cannot tell the two cases apart.
        JSONObject actionJson = null;
        try {
            String actionString = data.getString(FIELD_ACTION);
            if (actionString != null) {
                actionJson = new JSONObject(actionString);
            }
        } catch (JSONException e) {
            MLog.e("Invalid MOCA action json received in push", e);
        }
        return actionJson;
    }

    public Action getAction() {
        Action action = null;
        // Any exception from ActionFactory is caught, so a bad action payload yields null instead
        // of failing message processing.
        try {
            JSONObject actionJson = this.getActionJson();
            if (actionJson != null) {
                action = ActionFactory.actionFromJson(actionJson);
            }
        } catch (Exception e) {
            MLog.e("Parse action from push failed", e);
        }
        return action;
    }

    @Override
    public String toString() {
        return this.data.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror createFromParcel, which reads back exactly one bundle.
        dest.writeBundle(this.data);
    }
}
