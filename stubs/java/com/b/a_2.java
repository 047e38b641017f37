// Stand-in for an outside networking library that is not served, with the names its one caller
// uses: a(url) starts a POST, the builder takes the content type, body, tag and priority, a()
// builds it, and a(listener) sends it off the main thread and answers on the main thread.
package com.b;

import android.os.Handler;
import android.os.Looper;

import com.b.f.p;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a_2 {

    public static Builder a(String url) {
        return new Builder(url);
    }

    public static class Builder {
        private final String url;
        private String contentType = "application/octet-stream";
        private byte[] body = new byte[0];

        Builder(String url) {
            this.url = url;
        }

        public Builder a(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder a(byte[] body) {
            this.body = body;
            return this;
        }

        public Builder a(Object tag) {
            return this;
        }

        public Builder a(com.b.b.e priority) {
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }

    private final Builder request;

    private a_2(Builder request) {
        this.request = request;
    }

    public void a(final p listener) {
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
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    final String text = read(in);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code < 400) listener.a(text);
                            else listener.a(new com.b.d.a_2(code, text, "responseFromServerError"));
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.a(new com.b.d.a_2(0, null, "connectionError: " + e));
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
