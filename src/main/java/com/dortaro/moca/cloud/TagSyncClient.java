/*
 * Fetches tags from the tag sync endpoint with a GET and reports the outcome to an
 * AsyncTaskListener. syncTags wraps sync and turns thrown I/O errors into failures. sync builds
 * the URL from the digest, the instance id and an optional user id, and sends a request carrying
 * only the application key header. It parses a 2xx body as JSON, reports 304 as success with null
 * and maps other statuses to error codes. getString and getAndClose read response bodies into
 * text.
 */
package com.dortaro.moca.cloud;

import android.support.annotation.NonNull;

import com.dortaro.moca.AsyncTaskListener;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.utils.logger.MLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class TagSyncClient {
    public TagSyncClient() {
    }

    public static void syncTags(final AsyncTaskListener<JSONObject, MOCAException> callback, String digest) {
        try {
            sync(callback, digest);
        } catch (MalformedURLException e) {
            callback.failure(new MOCAException(MOCAException.ErrorCode.HTTPClientError, e.getMessage()));
        } catch (IOException e) {
            MLog.e("Error while syncing tags. Ignore and continue...");
            callback.failure(new MOCAException(MOCAException.ErrorCode.Unknown, e.getMessage()));
        }

    }

    private static void sync(final AsyncTaskListener<JSONObject, MOCAException> callback, String digest) throws IOException {
        URL url = getUrl(digest);
        HttpURLConnection connection = getHttpURLConnection(url);
        connection.connect();

        try {
            int status = connection.getResponseCode();
            if (status >= 200 && status <= 299) {
                String jsonDataString = getAndClose(connection.getInputStream());
                JSONObject jsonData = new JSONObject(jsonDataString);
                callback.success(jsonData);
            } else if (status == 304) {
                // No body is read for 304, so the listener receives null and must handle it.
                callback.success(null);
            } else {
                // The error stream can be null, in which case getString gives an empty message.
                String jsonDataString = getString(connection.getErrorStream());
                MLog.e(jsonDataString);
                MOCAException ex;
                // Statuses reaching here are neither 2xx nor 304: 500 and up give HTTPServerError,
                // 4xx gives HTTPClientError, and the rest, such as 1xx or 302, give HTTPError.
                if (status >= 500) {
                    ex = new MOCAException(MOCAException.ErrorCode.HTTPServerError, jsonDataString);
                } else if (status >= 400 && status <= 499) {
                    ex = new MOCAException(MOCAException.ErrorCode.HTTPClientError, jsonDataString);
                } else {
                    ex = new MOCAException(MOCAException.ErrorCode.HTTPError, jsonDataString);
                }

                callback.failure(ex);
            }
        } catch (JSONException e) {
            MLog.e("Error processing data from tag sync");
            callback.failure(new MOCAException(MOCAException.ErrorCode.InvalidJSON, e.getMessage()));
            e.printStackTrace();
        }

    }

    @NonNull
    private static HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        String appKey = MOCA.getAppKey();
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestProperty("X-MOCA-Application-Key", appKey);
        connection.setRequestMethod("GET");
        return connection;
    }

    @NonNull
    private static URL getUrl(String digest) throws MalformedURLException {
        MOCAUser user = MOCA.getInstance().getUser();
        // Stays null when there is no user, and URLs.getTagSyncURL receives it as is.
        String userId = null;
        if(user != null) {
            userId = user.getId();
        }

        String instanceId = MOCA.getInstance().getId();
        return new URL(URLs.getTagSyncURL(digest, instanceId, userId));
    }

    private static String getAndClose(InputStream inputStream) throws IOException {
        String string = getString(inputStream);
        if(inputStream != null) {
            inputStream.close();
        }

        return string;
    }

    /**
     * Reads line by line with the platform default charset, rejoins the lines with '\n' and drops
     * the last one. For example, "a\r\nb\n" gives "a\nb", and null or empty input gives "".
     */
    private static String getString(InputStream stream) throws IOException {
        String result;
        if(stream == null) {
            result = "";
        } else {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();

            String line;
            do {
                line = reader.readLine();
                if(line != null) {
                    sb.append(line).append('\n');
                }
            } while(line != null);

            if(sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }

            result = sb.toString();
        }

        return result;
    }
}
