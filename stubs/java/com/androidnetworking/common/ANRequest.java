// Stand-in for an outside networking library (Fast Android Networking) that is not served: the
// POST builder takes the content type, body, tag and priority, build() makes the request, and
// getAsString(listener) sends it off the main thread and answers on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ANRequest {

    public static class PostRequestBuilder {
        private final String url;
        private String contentType = "application/octet-stream";
        private byte[] body = new byte[0];

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public PostRequestBuilder addByteBody(byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * This stub drops the tag, so no request can be cancelled by it, unlike the library, which
         * keeps the tag for cancelling.
         */
        public PostRequestBuilder setTag(Object tag) {
            return this;
        }

        /**
         * This stub ignores the priority and starts a new thread at once for each request, unlike
         * the library, which schedules requests by priority.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    private final PostRequestBuilder request;

    private ANRequest(PostRequestBuilder request) {
        this.request = request;
    }

    public void getAsString(final StringRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.contentType);
                    OutputStream out = connection.getOutputStream();
                    out.write(request.body);
                    out.close();
                    final int code = connection.getResponseCode();
                    InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
                    final String text = read(in);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code < HttpURLConnection.HTTP_BAD_REQUEST) listener.onResponse(text);
                            else listener.onError(new ANError(code, text, "responseFromServerError"));
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new ANError(0, null, "connectionError: " + e));
                        }
                    });
                }
            }
        }).start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        in.close();
        return buffer.toString("UTF-8");
    }
}
