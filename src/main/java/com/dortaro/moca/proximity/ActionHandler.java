package com.dortaro.moca.proximity;

/**
 * Sink that an Action calls into when it fires. There is one didFiredXxx per action kind, mirroring
 * MOCAProximityService.ActionListener; each receives the situation, the firing action and its
 * argument.
 */
public interface ActionHandler {

    /**
     * Asked by an action before it dispatches: false keeps the action from firing now (for
     * example, the app's ActionFilter refuses a proximity action).
     */
    boolean canFireAction(Situation situation, Action action);

    void didFiredOpenUrl(Situation situation, Action action, String url);

    void didFiredAddTag(Situation situation, Action action, String tagName, String tagValue);

    void didFiredCustomAction(Situation situation, Action action, String customValue);

    void didFiredShowHtml(Situation situation, Action action, String html);

    void didFiredPlayVideo(Situation situation, Action action, String url);

    void didFiredDisplayPass(Situation situation, Action action, String url);

    void didFiredDisplayImage(Situation situation, Action action, String url);

    void didFiredPlaySound(Situation situation, Action action, String url);

    void didFiredDisplayAlert(Situation situation, Action action, String message);
}
