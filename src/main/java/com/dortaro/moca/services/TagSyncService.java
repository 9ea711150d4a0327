/*
 * Syncs the user's and the instance's tags from the cloud once a day as a GcmNetworkManager
 * periodic task, and on demand through forceSync. Both paths start TagSyncAsyncTask with the
 * stored digest, which hands the service to TagSyncClient.syncTags; the service then receives the
 * JSON response through its AsyncTaskListener methods. success parses the userTags and
 * instanceTags arrays and applies them to the current User and Instance. Both callbacks store a
 * result code and release the latch that onRunTask waits on when the OS launched the run.
 */
package com.dortaro.moca.services;

import android.app.Application;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;
import com.dortaro.moca.AsyncTaskListener;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.cloud.TagSyncClient;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.MOCAContext;
import com.dortaro.moca.core.User;
import com.dortaro.moca.history.Tag;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagSyncService extends GcmTaskService implements AsyncTaskListener<JSONObject, MOCAException>
{
    // Update period is set to 1 day
    private final static long updatePeriodSeconds = 1440 * 60;
    private static final String MOCA_TAGS_SYNC_TAG = "com.elnoro.sync.tags";
    private static final String MOCA_TAGS_LATEST_DIGEST = "com.elnoro.sync.digest";

    public static final String USER_TAGS_ARRAY     = "userTags";
    public static final String INSTANCE_TAGS_ARRAY = "instanceTags";

    /**
     * Taken from the MOCA library context at construction; it stays null if the SDK was not
     * initialized at that moment.
     */
    private Application appContext = null;

    /**
     * Set by success or failure and read by onRunTask once syncLatch opens.
     */
    private int syncResult;
    /**
     * Made anew by each OS-launched run and null until the first one, so callbacks that follow a
     * forceSync call check it before counting down.
     */
    private CountDownLatch syncLatch;

    public TagSyncService()
    {
        if(MOCA.initialized()){
            MOCAContext libContext = MOCA.getLibContext();
            if(libContext != null)
                appContext = libContext.getApplication();
        }
    }

    static class TagSyncAsyncTask extends AsyncTask<TagSyncService, Void, Void>
    {
        private String latestDigest = "";

        TagSyncAsyncTask(String digest){
            this.latestDigest = digest;
        }

        @Override
        protected Void doInBackground(TagSyncService... params)
        {
            // The service itself goes to TagSyncClient, together with the digest read from shared
            // preferences.
            TagSyncClient.syncTags(params[0], latestDigest);
            return null;
        }
    }

    // Tag Sync is launched by the OS
    @Override
    public int onRunTask(TaskParams taskParams)
    {
        // Starts as RESULT_RESCHEDULE, which is what is returned if the wait is interrupted.
        int result = GcmNetworkManager.RESULT_RESCHEDULE;

        MLog.d("Launching TAG sync task");

        if (!MOCA.initialized())
        {
            result = GcmNetworkManager.RESULT_FAILURE;
        }
        else
        {
            syncLatch = new CountDownLatch(1);
            forceSync();

            try 
            {
                // Waits with no timeout, until success or failure counts the latch down.
                syncLatch.await();
                result = syncResult;
            }
            catch (InterruptedException ie)
            {
            }
        }

        return result;
    }

    // Tag Sync is launched by SDK
    public void forceSync()
    {
        // Reads the digest on the calling thread; a missing application context gives an empty
        // string.
        TagSyncAsyncTask task = new TagSyncAsyncTask(loadLatestDigest());
        task.execute(this);
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();

        // GcmNetworkManager calls onInitializeTasks when its scheduled tasks need to be set up
        // again; this puts the daily tag task back.
        scheduleTagSyncTask();
    }

    public void scheduleTagSyncTask()
    {
        if (!MOCA.initialized())
        {
            MLog.e("Cannot initialize Sync Task, MOCA not initialized.");
            return;
        }

        assert(appContext != null);

        // With setUpdateCurrent(false), a task already scheduled under the same tag is kept and
        // this one is not applied.
        PeriodicTask tagsSyncTask = new PeriodicTask.Builder()
                .setPeriod(updatePeriodSeconds)
                .setPersisted(true)
                .setTag(MOCA_TAGS_SYNC_TAG)
                .setRequiredNetwork(PeriodicTask.NETWORK_STATE_CONNECTED)
                .setUpdateCurrent(false)
                .setService(TagSyncService.class)
                .build();

        GcmNetworkManager gcmNetManager = GcmNetworkManager.getInstance(appContext);
        gcmNetManager.schedule(tagsSyncTask);
    }

    ///////////////////////////////////////////////////////
    // AsyncTaskListener methods
    ///////////////////////////////////////////////////////
    @Override
    public void success(JSONObject result)
    {
        // Each array is parsed on its own. A missing key or bad JSON yields null and leaves that
        // side untouched, while an empty array gives an empty list that is still applied.
        List<Tag> userTags = processTagsArrayFromJson(result, USER_TAGS_ARRAY);
        List<Tag> instanceTags = processTagsArrayFromJson(result, INSTANCE_TAGS_ARRAY);

        if (userTags != null)
        {
            updateUserTags(userTags);
        }

        if(instanceTags != null)
        {
            updateInstanceTags(instanceTags);
        }

        // The result is RESULT_SUCCESS even if neither array could be parsed.
        syncResult = GcmNetworkManager.RESULT_SUCCESS;

        if(syncLatch != null)
        {
            syncLatch.countDown();
        }
    }

    @Override
    public void failure(MOCAException e)
    {
        // Only HTTPClientError gives RESULT_FAILURE; any other error code asks for a reschedule.
        switch (e.getErrorCode())
        {
            case HTTPClientError:
                syncResult = GcmNetworkManager.RESULT_FAILURE;
                break;
            default:
                syncResult = GcmNetworkManager.RESULT_RESCHEDULE;
        }

        if(syncLatch != null)
        {
            syncLatch.countDown();
        }
    }

    private void updateUserTags(@NonNull List<Tag> cloudTags)
    {
        if (!MOCA.initialized())
        {
            MLog.e("MOCA NOT initialized!, cannot update local tag data!");
            return;
        }

        // User tags are applied only when a user is logged in, meaning getUser returns non-null.
        User user = (User) MOCA.getInstance().getUser();

        if (user == null)
        {
            MLog.v("User is not logged in");
            return;
        }

        user.updateCloudTags(cloudTags);
    }

    private void updateInstanceTags(@NonNull List<Tag> cloudTags)
    {
        Instance instance = (Instance) MOCA.getInstance();

        if (instance != null)
        {
            instance.updateCloudTags(cloudTags);
            MLog.d("Cloud tags updated from cloud");
        }
        else
        {
            MLog.wtf("Cannot update Cloud Tags. Instance is null!");
        }
    }

    @Nullable
    private List<Tag> processTagsArrayFromJson(@Nullable JSONObject rootObject, @NonNull String arrayName)
    {
        if (rootObject == null) {
            return null;
        }

        try
        {
            // optJSONArray returns null for an absent or non-array value, which is reported as
            // null rather than as an empty list.
            JSONArray tagsArray = rootObject.optJSONArray(arrayName);

            if (tagsArray == null)
            {
                return null;
            }

            List<Tag> tagsList = new ArrayList<>();

            for (int tagIndex = 0; tagIndex < tagsArray.length(); ++tagIndex)
            {
                // Entries for which Tag.createFromJson returns null are dropped. A non-object
                // entry makes getJSONObject throw, and then the whole array yields null; for
                // example, [valid, "x"] returns null.
                JSONObject arrayItem = tagsArray.getJSONObject(tagIndex);
                Tag tag = Tag.createFromJson(arrayItem);

                if (tag != null)
                {
                    tagsList.add(tag);
                }
            }

            return tagsList;

        }
        catch(JSONException je)
        {
            MLog.e("TAG sync error: JSON Exception " + je.getMessage());
        }

        return null;
    }

    @Nullable
    private String loadLatestDigest()
    {
        if(appContext == null){
            return "";
        }

        // Returns null when no digest has been stored yet.
        return AndroidUtils.getSharedStringPreference(appContext,MOCA_TAGS_LATEST_DIGEST,null);
    }
}
