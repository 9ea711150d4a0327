package com.dortaro.moca.proximity.campaign;

import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.utils.logger.MLog;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign holds experiences. It is active while enabled and within its optional start and end
 * dates, may target a segment, and limits when its experiences fire through an optional
 * recurrence (days of week, hours of day) and an optional campaign group (display cap and wait).
 */
public class Campaign {

    private static final String MOCA_CAMPAIGN_ID_KEY = "campaignId";
    private static final String MOCA_CAMPAIGN_CONFIG_KEY = "config";
    private static final String MOCA_CAMPAIGN_NAME_KEY = "name";
    private static final String MOCA_CAMPAIGN_ENABLED_KEY = "enabled";
    private static final String MOCA_CAMPAIGN_START_DATE_KEY = "startDate";
    private static final String MOCA_CAMPAIGN_END_DATE_KEY = "endDate";
    private static final String MOCA_CAMPAIGN_SEGMENT_ID_KEY = "segmentId";
    private static final String MOCA_CAMPAIGN_GROUP_ID_KEY = "groupId";
    private static final String MOCA_CAMPAIGN_RECURRENCE_KEY = "recurrence";

    private String _id;
    private String _name;
    private boolean _enabled;
    private Date _startDate;
    private Date _endDate;
    private Segment _segment;
    private CampaignGroup _group;
    private EventRecurrence _recurrence;
    private final List<Experience> _experiences = new CopyOnWriteArrayList<>();

    protected Campaign() {}

    /**
     * campaignId, config and name are required; enabled defaults to true. Dates are epoch
     * milliseconds. An unknown segment or group id throws JSONException, so the caller can skip
     * this campaign.
     */
    public static Campaign fromJson(JSONObject json, Resolver resolver) throws JSONException {
        Campaign c = new Campaign();
        c._id = json.getString(MOCA_CAMPAIGN_ID_KEY);

        JSONObject cfgObj = json.getJSONObject(MOCA_CAMPAIGN_CONFIG_KEY);
        c._name = cfgObj.getString(MOCA_CAMPAIGN_NAME_KEY);
        c._enabled = cfgObj.optBoolean(MOCA_CAMPAIGN_ENABLED_KEY, true);

        if (!cfgObj.isNull(MOCA_CAMPAIGN_START_DATE_KEY)) {
            c._startDate = new Date(cfgObj.getLong(MOCA_CAMPAIGN_START_DATE_KEY));
        }
        if (!cfgObj.isNull(MOCA_CAMPAIGN_END_DATE_KEY)) {
            c._endDate = new Date(cfgObj.getLong(MOCA_CAMPAIGN_END_DATE_KEY));
        }

        if (!cfgObj.isNull(MOCA_CAMPAIGN_SEGMENT_ID_KEY)) {
            String segmentId = cfgObj.getString(MOCA_CAMPAIGN_SEGMENT_ID_KEY);
            c._segment = resolver.getSegmentById(segmentId);
            if (c._segment == null) {
                throw new JSONException("Invalid segment id " + segmentId);
            }
        }

        if (!cfgObj.isNull(MOCA_CAMPAIGN_GROUP_ID_KEY)) {
            String groupId = cfgObj.getString(MOCA_CAMPAIGN_GROUP_ID_KEY);
            c._group = resolver.getCampaignGroupById(groupId);
            if (c._group == null) {
                throw new JSONException("Invalid campaign group id " + groupId);
            }
        }

        JSONObject recurrenceObj = cfgObj.optJSONObject(MOCA_CAMPAIGN_RECURRENCE_KEY);
        if (recurrenceObj != null) {
            c._recurrence = EventRecurrence.fromJson(recurrenceObj);
        }
        return c;
    }

    public String getId() {
        return _id;
    }

    /**
     * Read-only view of the experiences added so far.
     */
    public List<Experience> getExperiences() {
        return Collections.unmodifiableList(_experiences);
    }

    public void addExperience(Experience experience) {
        if (!_experiences.contains(experience)) {
            _experiences.add(experience);
        }
    }

    /**
     * Enabled, and the date within [start, end] where these are set.
     */
    public boolean isActive(Date date) {
        return _enabled
                && (_startDate == null || !date.before(_startDate))
                && (_endDate == null || !date.after(_endDate));
    }

    /**
     * No segment means every user matches. An evaluation error counts as no match.
     */
    public boolean acceptSegment() {
        boolean accepted = true;
        if (_segment != null) {
            try {
                accepted = _segment.evaluate(new Evaluator());
            } catch (Exception e) {
                MLog.e("Campaign segment evaluation error. Assume NO and continue.", e);
                accepted = false;
            }
        }
        return accepted;
    }

    /**
     * True if the recurrence accepts the date and the group allows another display, each where
     * set.
     */
    public boolean evaluateWithTime(Date date) {
        return (_recurrence == null || _recurrence.accept(date))
                && (_group == null || _group.evaluateWithTime(date));
    }

    /**
     * Called once per experience that fired; counts the display in the group.
     */
    public void afterFired(Date date) {
        if (_group != null) {
            _group.afterFired(date);
        }
    }

    @Override
    public String toString() {
        return "MOCACampaign { " + _name + " }";
    }
}
