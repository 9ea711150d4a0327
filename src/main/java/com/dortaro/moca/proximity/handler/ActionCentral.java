package com.dortaro.moca.proximity.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.proximity.trigger.TriggerSource;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.Strings;
import com.dortaro.moca.utils.SystemInfo;
import com.dortaro.moca.utils.logger.MLog;

/**
 * Receives every fired action. A proximity action passes the app's ActionFilter first; then the
 * app's ActionListener gets it, and when the app does not handle it the SDK's own handling runs:
 * a tag is added to the instance, a URL, video, pass or image opens in a viewer, an alert or HTML
 * shows in a dialog on the top activity, a sound plays. A custom action goes to the app only. A
 * proximity action that needs the screen while the app is in background becomes a local
 * notification; opening it fires the action again as PushClicked.
 */
public class ActionCentral implements ActionHandler {

    private enum Kind {
        OpenUrl, AddTag, Custom, ShowHtml, PlayVideo, DisplayPass, DisplayImage, PlaySound, DisplayAlert
    }

    private final MOCA.LibContext _context;
    private final Handler _mainHandler;
    private volatile MOCAProximityService.ActionListener _customListener;
    private volatile MOCAProximityService.ActionFilter _actionFilter;

    public ActionCentral(MOCA.LibContext context) {
        _context = context;
        // Actions fire on driver, geofence and push threads; UI work is posted to the main thread.
        _mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setCustomListener(MOCAProximityService.ActionListener listener) {
        _customListener = listener;
    }

    public MOCAProximityService.ActionListener getCustomListener() {
        return _customListener;
    }

    public void setActionFilter(MOCAProximityService.ActionFilter filter) {
        _actionFilter = filter;
    }

    public MOCAProximityService.ActionFilter getActionFilter() {
        return _actionFilter;
    }

    /**
     * Fires an action carried by a push (clicked local or remote notification, or a received
     * custom-action push). The ActionFilter is not asked, since it only concerns proximity.
     */
    public void handleActionFromPush(Action action, Situation situation) {
        if (action == null) {
            MLog.w("No action to handle from push.");
        } else if (!action.fire(situation, this)) {
            MLog.w("Action from push was not fired: %s", action.getCaption());
        }
    }

    /**
     * Only proximity actions are filtered. A filter that throws counts as a refusal.
     */
    @Override
    public boolean canFireAction(Situation situation, Action action) {
        boolean result = true;
        MOCAProximityService.ActionFilter filter = _actionFilter;
        if (situation == Situation.Proximity && filter != null) {
            try {
                result = filter.canDisplayProximityActionNow(action);
            } catch (Exception e) {
                MLog.e("Action filter failed. Assume NO and continue.", e);
                result = false;
            }
            if (!result) {
                MLog.d("Action filter refused action: %s", action.getCaption());
            }
        }
        return result;
    }

    @Override
    public void didFiredOpenUrl(Situation situation, Action action, String url) {
        dispatch(Kind.OpenUrl, situation, action, url, null);
    }

    @Override
    public void didFiredAddTag(Situation situation, Action action, String tagName, String tagValue) {
        dispatch(Kind.AddTag, situation, action, tagName, tagValue);
    }

    @Override
    public void didFiredCustomAction(Situation situation, Action action, String customValue) {
        dispatch(Kind.Custom, situation, action, customValue, null);
    }

    @Override
    public void didFiredShowHtml(Situation situation, Action action, String html) {
        dispatch(Kind.ShowHtml, situation, action, html, null);
    }

    @Override
    public void didFiredPlayVideo(Situation situation, Action action, String url) {
        dispatch(Kind.PlayVideo, situation, action, url, null);
    }

    @Override
    public void didFiredDisplayPass(Situation situation, Action action, String url) {
        dispatch(Kind.DisplayPass, situation, action, url, null);
    }

    @Override
    public void didFiredDisplayImage(Situation situation, Action action, String url) {
        dispatch(Kind.DisplayImage, situation, action, url, null);
    }

    @Override
    public void didFiredPlaySound(Situation situation, Action action, String url) {
        dispatch(Kind.PlaySound, situation, action, url, null);
    }

    @Override
    public void didFiredDisplayAlert(Situation situation, Action action, String message) {
        dispatch(Kind.DisplayAlert, situation, action, message, null);
    }

    /**
     * Every _action event carries the action caption as verb and its argument as item (the tag
     * name and value for a tag); it is marked displayed only when the SDK itself showed the action.
     */
    private void dispatch(Kind kind, Situation situation, Action action, String arg, String value) {
        MLog.d("Action fired (%s): %s %s", situation, action.getCaption(), arg);
        EventTracker tracker = _context.getTracker();
        String caption = action.getCaption();

        if (situation == Situation.Proximity) {
            recordFiredAtBeacon(action);
        }

        if (askApp(kind, action, arg, value)) {
            tracker.trackAction(action, caption, arg);
        } else if (kind == Kind.Custom) {
            MLog.w("Custom action not handled by the app: %s", arg);
        } else if (kind == Kind.AddTag) {
            try {
                _context.getInstance().addTag(arg, value, action);
                tracker.trackTagAction(action, caption, arg, value);
            } catch (Exception e) {
                MLog.e("Add tag action failed", e);
            }
        } else if (situation == Situation.Proximity && kind != Kind.PlaySound && !isInForeground()) {
            notifyInBackground(kind, action, arg);
            tracker.trackActionWithVerb(action, caption, arg);
        } else {
            performDefault(kind, arg);
            tracker.trackActionDisplayed(action, caption, arg, situation);
        }
    }

    /**
     * True when the app's listener handled the action. A listener that throws counts as not
     * handling it.
     */
    private boolean askApp(Kind kind, Action action, String arg, String value) {
        MOCAProximityService.ActionListener listener = _customListener;
        boolean handled = false;
        if (listener != null) {
            try {
                switch (kind) {
                    case OpenUrl: handled = listener.openUrl(action, arg); break;
                    case AddTag: handled = listener.addTag(action, arg, value); break;
                    case Custom: handled = listener.performCustomAction(action, arg); break;
                    case ShowHtml: handled = listener.showHtmlWithString(action, arg); break;
                    case PlayVideo: handled = listener.playVideoFromUrl(action, arg); break;
                    case DisplayPass: handled = listener.displayPassFromUrl(action, arg); break;
                    case DisplayImage: handled = listener.displayImageFromUrl(action, arg); break;
                    case PlaySound: handled = listener.playNotificationSound(action, arg); break;
                    case DisplayAlert: handled = listener.displayNotificationAlert(action, arg); break;
                }
            } catch (Exception e) {
                MLog.e("App action listener failed. Using default handling.", e);
                handled = false;
            }
        }
        return handled;
    }

    private void performDefault(Kind kind, String arg) {
        switch (kind) {
            case OpenUrl:
            case DisplayPass:
                openUri(arg, null);
                break;
            case PlayVideo:
                openUri(arg, "video/*");
                break;
            case DisplayImage:
                openUri(arg, "image/*");
                break;
            case PlaySound:
                playSound(arg);
                break;
            case DisplayAlert:
                showDialog(arg, null);
                break;
            case ShowHtml:
                showDialog(null, arg);
                break;
            default:
                break;
        }
    }

    private boolean isInForeground() {
        try {
            return _context.isApplicationInForeground();
        } catch (Exception e) {
            // No app observer (not yet initialized or shut down): treat as background.
            return false;
        }
    }

    /**
     * The notification is keyed by the action id (its experience id), so a click finds the action
     * again in the proximity data.
     */
    private void notifyInBackground(Kind kind, Action action, String arg) {
        String text = arg;
        if (kind != Kind.DisplayAlert) {
            Experience experience = action.getExperience();
            text = experience != null && !Strings.isEmpty(experience.getName())
                    ? experience.getName() : action.getCaption();
        }
        try {
            _context.getPushManager().showLocalNotificationWithExistingAction(action.getActionId(),
                    text, true, null, new NotificationCompat.BigTextStyle().bigText(text));
        } catch (Exception e) {
            MLog.e("Show local notification for action failed", e);
        }
    }

    /**
     * Counts the action in the beacon history when its trigger is a beacon.
     */
    private void recordFiredAtBeacon(Action action) {
        try {
            Experience experience = action.getExperience();
            TriggerSource source = experience != null && experience.getTrigger() != null
                    ? experience.getTrigger().getSource() : null;
            String beaconId = source != null && source.getRegion() != null ? source.getBeaconId() : null;
            if (beaconId != null) {
                _context.getInstance().getProfile().didFiredAction(beaconId);
            }
        } catch (Exception e) {
            MLog.e("Record fired action failed", e);
        }
    }

    private void openUri(final String uri, final String type) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (type != null) {
                        intent.setDataAndType(Uri.parse(uri), type);
                    } else {
                        intent.setData(Uri.parse(uri));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _context.getApplication().startActivity(intent);
                } catch (Exception e) {
                    MLog.e("Cannot open " + uri, e);
                }
            }
        });
    }

    private void playSound(final String url) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Strings.isEmpty(url)
                            ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            : Uri.parse(url);
                    Ringtone ringtone = RingtoneManager.getRingtone(_context.getApplication(), uri);
                    if (ringtone != null) {
                        ringtone.play();
                    } else {
                        MLog.w("Cannot play sound %s", url);
                    }
                } catch (Exception e) {
                    MLog.e("Play sound failed", e);
                }
            }
        });
    }

    /**
     * Shows on the top activity. Without one, the dialog waits for the next resumed activity, and
     * the app is launched if it is in background (a clicked notification opens nothing else).
     */
    private void showDialog(final String message, final String html) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = _context.getTopLevelActivity();
                if (activity != null && !activity.isFinishing()) {
                    showDialogOn(activity, message, html);
                } else {
                    final Application application = _context.getApplication();
                    application.registerActivityLifecycleCallbacks(new OnNextResume() {
                        @Override
                        public void onActivityResumed(Activity resumed) {
                            application.unregisterActivityLifecycleCallbacks(this);
                            showDialogOn(resumed, message, html);
                        }
                    });
                    if (!isInForeground()) {
                        Intent launch = application.getPackageManager()
                                .getLaunchIntentForPackage(application.getPackageName());
                        if (launch != null) {
                            application.startActivity(launch);
                        }
                    }
                }
            }
        });
    }

    private void showDialogOn(Activity activity, String message, String html) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(SystemInfo.getAppName())
                    .setPositiveButton(android.R.string.ok, null);
            if (html != null) {
                WebView webView = new WebView(activity);
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                builder.setView(webView);
            } else {
                builder.setMessage(message);
            }
            builder.show();
        } catch (Exception e) {
            MLog.e("Show action dialog failed", e);
        }
    }

    /**
     * Lifecycle callbacks that only wait for the next resumed activity.
     */
    private abstract static class OnNextResume implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    }
}
