package com.dortaro.moca;

/**
 * MOCA action fired by a proximity experience or carried by a push message.
 * Handed to the app's ActionFilter and ActionListener.
 */
public interface MOCAAction {
    /**
     * Id of the experience that owns the action, or null if the action has none.
     */
    String getActionId();

    /**
     * Id of the campaign of the owning experience, or null if the action has none.
     */
    String getCampaignId();

    /**
     * Short description of the action kind, e.g. "add tag" or "custom action".
     */
    String getCaption();

    /**
     * Content of the action (URL, message, tag...).
     */
    Object getContent();
}
