/*
 * Builds and opens a configured HttpURLConnection, writes an optional string body and then hands
 * the connection back so the caller can read the response. The setters only record values in the
 * Builder. build() applies them to a new connection, requires a method and a content type, and
 * adds the MOCA token headers when a token was given. It then streams the payload with the fixed
 * length that setPayload computed.
 */
package com.dortaro.moca.cloud;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class HttpCall {
    public HttpCall() {
    }

    public static class Builder {
        private URL url;
        private String method;
        private boolean doOutput;
        private int connectTimeout;
        private String encoding;
        /**
         * Boxed so that null means no length was given; build() then leaves the connection's
         * default streaming mode.
         */
        private Integer contentLength;
        private String contentType;
        private String payloadToken;
        private String payload;

        public Builder(URL url) {
            this.doOutput = false;
            // Copied now, so later changes to HTTPs.CONNECTION_TIMEOUT_MS don't reach this
            // builder.
            this.connectTimeout = HTTPs.CONNECTION_TIMEOUT_MS;
            this.encoding = "UTF-8";
            this.url = url;
        }

        public Builder setMethod(String httpMethod) {
            this.method = httpMethod;
            return this;
        }

        public Builder setContentLength(int contentLength) {
            this.contentLength = Integer.valueOf(contentLength);
            return this;
        }

        public Builder setDoOutput(boolean doOutput) {
            this.doOutput = doOutput;
            return this;
        }

        public Builder setConnectionTimeout(int timeoutMs) {
            this.connectTimeout = timeoutMs;
            return this;
        }

        public Builder setEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder setPayloadToken(String token) {
            this.payloadToken = token;
            return this;
        }

        /**
         * This also turns output on and sets the fixed streamed length to the payload's size in
         * bytes in the encoding set so far (UTF-8 by default), so set the encoding first.
         */
        public Builder setPayload(String payload, String contentType) {
            this.contentType = contentType;
            // Counts encoded bytes, not chars: "héllo" is 5 chars but 6 UTF-8 bytes. The
            // fixed-length mode set in build() needs the same byte count that build() writes.
            this.contentLength = Integer.valueOf(payload.getBytes(Charset.forName(this.encoding)).length);
            this.payload = payload;
            this.doOutput = true;
            return this;
        }

        public HttpURLConnection build() throws IOException {
            // Opening only creates the connection object and sends nothing until getOutputStream
            // or a response read, so the checks below can still reject the build.
            HttpURLConnection urlConnection = (HttpURLConnection)this.url.openConnection();
            if (this.method == null) {
                throw new IllegalArgumentException("Missing http method");
            }

            urlConnection.setRequestMethod(this.method);
            urlConnection.setDoOutput(this.doOutput);
            urlConnection.setConnectTimeout(this.connectTimeout);
            // The streaming mode and request headers must be set before getOutputStream connects.
            if (this.contentLength != null) {
                urlConnection.setFixedLengthStreamingMode(this.contentLength.intValue());
            }

            // Required even for a request with no body, such as a GET.
            if (this.contentType == null) {
                throw new IllegalArgumentException("Missing http content type");
            }

            urlConnection.setRequestProperty("Content-Type", this.contentType);
            if (this.payloadToken != null) {
                HTTPs.setMOCAHeaders(urlConnection, this.payloadToken);
            }

            try {
                // An empty payload still gets length 0 and output turned on through setPayload,
                // but nothing is written.
                if (this.payload != null && this.payload.length() > 0) {
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, this.encoding));
                    writer.write(this.payload);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            } catch (IOException e) {
                // A failed write releases the connection; a sent one is returned for its answer.
                urlConnection.disconnect();
                throw e;
            }

            return urlConnection;
        }
    }
}
