/*
 * Models one campaign experience: a trigger, an action, an optional segment and a repeat rule.
 * fromJson builds it, using a resolver to supply the campaign and segment. evaluateWithTime is the
 * main path. The trigger must match, the experience must be enabled, its campaign must allow the
 * date, any earlier fire must have expired under the repeat rule, and the segment must match
 * before the action fires. A successful fire sets the in-memory state, stores the fire time and
 * the exactly-once flag in shared preferences keyed by the id, and notifies the campaign.
 */
package com.dortaro.moca.proximity.campaign;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.Trigger;
import com.dortaro.moca.proximity.action.ActionFactory;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.TriggerFactory;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.MOCAUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.io.PrintStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Experience {

    private static final String MOCA_EXPERIENCE_CAMPAIGN_ID_KEY = "campaignId";
    private static final String MOCA_EXPERIENCE_EXACTLY_ONCE_KEY = "exactlyOnce";
    private static final String MOCA_EXPERIENCE_REPEAT_KEY = "repeat";
    private static final String MOCA_EXPERIENCE_FIRE_EXACTLY_ONCE_KEY = "MOCA_EXPERIENCE_FIRE_ONCE/%s";
    private static final String MOCA_EXPERIENCE_LAST_FIRED_AT_KEY = "MOCA_EXPERIENCE_LAST_FIRED_AT/%s";
    private static final String MOCA_EXPERIENCE_ENABLED_KEY = "enabled";
    private static final String MOCA_EXPERIENCE_NAME_KEY = "name";
    private static final String MOCA_EXPERIENCE_ACTION_KEY = "action";
    private static final String MOCA_EXPERIENCE_TRIGGER_KEY = "trigger";
    private static final String MOCA_EXPERIENCE_ID_KEY = "experienceId";
    private static final String MOCA_EXPERIENCE_CREATED_AT = "createdAt";
    private static final String MOCA_EXPERIENCE_SEGMENT_ID_KEY = "segmentId";
    private static final String MOCA_EXPERIENCE_CONFIG_KEY = "config";

    private static final int RESET_EXPERIENCE_INTERVAL_SECONDS = 20;

    private String _id;
    private long _createdAt;
    private String _name;
    private boolean _enabled;
    private Campaign _campaign;
    private String _campaignId;
    private Trigger _trigger;
    private Action _action;
    private String _caption;
    private int _resetIntervalSeconds;

    /**
     * True while the last fire has not been cleared by tryReset or resetFired. checkFired sets it
     * from the stored time.
     */
    private boolean _fired;

    /**
     * Time of the last fire; the repeat interval in tryReset is measured from it.
     */
    private Date _firedAt;

    private Segment _segment;

    private ExperienceRepeat _repeat;

    protected Experience() {
        super();
        _resetIntervalSeconds = RESET_EXPERIENCE_INTERVAL_SECONDS;
    }

    /**
     * Status check to find out if an exactly once Proximity Action was
     * previously fired.
     * 
     * @return true if Proximity Action was fired before and it is configured
     *         with exactly once settings. False otherwise.
     */
    public boolean exactlyOnceFired() {
        boolean firedOnce = false;

        // Only exactly-once experiences store this flag, so for any other repeat setting nothing
        // is read and the result is false.
        if (isExactlyOnce()) {
            Context ctx = MOCA.getApplication();
            firedOnce = AndroidUtils.getSharedPreference(ctx, getExperienceKey(), false);
        }
        return firedOnce;
    }

    private Date loadLastFiredAt() {

        Context ctx = MOCA.getApplication();

        // -1 marks that no fire is stored; any negative value is read as never fired.
        long lastDt = AndroidUtils.getSharedLongPreference(ctx, getLastFiredAtKeyKey(), -1L);
        if (lastDt < 0) {
            return null;
        }
        return new Date(lastDt);
    }

    public boolean isFired() {
        return _fired;
    }

    /**
     * Clears memory and storage together, so after a reload checkFired also sees the experience as
     * not fired.
     */
    public void resetFired() {
        _fired = false;
        _firedAt = null;

        Context ctx = MOCA.getApplication();

        if (isExactlyOnce()) {
            AndroidUtils.putSharedPreference(ctx, getExperienceKey(), false);
        }
        // -1 is the "never fired" value loadLastFiredAt reads back as null.
        AndroidUtils.putSharedLongPreference(ctx, getLastFiredAtKeyKey(), -1L);
    }

    /**
     * Check if the experience should be fired at a particular time
     *
     * @param date
     *            The date on which to evaluate the experience
     * @return true if Proximity Action fired, false otherwise.
     */
    public boolean evaluateWithTime(Date date, ActionHandler listener) {

        boolean result = false;

        MLog.v("Eval experience ->" + _name);

        // The trigger is checked first. tryReset is reached only for a fired, repeatable
        // experience, and calling it also clears _fired once the interval has passed.
        if (_trigger.evaluateWithTime(date)) {
            if (_enabled && _campaign.evaluateWithTime(date)) {
                // Example with After5Minutes and a fire at 10:00:00: at 10:04:59 the experience
                // stays snoozed. At 10:05:00 tryReset clears _fired and evaluation goes on to the
                // segment and action.
                if (_fired && (isExactlyOnce() || !tryReset(date))) {
                    MLog.v("\texperience snoozed by experience settings...");
                } else {
                    // If the segment rejects or the action does not fire after a reset, _fired
                    // stays cleared while _firedAt keeps the old time. The next evaluation then
                    // tries again without waiting.
                    if (acceptSegment() &&
                            _action.fire(Situation.Proximity, listener)) {
                        _fired = true;
                        _firedAt = date;
                        afterFired();
                        result = true;
                    } else {
                        MLog.v("\t");
                    }
                }
            } else {
                MLog.v("\texperience snoozed by campaign settings, or disabled...");
            }
        }
        return result;
    }

    /**
     * An experience without a segment always matches. An exception during evaluation is logged and
     * counted as no match.
     */
    private boolean acceptSegment() {
        boolean isSegmentValid;

        if (_segment == null) {
            isSegmentValid = true;
        } else {

            try {
                isSegmentValid = _segment.evaluate(new Evaluator());
                MLog.v("Eval segment '" + _segment.getName() + "' :" +
                        (isSegmentValid ? "match segment" : "does NOT match segment"));
            } catch (Exception e) {
                MLog.e("Segment evaluation error. Assume NO and continue.", e);
                isSegmentValid = false;
            }
        }
        return isSegmentValid;
    }

    /**
     * Clears the fired flag once the configured repeat interval has elapsed.
     *
     * @return true if the experience was reset, false otherwise.
     */
    private boolean tryReset(Date date) {

        boolean result = false;

        // Nothing is reset for a disabled experience or one with no recorded fire time.
        if (!_enabled || _firedAt == null) {
            return result;
        }

        // Minute and hour settings compare elapsed milliseconds. Day, week and month settings
        // compare the count MOCAUtils returns between the fire date and the evaluated date, so
        // After1Day and After24Hours take different paths.
        switch (_repeat) {
            case Never: // run only once
                break;

            case Immediately:
                // Even Immediately needs one second to pass after the fire.
                result = resetFiredIfLaterDate(date, 1);
                break;

            case After1Minute:
                result = resetFiredIfLaterDate(date, 60);
                break;

            case After3Minutes:
                result = resetFiredIfLaterDate(date, 180);
                break;

            case After5Minutes:
                result = resetFiredIfLaterDate(date, 300);
                break;

            case After15Minutes:
                result = resetFiredIfLaterDate(date, 900);
                break;

            case After30Minutes:
                result = resetFiredIfLaterDate(date, 1800);
                break;

            case After1Hour:
                result = resetFiredIfLaterDate(date, 3600);
                break;

            case After2Hours:
                result = resetFiredIfLaterDate(date, 7200);
                break;

            case After4Hours:
                result = resetFiredIfLaterDate(date, 14400);
                break;

            case After8Hours:
                result = resetFiredIfLaterDate(date, 28800);
                break;

            case After12Hours:
                result = resetFiredIfLaterDate(date, 43200);
                break;

            case After24Hours:
                result = resetFiredIfLaterDate(date, 86400);
                break;

            case After1Day:
                result = resetFiredIfLaterDateWithDays(date, 1);
                break;

            case After2Days:
                result = resetFiredIfLaterDateWithDays(date, 2);
                break;

            case After3Days:
                result = resetFiredIfLaterDateWithDays(date, 3);
                break;

            case After5Days:
                result = resetFiredIfLaterDateWithDays(date, 5);
                break;

            case After1Week:
                result = resetFiredIfLaterDateWithWeeks(date, 1);
                break;

            case After2Weeks:
                result = resetFiredIfLaterDateWithWeeks(date, 2);
                break;

            case After1Month:
                result = resetFiredIfLaterDateWithMonths(date, 1);
                break;

            case After2Months:
                result = resetFiredIfLaterDateWithMonths(date, 2);
                break;

            default:
                MLog.w("Experience repeat frequency not supported " + _repeat);
                break;
        }
        return result;
    }

    private boolean resetFiredIfLaterDate(Date dt, long seconds) {

        boolean result = false;

        if (_firedAt != null) {
            // Example: a fire at 1,000,000 ms with 60 seconds gives repeatDt 1,060,000, and any
            // date at or after that resets.
            long repeatDt = _firedAt.getTime() + seconds * 1000;
            if (dt.getTime() >= repeatDt) {
                _fired = false;
                result = true;
            } else {
                MLog.v("Experience \"" + _name + "\" will be fired on " + new Date(repeatDt));
            }
        }
        return result;
    }

    private boolean resetFiredIfLaterDateWithDays(Date dt, long days) {
        boolean result = false;

        // The fire expires once the count reaches the setting, for example 1 for After1Day.
        if (_firedAt != null && MOCAUtils.daysSinceEraBetween(_firedAt, dt) >= days) {
            _fired = false;
            result = true;
        }
        return result;
    }

    private boolean resetFiredIfLaterDateWithWeeks(Date dt, long weeks) {
        boolean result = false;

        if (_firedAt != null && MOCAUtils.weeksSinceEraBetween(_firedAt, dt) >= weeks) {
            _fired = false;
            result = true;
        }
        return result;
    }

    private boolean resetFiredIfLaterDateWithMonths(Date dt, long months) {
        boolean result = false;

        if (_firedAt != null && MOCAUtils.monthsSinceEraBetween(_firedAt, dt) >= months) {
            _fired = false;
            result = true;
        }
        return result;
    }

    /**
     * Get the date when this experience may fire the action again, based on
     * its repeat setting and the last fired date.
     */
    @Nullable
    public Date getNextFireDate() {
        // The repeat enum computes the date from _firedAt, which is null before any fire; the
        // result may be null.
        return _repeat.nextFireDateIfFiredAt(_firedAt);
    }

    /**
     * After the experience fires, persist the fired state so that it survives
     * application exit/re-enter, and notify the campaign.
     */
    private void afterFired() {

        Context ctx = MOCA.getApplication();
        // Only exactly-once experiences get the stored flag that exactlyOnceFired reads, while
        // every fire stores its time.
        if (isExactlyOnce()) {
            AndroidUtils.putSharedPreference(ctx, getExperienceKey(), true);
        }
        AndroidUtils.putSharedLongPreference(ctx, getLastFiredAtKeyKey(), _firedAt.getTime());
        // Passes the same fire time so the campaign can update its own display state.
        _campaign.afterFired(_firedAt);
    }

    protected void checkFired() {
        // A stored time marks the experience as fired, so after a restart a repeatable experience
        // waits out its interval from that time.
        _firedAt = loadLastFiredAt();
        _fired = _firedAt != null;
    }

    private String getExperienceKey() {
        return String.format(MOCA_EXPERIENCE_FIRE_EXACTLY_ONCE_KEY, _id);
    }

    private String getLastFiredAtKeyKey() {
        return String.format(MOCA_EXPERIENCE_LAST_FIRED_AT_KEY, _id);
    }

    // getters & setters

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public Segment getSegment() {
        return _segment;
    }

    protected void setSegment(Segment seg) {
        _segment = seg;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getCaption() {
        return _caption;
    }

    public void setCaption(String caption) {
        this._caption = caption;
    }

    public String getCampaignId() {
        return _campaignId;
    }

    public void setCampaignId(String campaignId) {
        this._campaignId = campaignId;
    }

    public Trigger getTrigger() {
        return _trigger;
    }

    public void setTrigger(Trigger trigger) {
        this._trigger = trigger;
    }

    public Action getAction() {
        return _action;
    }

    public void setAction(Action action) {
        this._action = action;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    /**
     * Repeat Never makes an experience exactly-once, whether it came from the repeat string or
     * from the exactlyOnce flag.
     */
    public boolean isExactlyOnce() {
        return _repeat == ExperienceRepeat.Never;
    }

    public int getResetIntervalSeconds() {
        return _resetIntervalSeconds;
    }

    public void setResetIntervalSeconds(int resetIntervalSeconds) {
        this._resetIntervalSeconds = resetIntervalSeconds;
    }

    public Campaign getCampaign() {
        return _campaign;
    }

    public void setCampaign(Campaign c) {
        _campaign = c;
    }

    protected void setCreatedAt(long createdAt) {
        this._createdAt = createdAt;
    }

    public static Experience fromJson(JSONObject json, Resolver resolver) throws JSONException {

        Experience e = new Experience();

        // The id is set first because the preference keys that checkFired reads at the end are
        // built from it.
        e.setId(json.getString(MOCA_EXPERIENCE_ID_KEY));
        e.setCreatedAt(json.getLong(MOCA_EXPERIENCE_CREATED_AT));

        String campaignId = json.getString(MOCA_EXPERIENCE_CAMPAIGN_ID_KEY);
        e.setCampaignId(campaignId);

        // An unknown campaign id rejects the whole experience with JSONException.
        Campaign c = resolver.getCampaignById(campaignId);
        if (c == null) {
            throw new JSONException(
                    "Campaign Id " + campaignId + " is not valid. Ignoring experience " + e.getId());
        }
        e.setCampaign(c);

        JSONObject cfgObj = json.getJSONObject(MOCA_EXPERIENCE_CONFIG_KEY);

        String name = cfgObj.getString(MOCA_EXPERIENCE_NAME_KEY);
        e.setName(name);

        // enabled is required; if the key is missing, getBoolean throws JSONException.
        e.setEnabled(cfgObj.getBoolean(MOCA_EXPERIENCE_ENABLED_KEY));

        // An explicit repeat string wins. Otherwise exactlyOnce is required, and true maps to
        // Never while false maps to After1Minute.
        String repeatStr =  cfgObj.optString(MOCA_EXPERIENCE_REPEAT_KEY, null);
        if (repeatStr != null) {
            e.setRepeat(ExperienceRepeat.fromString(repeatStr));
        } else {
            boolean isOnce = cfgObj.getBoolean(MOCA_EXPERIENCE_EXACTLY_ONCE_KEY);
            e.setRepeat(isOnce ? ExperienceRepeat.Never : ExperienceRepeat.After1Minute);
        }

        String segmentId = cfgObj.optString(MOCA_EXPERIENCE_SEGMENT_ID_KEY, null);
        // Both an absent segmentId and the literal string "null" mean no segment. Any other id
        // must resolve, or parsing fails.
        if (segmentId != null && !"null".equals(segmentId)) {
            Segment seg = resolver.getSegmentById(segmentId);

            if (seg != null) {
                e.setSegment(seg);
            } else {
                throw new JSONException("Invalid segment id " + segmentId);
            }
        }

        JSONObject triggerObj = json.getJSONObject(MOCA_EXPERIENCE_TRIGGER_KEY);
        // Trigger and action come from their factories, and both JSON objects are required.
        Trigger trigger = TriggerFactory.triggerFromJson(triggerObj, resolver);
        e.setTrigger(trigger);

        JSONObject actionObj = json.getJSONObject(MOCA_EXPERIENCE_ACTION_KEY);
        Action action = ActionFactory.actionFromJson(actionObj);
        // The action is bound to this experience before being stored on it.
        action.assignExperience(e);
        e.setAction(action);

        e.checkFired();

        return e;
    }

    public void print(PrintStream ps) {
        print(ps, 0);
    }

    public void print(PrintStream ps, int indent) {
        ps.print("Experience " + _id);
    }

    @Override
    public String toString() {
        return "MOCAExperience { " + getName() + " }";
    }

    public ExperienceRepeat getRepeat() {
        return _repeat;
    }

    public void setRepeat(ExperienceRepeat repeat) {
        _repeat = repeat;
    }
}
