package com.dortaro.moca;

import java.util.List;

/**
 * MOCA proximity service provides access to MOCA proximity SDK services.
 */
public interface MOCAProximityService {
    /**
     * If true indicates MOCA proximity SDK is enabled.
     */
    boolean getEnabled();

    /**
     * Sets true to enable MOCA proximity SDK or false to disable it.
     */
    void setEnabled(boolean enabled);

    /**
     * Get proximity action listener.
     */
    ActionListener getActionListener();

    /**
     * Set proximity action listener.
     */
    void setActionListener(ActionListener listener);

    /**
     * Set proximity event listener.
     */
    void setEventListener(EventListener listener);

    /**
     * Get proximity action filter.
     */
    ActionFilter getActionFilter();

    /**
     * Set proximity action filter.
     */
    void setActionFilter(ActionFilter filter);

    /**
     * Get a list of beacons registered with MOCA.
     */
    List<MOCABeacon> getBeacons();

    boolean existsSegment(String name);

    boolean acceptSegment(String name);

    /**
     * Get a list of places registered with MOCA.
     */
    List<MOCAPlace> getPlaces();

    /**
     * Receives region events. Proximity and label callbacks carry the beacon or region involved.
     */
    interface EventListener {
        void didLoadedBeaconsData(List<MOCABeacon> beacons);

        void didEnterRange(MOCABeacon beacon, MOCAProximity proximity);

        void didExitRange(MOCABeacon beacon);

        /**
         * Both the old and the new proximity are passed, so listeners need not keep their own
         * copy.
         */
        void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity oldProximity,
                                      MOCAProximity newProximity);

        void didEnterZone(MOCAZone zone);

        void didExitZone(MOCAZone zone);

        void didEnterPlace(MOCAPlace place);

        void didExitPlace(MOCAPlace place);

        void didEnterLabel(MOCALabel label, MOCARegion region);

        void didExitLabel(MOCALabel label, MOCARegion region);

        /**
         * Receives the trigger id and returns a boolean to the caller.
         */
        boolean handleCustomTrigger(String triggerId);
    }

    /**
     * Consulted for a proximity action; the answer is whether it may be displayed at this moment.
     */
    interface ActionFilter {
        boolean canDisplayProximityActionNow(MOCAAction action);
    }

    /**
     * One method per action kind. Each receives the originating action plus its argument and
     * returns a boolean.
     */
    interface ActionListener {
        boolean openUrl(MOCAAction action, String url);

        boolean addTag(MOCAAction action, String tagName, String tagValue);

        boolean performCustomAction(MOCAAction action, String value);

        boolean showHtmlWithString(MOCAAction action, String str);

        boolean playVideoFromUrl(MOCAAction action, String url);

        boolean displayPassFromUrl(MOCAAction action, String url);

        boolean displayImageFromUrl(MOCAAction action, String url);

        boolean playNotificationSound(MOCAAction action, String url);

        boolean displayNotificationAlert(MOCAAction action, String msg);
    }
}
