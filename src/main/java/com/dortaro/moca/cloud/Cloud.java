/*
 * Talks to the MOCA cloud service over Apache HttpClient: it uploads instance and user profiles
 * and event batches, fetches proximity data by digest and posts recommendation requests. Each
 * blocking method builds a request, maps the HTTP status through HTTPs.getStatusCode and either
 * returns a result or throws MOCAException. The callback variants run those same methods inside
 * AsyncTask subclasses, which hand the outcome to a MOCACallback on the main thread. A
 * process-wide instance comes from get(). A shared lock guards four task slots, so a new instance
 * upload, user upload, event upload or proximity sync cancels the previous one of its kind if it
 * has not finished.
 */
package com.dortaro.moca.cloud;

import android.os.AsyncTask;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.core.User;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.reco.core.RecoRequest;
import com.dortaro.moca.reco.core.RecoResponse;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.logger.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class Cloud {

    // default buffer size: 8KB.
    private final static int DEFAULT_BUFFER_SIZE = 8 * 1024;

    /**
     * Lazily created singleton; get() synchronizes on the class, so two threads calling it for the
     * first time still share one instance.
     */
    private static Cloud _cloud = null;

    /**
     * Guards the four task fields below so that the check, cancel and replace in each async method
     * happen as one step when called from several threads.
     */
    private Object _lock = new Object();

    /**
     * Latest task started for each operation, replaced on every new request; it is read only to
     * decide whether the previous request must be cancelled.
     */
    private AsyncTask _uploadInstanceTask;
    private AsyncTask _uploadUserTask;
    private AsyncTask _uploadEventsTask;
    private AsyncTask _syncTask;

    // prevent instantiations
    private Cloud() {
    }

    public static Cloud get() {
        synchronized (Cloud.class) {
            if (_cloud == null) {
                _cloud = new Cloud();
            }
            return _cloud;
        }
    }

    public void uploadInstance(Instance instance, MOCACallback<MOCAInstance> callback) {
        synchronized (_lock) {

            // An unfinished earlier upload is cancelled with interruption; AsyncTask then calls
            // onCancelled instead of onPostExecute, so the earlier callback receives neither
            // success nor failure. The field is cleared in finally even if cancel throws.
            if (_uploadInstanceTask != null && _uploadInstanceTask.getStatus() != AsyncTask.Status.FINISHED) {
                try {
                    _uploadInstanceTask.cancel(true);
                } catch (Throwable ignore) {
                } finally {
                    _uploadInstanceTask = null;
                }
            }

            // execute() returns the task itself, which is stored for the next call's check;
            // AsyncTask requires execute to be invoked on the main thread.
            _uploadInstanceTask = new UploadInstanceAsyncTask(instance, callback).execute();
        }
    }

    public void uploadUser(User user, MOCACallback<MOCAUser> callback) {
        synchronized (_lock) {

            // Same cancel-then-replace step as for the instance, applied to the user slot.
            if (_uploadUserTask != null && _uploadUserTask.getStatus() != AsyncTask.Status.FINISHED) {
                try {
                    _uploadUserTask.cancel(true);
                } catch (Throwable ignore) {
                } finally {
                    _uploadUserTask = null;
                }
            }

            _uploadUserTask = new UploadUserAsyncTask(user, callback).execute();
        }
    }

    /**
     * Blocking upload: serializes the instance and PUTs it to the entity URL keyed by its id. It
     * returns normally only when the status maps to Success and throws MOCAException otherwise.
     */
    public void uploadInstance(final Instance instance) throws MOCAException {
        assert instance != null;
        PropertyContainer pc = instance.serialize();

        uploadEntity(URLs.putEntityURL(instance.getId()), pc);
    }

    public void uploadUser(final User user) throws MOCAException {
        assert user != null;
        PropertyContainer pc = user.serialize();

        uploadEntity(URLs.putEntityURL(user.getId()), pc);
    }

    /**
     * Blocking variant that reports the server's answer as a StatusCode instead of throwing for
     * refusals. Only local failures other than failing to reach the host become MOCAException.
     */
    public HTTPs.StatusCode uploadEvents(final List<Event> events) throws MOCAException {
        assert events != null;
        return uploadEvents(URLs.postEventsURL(), events);
    }

    public void uploadEvents(List<Event> events, MOCACallback<List<Event>> callback) {
        synchronized (_lock) {

            // Same cancel-then-replace step for the event slot; the previous batch's callback is
            // not called once its task is cancelled.
            if (_uploadEventsTask != null && _uploadEventsTask.getStatus() != AsyncTask.Status.FINISHED) {
                try {
                    _uploadEventsTask.cancel(true);
                } catch (Throwable ignore) {
                } finally {
                    _uploadEventsTask = null;
                }
            }

            _uploadEventsTask = new UploadEventsAsyncTask(events, callback).execute();
        }
    }

    public void sync(String digest, MOCACallback<ProximityData> callback) {

        synchronized (_lock) {

            if (_syncTask != null && _syncTask.getStatus() != AsyncTask.Status.FINISHED) {
                try {
                    _syncTask.cancel(true);
                } catch (Throwable ignore) {
                } finally {
                    _syncTask = null;
                }
            }

            _syncTask = new SyncProximityAsyncTask(digest, callback).execute();
        }
    }

    /**
     * Unlike the other async methods, no previous task is tracked or cancelled here, so several
     * recommendation requests can be in flight at once. The task is returned so the caller can
     * cancel it.
     */
    public RecoAsyncTask getUserRecommendations(RecoRequest request, MOCACallback<RecoResponse> callback) {

        RecoAsyncTask t = new RecoAsyncTask(request, callback);
        t.execute();
        return t;
    }

    /**
     * Runs getRecommendationsFromCloud off the main thread and returns either the response or the
     * Throwable it hit; onPostExecute sorts that object back into success or failure.
     */
    public class RecoAsyncTask extends AsyncTask<Object, Integer, Object> {

        private RecoRequest request;

        private MOCACallback<RecoResponse> callback;

        public RecoAsyncTask(RecoRequest request, MOCACallback<RecoResponse> callback) {
            this.request = request;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            Object result;


            try {
                result = getRecommendationsFromCloud(request);

            } catch (Throwable e) {
                result = e;
                MLog.e("get recommendations from cloud failed", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result is reported as a success with no response rather than as a failure.
            if (result == null) {
                callback.success(null);

            } else {
                if (result instanceof MOCAException) {
                    MLog.e("RecoAsyncTask error", result);
                    callback.failure((MOCAException) result);

                } else if (result instanceof Throwable) {
                    MLog.e("RecoAsyncTask error", result);
                    callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError,
                            "get recommendations from cloud failed"));

                } else {
                    callback.success((RecoResponse) result);
                }
            }
        }
    }

    /**
     * Blocking proximity fetch for the current instance id and the digest the caller already
     * holds. A not-modified answer yields null and tracks nothing. Otherwise the payload becomes
     * ProximityData, and a sync-ok event is tracked with the digest taken from that new data, not
     * the one that was sent.
     */
    public ProximityData sync(final String digest) throws MOCAException, JSONException {

        final String instanceId = MOCA.getInstance().getId();
        JSONObject payload = getJsonResource(URLs.getProximityDataURL(digest, instanceId));

        ProximityData data = null;
        if (payload != null) {
            data = new ProximityData(payload);

            EventTracker eTracker = MOCA.getLibContext().getTracker();

            eTracker.trackSyncOk(data.getDigest());
        }

        return data;
    }


    public RecoResponse getRecommendationsFromCloud(RecoRequest request) throws MOCAException, JSONException {
        try {
            HttpClient httpClient = new DefaultHttpClient();

            HttpContext httpCtx = new BasicHttpContext();
            final HttpPost httpPost = new HttpPost(URLs.postRecoURL());
            // Only the connection timeout is set on the request. The JSON body is sent as UTF-8
            // together with the application key header.
            HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), HTTPs.CONNECTION_TIMEOUT_MS);

            StringEntity body = new StringEntity(request.toJsonString(), "UTF-8");

            httpPost.setEntity(body);
            httpPost.setHeader("X-MOCA-Application-Key", MOCA.getAppKey());
            httpPost.setHeader("Content-Type", "application/json");

            HttpResponse response = httpClient.execute(httpPost, httpCtx);
            int status = response.getStatusLine().getStatusCode();

            // StatusCode groups raw HTTP codes into outcomes, and each branch below handles one
            // group.
            HTTPs.StatusCode mocaCode = HTTPs.getStatusCode(status);

            if (mocaCode == HTTPs.StatusCode.Success) {
                final InputStream is = response.getEntity().getContent();
                final StringWriter writer = new StringWriter();
                copyStream(is, writer, "UTF-8");

                final String payload = writer.toString();
                is.close();

                return RecoResponse.parse(new JSONObject(payload));

            } else if (mocaCode == HTTPs.StatusCode.ErrorAndRetry){
                throw new MOCAException(MOCAException.ErrorCode.HTTPServerError, "MOCA cloud service temporarily not available");

            } else if (mocaCode == HTTPs.StatusCode.ErrorAndNoRetry) {
                throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "get cloud recommendations failed due to client error");

            } else {
                // Any other outcome, SuccessNotModified included, throws IllegalStateException.
                // That exception is not a MOCAException, so the last catch below rewraps it as
                // HTTPError.
                throw new IllegalStateException("This cannot happen, MocaCode=" + mocaCode);
            }

        } catch (MOCAException me) {
            // MOCAException is caught first so that the errors thrown above pass through unchanged
            // instead of being rewrapped by the generic Exception handler.
            throw me;

        } catch (JSONException je) {
            // A JSONException from reading the payload becomes InvalidJSON, and the cause is kept.
            throw new MOCAException(MOCAException.ErrorCode.InvalidJSON, "Invalid server payload", je);

        } catch (HttpHostConnectException e) {
            // Failing to connect to the host is classed as a client error here, whereas
            // uploadEvents reports the same failure as ErrorAndRetry.
            throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "Connection problem", e);

        } catch (Exception e) {
            throw new MOCAException(MOCAException.ErrorCode.HTTPError, "Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Will return null if nothing has changed
     */
    private JSONObject getJsonResource(String url) throws MOCAException, JSONException {
        // Sends a GET with the MOCA headers. On Success the body is read fully as UTF-8 and
        // parsed; on SuccessNotModified jsonObject stays null and is returned as is.
        try {
            HttpClient httpClient = new DefaultHttpClient();

            HttpContext httpCtx = new BasicHttpContext();
            final HttpGet httpGet = new HttpGet(url);
            HttpConnectionParams.setConnectionTimeout(httpGet.getParams(), HTTPs.CONNECTION_TIMEOUT_MS);

            HTTPs.setMOCAHeaders(httpGet);

            HttpResponse response = httpClient.execute(httpGet, httpCtx);
            int status = response.getStatusLine().getStatusCode();

            HTTPs.StatusCode mocaCode = HTTPs.getStatusCode(status);

            JSONObject jsonObject = null;
            if (mocaCode == HTTPs.StatusCode.Success) {
                final InputStream is = response.getEntity().getContent();
                final StringWriter writer = new StringWriter();
                copyStream(is, writer, "UTF-8");

                final String payload = writer.toString();
                is.close();

                jsonObject = new JSONObject(payload);

            } else if (mocaCode == HTTPs.StatusCode.SuccessNotModified) {
                // Not modified: return null

            } else if (mocaCode == HTTPs.StatusCode.ErrorAndRetry) {
                throw new MOCAException(MOCAException.ErrorCode.HTTPServerError, "MOCA cloud service temporarily not available");

            } else if (mocaCode == HTTPs.StatusCode.ErrorAndNoRetry) {
                throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "get resource failed due to client error");

            } else {
                // As in the recommendation call, an unexpected outcome ends up rewrapped as
                // HTTPError by the last catch.
                throw new IllegalStateException("This cannot happen, MocaCode=" + mocaCode);

            }

            return jsonObject;

        } catch (JSONException je) {
            // Unlike the recommendation call, a JSONException is rethrown unchanged, so sync and
            // its async task receive it unwrapped.
            throw je;

        } catch (MOCAException me) {
            throw me;

        } catch (HttpHostConnectException e) {
            throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "Connection problem", e);

        } catch (Exception e) {
            throw new MOCAException(MOCAException.ErrorCode.HTTPError, "Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Sends one serialized entity as a single-element Record. The base64 payload goes into a
     * form-encoded field named payload, and the record's payload token is passed to the header
     * setup. Success returns; refusals and failures throw as in the other requests.
     */
    private void uploadEntity(String url, PropertyContainer pc) throws MOCAException {

        try {
            Record record = Record.newBuilder().add(pc).build();

            HttpClient httpClient = new DefaultHttpClient();

            HttpContext httpCtx = new BasicHttpContext();
            final HttpPut httpPut = new HttpPut(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            nameValuePairs.add(new BasicNameValuePair("payload", record.getPayloadBase64()));

            httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpConnectionParams.setConnectionTimeout(httpPut.getParams(), HTTPs.CONNECTION_TIMEOUT_MS);

            HTTPs.setMOCAHeaders(httpPut, record.getPayloadToken());

            final HttpResponse response = httpClient.execute(httpPut, httpCtx);

            final int status = response.getStatusLine().getStatusCode();
            final HTTPs.StatusCode mocaCode = HTTPs.getStatusCode(status);
            if (mocaCode == HTTPs.StatusCode.Success) {
                return;

            } else if (mocaCode == HTTPs.StatusCode.ErrorAndRetry) {
                throw new MOCAException(MOCAException.ErrorCode.HTTPServerError, "MOCA cloud service temporarily not available");

            } else if (mocaCode == HTTPs.StatusCode.ErrorAndNoRetry) {
                throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "upload entity failed due to client error");

            } else {
                throw new IllegalStateException("This cannot happen, MocaCode=" + mocaCode);
            }

        } catch (MOCAException me) {
            throw me;

        } catch (HttpHostConnectException e) {
            throw new MOCAException(MOCAException.ErrorCode.HTTPClientError, "Connection problem", e);

        } catch (Exception e) {
            throw new MOCAException(MOCAException.ErrorCode.HTTPError, "Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Builds one array Record from each event's serialized form and POSTs it the same way
     * uploadEntity does. The mapped status is returned rather than thrown, so the caller decides
     * what a refusal means.
     */
    private HTTPs.StatusCode uploadEvents(String url, List<Event> events) throws MOCAException {

        HTTPs.StatusCode statusCode;
        try {

            Record.Builder builder = Record.newBuilder();

            for(Event e : events) {
                builder.add(e.serialize());
            }

            Record record = builder.buildAsArray();

            HttpClient httpClient = new DefaultHttpClient();

            HttpContext httpCtx = new BasicHttpContext();
            final HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            nameValuePairs.add(new BasicNameValuePair("payload", record.getPayloadBase64()));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), HTTPs.CONNECTION_TIMEOUT_MS);

            HTTPs.setMOCAHeaders(httpPost, record.getPayloadToken());

            final HttpResponse response = httpClient.execute(httpPost, httpCtx);
            final int status = response.getStatusLine().getStatusCode();

           statusCode = HTTPs.getStatusCode(status);

        } catch (HttpHostConnectException e) {
            // A failed host connection is reported as ErrorAndRetry, so the caller treats it like
            // a temporary server outage; the async task, for example, turns it into
            // HTTPServerError.
            statusCode = HTTPs.StatusCode.ErrorAndRetry;

        } catch (Exception e) {
            // Any other exception, including one from serializing an event, becomes HTTPError.
            throw new MOCAException(MOCAException.ErrorCode.HTTPError, "Exception: " + e.getMessage(), e);
        }

        return statusCode;
    }

    /**
     * Copy bytes from an <code>InputStream</code> to chars on a
     * <code>Writer</code> using the specified character encoding.
     * <p/>
     * This method uses {@link InputStreamReader}.
     *
     * @param input    the <code>InputStream</code> to read from
     * @param output   the <code>Writer</code> to write to
     * @param encoding the encoding to use, null means platform default
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     */
    private static void copyStream(InputStream input, Writer output, String encoding) throws IOException {
        // The callers in this class pass "UTF-8"; only a null encoding falls back to the platform
        // default charset.
        if (encoding == null) {
            copy(input, output);
        } else {
            InputStreamReader in = new InputStreamReader(input, encoding);
            copy(in, output);
        }
    }

    /**
     * Copy bytes from an <code>InputStream</code> to chars on a
     * <code>Writer</code> using the default character encoding of the platform.
     * <p/>
     * This method uses {@link InputStreamReader}.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>Writer</code> to write to
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     */
    private static void copy(InputStream input, Writer output) throws IOException {
        InputStreamReader in = new InputStreamReader(input);
        copy(in, output);
    }

    /**
     * Copy chars from a <code>Reader</code> to a <code>Writer</code>.
     * <p/>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedReader</code>.
     * <p/>
     * Large streams (over 2GB) will return a chars copied value of
     * <code>-1</code> after the copy has completed since the correct
     * number of chars cannot be returned as an int. For large streams
     * use the <code>copyLarge(Reader, Writer)</code> method.
     *
     * @param input  the <code>Reader</code> to read from
     * @param output the <code>Writer</code> to write to
     * @return the number of characters copied, or -1 if > Integer.MAX_VALUE
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     */
    private static long copy(Reader input, Writer output) throws IOException {
        // Callers here ignore the count; -1 only signals a copy longer than an int can hold.
        long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return count;
    }

    /**
     * Copy chars from a large (over 2GB) <code>Reader</code> to a <code>Writer</code>.
     * <p/>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedReader</code>.
     *
     * @param input  the <code>Reader</code> to read from
     * @param output the <code>Writer</code> to write to
     * @return the number of characters copied
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     */
    private static long copyLarge(Reader input, Writer output) throws IOException {
        // Each read fills at most 8192 chars. A 20,000-char body, for example, may arrive as reads
        // of 8192, 8192 and 3616 before read returns -1. Count is a long, so it cannot overflow as
        // an int would.
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Runs the blocking instance upload and returns the instance on success or the caught
     * exception on failure; onPostExecute turns that object into success or failure.
     */
    private class UploadInstanceAsyncTask extends AsyncTask<Object, Integer, Object> {

        private Instance _instance;
        private MOCACallback<MOCAInstance> _callback;

        public UploadInstanceAsyncTask(Instance instance, MOCACallback<MOCAInstance> callback) {
            _instance = instance;
            _callback = callback;
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            Object result;

            try {
                uploadInstance(_instance);
                result = _instance;

            } catch (Exception e) {
                result = e;
                // Here the failure is logged only in verbose mode; onPostExecute adds its own
                // summary line for non-MOCA errors.
                if (MLog.isVerboseEnabled()) {
                    MLog.e("upload instance failed", e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            if (result instanceof MOCAException) {
                _callback.failure((MOCAException) result);

            } else if (result instanceof Throwable) {
                // Only non-MOCA exceptions reach this branch, such as a RuntimeException; the
                // callback gets a generic HTTPClientError in its place.
                MLog.e("Upload instance profile to cloud failed");
                _callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError, "upload profile to cloud failed"));

            } else {
                MLog.i("Uploaded instance profile to cloud");
                // Success passes back the same object that was uploaded, not anything read from
                // the response.
                _callback.success(_instance);
            }
        }
    }

    /**
     * Mirror of the instance task for user profiles, with the same result protocol and logging.
     */
    private class UploadUserAsyncTask extends AsyncTask<Object, Integer, Object> {

        private User _user;
        private MOCACallback<MOCAUser> _callback;

        public UploadUserAsyncTask(User user, MOCACallback<MOCAUser> callback) {
            _user = user;
            _callback = callback;
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            Object result;

            try {
                uploadUser(_user);
                result = _user;

            } catch (Exception e) {
                result = e;
                if (MLog.isVerboseEnabled()) {
                    MLog.e("upload user failed", e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            if (result instanceof MOCAException) {
                _callback.failure((MOCAException) result);
            } else if (result instanceof Throwable) {
                MLog.e("Upload user profile to cloud failed");
                _callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError, "upload user profile to cloud failed"));

            } else {
                MLog.i("Uploaded user profile to cloud");
                _callback.success(_user);
            }
        }
    }

    /**
     * Same result protocol as the instance task: the event list on success, or a MOCAException for
     * a refused upload, or the caught throwable.
     */
    private class UploadEventsAsyncTask extends AsyncTask<Object, Integer, Object> {

        private List<Event> _events;
        private MOCACallback<List<Event>> _callback;

        public UploadEventsAsyncTask(List<Event> events, MOCACallback<List<Event>> callback) {
            _events = events;
            _callback = callback;
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            Object result;

            try {
                // Only an accepted batch counts as uploaded. A refusal maps as in uploadEntity.
                final HTTPs.StatusCode code = uploadEvents(_events);
                if (code == HTTPs.StatusCode.Success) {
                    result = _events;
                } else if (code == HTTPs.StatusCode.ErrorAndRetry) {
                    // This branch also covers a failed host connection, because uploadEvents
                    // reports that as ErrorAndRetry.
                    result = new MOCAException(MOCAException.ErrorCode.HTTPServerError, "MOCA cloud service temporarily not available");
                } else {
                    // Every other code lands here, SuccessNotModified included, so anything but
                    // Success leaves the batch counted as not uploaded.
                    result = new MOCAException(MOCAException.ErrorCode.HTTPClientError, "upload events failed due to client error");
                }

            } catch (MOCAException e) {
                result = e;
                // Only the message is logged here, not the stack trace.
                MLog.e("upload events to cloud failed", e.getMessage());

            } catch (Throwable e) {
                result = e;
                MLog.e("upload events to cloud failed", e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Refusals built in doInBackground arrive here as MOCAException and are passed on
            // unchanged.
            if (result instanceof MOCAException) {
                _callback.failure((MOCAException) result);
            } else if (result instanceof Throwable) {
                _callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError, "upload events to cloud failed"));

            } else {
                _callback.success(_events);
            }
        }
    }

    /**
     * Runs the blocking sync(digest) in the background; a null result means the server reported
     * that nothing changed.
     */
    private class SyncProximityAsyncTask extends AsyncTask<Object, Integer, Object> {

        private String _digest;
        private MOCACallback<ProximityData> _callback;

        public SyncProximityAsyncTask(String digest, MOCACallback<ProximityData> callback) {
            _digest = digest;
            _callback = callback;
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            Object result;

            try {
                result = sync(_digest);
            } catch (MOCAException e) {
                result = e;
                MLog.e("sync proximity data from cloud failed", e);
            } catch (Throwable e) {
                result = e;
                MLog.e("sync proximity data from cloud failed", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Not-modified is reported as success with null data, so the callback has to accept
            // null.
            if (result == null) {
                _callback.success(null);

            } else if (result instanceof MOCAException) {
                MLog.e("SyncProximityAsyncTask error", result);

                _callback.failure((MOCAException) result);

            } else if (result instanceof Throwable) {
                MLog.e("SyncProximityAsyncTask error", result);
                _callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError, "sync proximity data from cloud failed"));

            } else {
                _callback.success((ProximityData) result);
            }
        }
    }
}
