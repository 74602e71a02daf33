/*
 * Sends form-encoded POSTs to baseUrl plus a path and hands the reply to an MRequestCallBack. Both
 * public requests go through post. post can show a progress dialog, then does the network work on
 * a new thread. It then switches back to the main looper to dismiss the dialog and call exactly
 * one callback method. baseUrl is static and read when each request runs, so it must be set before
 * the first call.
 */
package com.belvazo.msdk.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class MRequestManager {
    /** The center's base address, ending in "/"; the game sets it before login and pay. */
    public static String baseUrl;
    private Context context;

    public MRequestManager(Context context) {
        this.context = context;
    }

    /**
     * The center's JSON reply reaches onRequestSuccess unparsed; parsing it is the caller's job.
     */
    public void verifyTokenRequst(String pdata, String ptoken, MRequestCallBack callBack, boolean showDialog) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pdata", pdata);
        params.put("ptoken", ptoken);
        post("verify", params, callBack, showDialog);
    }

    public void orderRequest(HashMap<String, String> params, MRequestCallBack callBack, boolean showDialog) {
        post("order", params, callBack, showDialog);
    }

    // POSTs the form on a background thread; the answer comes back on the main thread
    private void post(final String path, final HashMap<String, String> params,
                      final MRequestCallBack callBack, boolean showDialog) {
        final ProgressDialog dialog = showDialog ? ProgressDialog.show(context, null, "请稍候...") : null;
        new Thread(new Runnable() {
            public void run() {
                String body = null;
                String error = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        // Joins URL-encoded key=value pairs with &, in HashMap order. For example,
                        // {a=1, b=x y} gives a=1&b=x+y, and a null value is sent as the text null.
                        form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(form.toString().getBytes("UTF-8"));
                    // The \A delimiter makes Scanner return the whole stream as one token. An
                    // error status makes getInputStream throw, and an empty body makes next()
                    // throw; both land in the catch.
                    body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                } catch (Exception e) {
                    // Any failure becomes the error text, including the URL "nullverify" that an
                    // unset baseUrl produces; body stays null.
                    error = "请求失败:" + e;
                }
                final String content = body;
                final String errorMsg = error;
                // Both callbacks run on the UI thread, where the dialog can be dismissed and
                // callers can touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (errorMsg == null) {
                            callBack.onRequestSuccess(content);
                        } else {
                            callBack.onRequestError(errorMsg);
                        }
                    }
                });
            }
        }).start();
    }
}
