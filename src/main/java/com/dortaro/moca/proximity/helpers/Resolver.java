package com.dortaro.moca.proximity.helpers;

import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.Label;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.Zone;
import com.dortaro.moca.proximity.campaign.Campaign;
import com.dortaro.moca.proximity.campaign.CampaignGroup;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.segments.Segment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Id registry of one proximity dataset. Each loader registers what it parsed, and later parsers
 * resolve the ids they reference here. A getter returns null for an unknown id.
 *
 * Places and beacons name their labels before the labels themselves are parsed, so addLabels hands
 * out one Label per id and add(Label) fills that same object: every region and trigger shares one
 * instance per label id.
 */
public class Resolver {
    private final Map<String, Place> _places = new HashMap<>();
    private final Map<String, Zone> _zones = new HashMap<>();
    private final Map<String, Beacon> _beacons = new HashMap<>();
    private final Map<String, Label> _labels = new HashMap<>();
    private final Map<String, Segment> _segments = new HashMap<>();
    private final Map<String, CampaignGroup> _campaignGroups = new HashMap<>();
    private final Map<String, Campaign> _campaigns = new HashMap<>();

    /**
     * Registers the place and each of its zones.
     */
    public void add(Place place) {
        _places.put(place.getId(), place);
        for (Zone zone : place) {
            _zones.put(zone.getId(), zone);
        }
    }

    public void add(Beacon beacon) {
        _beacons.put(beacon.getId(), beacon);
    }

    /**
     * Registers a parsed label. If the id was already named through addLabels, that label takes
     * the parsed values and stays the registered one.
     * @return the label registered for the id, the one to keep
     */
    public Label add(Label label) {
        Label known = _labels.get(label.getId());
        if (known == null) {
            _labels.put(label.getId(), label);
            return label;
        }
        if (known != label) {
            known.setName(label.getName());
            known.setColor(label.getColor());
            known.setCreatedAt(label.getCreatedAt());
            known.setUpdatedAt(label.getUpdatedAt());
        }
        return known;
    }

    public void add(Segment segment) {
        _segments.put(segment.getId(), segment);
    }

    public void add(CampaignGroup group) {
        _campaignGroups.put(group.getId(), group);
    }

    public void add(Campaign campaign) {
        _campaigns.put(campaign.getId(), campaign);
    }

    /**
     * Attaches a loaded experience to its campaign, which runs it.
     */
    public void add(Experience experience) {
        Campaign campaign = experience.getCampaign();
        if (campaign != null) {
            campaign.addExperience(experience);
        }
    }

    /**
     * Returns the labels for the ids, creating a label holding only its id for each id not seen
     * yet; parsing the label later fills it in (see add(Label)).
     */
    public Set<MOCALabel> addLabels(Set<String> labelIds) {
        Set<MOCALabel> result = new HashSet<>(labelIds.size());
        for (String id : labelIds) {
            Label label = _labels.get(id);
            if (label == null) {
                label = new Label();
                label.setId(id);
                _labels.put(id, label);
            }
            result.add(label);
        }
        return result;
    }

    public Place getPlaceById(String id) {
        return _places.get(id);
    }

    public Zone getZoneById(String id) {
        return _zones.get(id);
    }

    public Beacon getBeaconById(String id) {
        return _beacons.get(id);
    }

    public Label getLabelById(String id) {
        return _labels.get(id);
    }

    public Segment getSegmentById(String id) {
        return _segments.get(id);
    }

    public CampaignGroup getCampaignGroupById(String id) {
        return _campaignGroups.get(id);
    }

    public Campaign getCampaignById(String id) {
        return _campaigns.get(id);
    }
}
