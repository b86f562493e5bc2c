/*
 * Drives a request through two threads: execute queues the progress dialog on the main looper,
 * encodes the form on the calling thread, then runs post on a new thread and queues the reply back
 * to the main looper. All five public constructors funnel into the private one, and longRead only
 * changes the read time-out inside post. The progress dialog field is touched only from runnables
 * on the main looper, and because its show is queued before the worker thread starts, the dismiss
 * queued by that thread always runs after it.
 */
package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.bw2.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the tracking service. A request posts the method name's form to
 * "<service path>/<method>" on a background thread, where the service path is the one Login stored
 * from getapp.aspx, or the URL given to the constructor. The reply body is handed to the listener on
 * the main thread with the request code the request was built with. A failed request does not call
 * the listener; one that showed progress shows the network-error toast.
 */
public class ServerRequest {

    /**
     * url is the full request URL including the method name, so one listener serving several
     * requests can tell them apart by it or by requestCode.
     */
    public interface ResponseListener {
        void onResponse(String url, int requestCode, String responseText);
    }

    private final Context context;
    private final String url;
    private final int requestCode;
    private final String progressText;
    private final String method;
    /** Lists and deletes that may take long get a longer read time-out. */
    private final boolean longRead;
    /**
     * Read on the main thread only when the reply is delivered, so a listener set after execute
     * but before that moment is still called; with none set, the reply is dropped.
     */
    private ResponseListener listener;
    /**
     * Created and dismissed only inside runnables posted to the main looper, so it needs no
     * locking.
     */
    private ProgressDialog progressDialog;

    public ServerRequest(Context context, int requestCode, boolean progress, String method) {
        this(context, requestCode, progress, method, false);
    }

    /**
     * progress true shows the shared loading text; false shows no dialog and also suppresses the
     * network-error toast on failure.
     */
    public ServerRequest(Context context, int requestCode, boolean progress, String method, boolean longRead) {
        this(context, null, requestCode, progress ? context.getString(R.string.loading) : null, method, longRead);
    }

    public ServerRequest(Context context, int requestCode, String progressText, String method) {
        this(context, requestCode, progressText, method, false);
    }

    public ServerRequest(Context context, int requestCode, String progressText, String method, boolean longRead) {
        this(context, null, requestCode, progressText, method, longRead);
    }

    /**
     * Uses the given base URL instead of the stored service path, always with the short read
     * time-out.
     */
    public ServerRequest(Context context, String url, int requestCode, boolean progress, String method) {
        this(context, url, requestCode, progress ? context.getString(R.string.loading) : null, method, false);
    }

    private ServerRequest(Context context, String url, int requestCode, String progressText, String method,
            boolean longRead) {
        this.context = context;
        this.url = url;
        this.requestCode = requestCode;
        this.progressText = progressText;
        this.method = method;
        this.longRead = longRead;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void execute(HashMap<String, Object> params) {
        // With a base of "<path>" and method "GetWarnList", the request goes to
        // "<path>/GetWarnList"; the stored path is read at execute time, not when the request is
        // built.
        final String base = url != null ? url : PrefsStore.getInstance(context).getServerPath();
        final String requestUrl = base + "/" + method;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if (progressText != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(progressText);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Encoded before the thread starts, so later changes to params do not reach the body, and
        // an encoding failure is thrown to the caller of execute.
        final String body = encode(params);
        new Thread(new Runnable() {
            public void run() {
                String reply = null;
                try {
                    reply = post(requestUrl, body);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A final copy is needed for the inner runnable to capture the reply.
                final String responseText = reply;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // null only means post threw; an empty body is delivered to the listener
                        // as "".
                        if (responseText == null) {
                            if (progressText != null) {
                                Toast.makeText(context, R.string.waring_internet_error, Toast.LENGTH_LONG).show();
                            }
                        } else if (listener != null) {
                            listener.onResponse(requestUrl, requestCode, responseText);
                        }
                    }
                });
            }
        }).start();
    }

    private String post(String requestUrl, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            // Connect always allows 15 s; reading allows 60 s for long requests and 15 s
            // otherwise.
            connection.setReadTimeout(longRead ? 60000 : 15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws here for an error status, so such replies take the failure
            // path and never reach the listener.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            // Runs on both success and failure, releasing the connection in either case.
            connection.disconnect();
        }
    }

    private static String encode(HashMap<String, Object> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Values go through String.valueOf, so a number 11 is sent as "11" and a null
                // value as "null"; URLEncoder turns a space into "+". Pairs follow HashMap
                // iteration order, and an empty map gives an empty body.
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            // URLEncoder declares UnsupportedEncodingException, an IOException; it is rethrown
            // unchecked so encode needs no throws clause.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
