package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

/**
 * Base for every action. It holds the owning experience, which gives the action and campaign ids;
 * an action built from a push has no experience, and both ids are then null.
 */
public abstract class BaseAction implements Action {
    private Experience _experience;

    protected BaseAction() {
        super();
    }

    protected BaseAction(Experience experience) {
        _experience = experience;
    }

    /**
     * Asks the handler whether the action may fire now. True lets the subclass dispatch its own
     * kind to the handler; false leaves the action unfired, so its experience may try again.
     */
    @Override
    public boolean fire(Situation situation, ActionHandler handler) {
        return handler != null && handler.canFireAction(situation, this);
    }

    /**
     * The action id is the id of the owning experience, so a local notification can find the
     * action again by experience id.
     */
    @Override
    public String getActionId() {
        return _experience != null ? _experience.getId() : null;
    }

    @Override
    public String getCampaignId() {
        return _experience != null ? _experience.getCampaignId() : null;
    }

    @Override
    public void assignExperience(Experience experience) {
        _experience = experience;
    }

    @Override
    public Experience getExperience() {
        return _experience;
    }
}
