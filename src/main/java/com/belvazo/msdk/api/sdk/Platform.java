/*
 * Base for store channels. The constructor stores the context and the init listener in static
 * fields, keeps the InitBean, and calls the subclass's initPlatform. That call runs before the
 * subclass's own field initializers. login goes straight to loginPlatform. pay first places the
 * order at the center, and only on a state-1 answer calls payPlatform with the center's data.
 * centerData reports refusals and unparsable replies as code 203. The listener setters and
 * lifecycle methods do nothing unless a channel overrides them.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.SQResultListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** A store channel: the game creates one and calls its public methods. */
public abstract class Platform {
    /**
     * Static, so each new Platform replaces the context that every instance sees.
     */
    public static Context context;
    public static SQResultListener listener;
    public static SQResultListener initListener;
    public static boolean upingData25g = false;
    protected InitBean init;
    protected HashMap<String, String> userMap;

    public Platform(Context context, InitBean init, SQResultListener initListener) {
        Platform.context = context;
        this.init = init;
        Platform.initListener = initListener;
        initPlatform();
    }

    protected abstract void initPlatform();

    protected abstract void loginPlatform(SQResultListener loginListener);

    protected abstract void payPlatform(Context context, String doid, String dpt, String dcn, String dsid,
                                        String dsname, String dext, String drid, String drname, int drlevel,
                                        float dmoney, int dradio, String moid, String data,
                                        SQResultListener payListener);

    public abstract void logout(Context activity, SQResultListener listener);

    public abstract void changeAccount(Context activity, SQResultListener listener);

    public abstract void submitRoleInfo(HashMap<String, String> infos);

    /**
     * The context argument is not used here; only the listener reaches loginPlatform.
     */
    public void login(Context context, SQResultListener listener) {
        loginPlatform(listener);
    }

    /** Places the order at the center, then hands its moid and data (with "productname") to the store. */
    public void pay(final Context context, final String doid, final String dpt, final String dcn,
                    final String dsid, final String dsname, final String dext, final String drid,
                    final String drname, final int drlevel, final float dmoney, final int dradio,
                    final SQResultListener listener) {
        // Every value is sent as text: dmoney 6.0f becomes "6.0" and drlevel 10 becomes "10".
        HashMap<String, String> order = new HashMap<String, String>();
        order.put("doid", doid);
        order.put("dpt", dpt);
        order.put("dcn", dcn);
        order.put("dsid", dsid);
        order.put("dsname", dsname);
        order.put("dext", dext);
        order.put("drid", drid);
        order.put("drname", drname);
        order.put("drlevel", String.valueOf(drlevel));
        order.put("dmoney", String.valueOf(dmoney));
        order.put("dradio", String.valueOf(dradio));
        // true shows a progress dialog while the order is placed. A network failure reaches the
        // listener as 203 with MRequestManager's error text.
        new MRequestManager(context).orderRequest(order, new MRequestCallBack() {
            @Override
            public void onRequestSuccess(String content) {
                // On null, centerData has already reported the refusal, so the store is never
                // called.
                JSONObject data = centerData(content, listener);
                if (data != null) {
                    payPlatform(context, doid, dpt, dcn, dsid, dsname, dext, drid, drname, drlevel, dmoney,
                            dradio, data.optString("moid"), data.toString(), listener);
                }
            }

            @Override
            public void onRequestError(String errorMsg) {
                listener.onFailture(203, errorMsg);
            }
        }, true);
    }

    protected String mapToJson(HashMap<String, String> map) {
        return new JSONObject(map).toString();
    }

    /** The center's answer to a login: the user's fields to onSuccess, a refusal to onFailture. */
    protected void loginSuccessCallBack(String content, SQResultListener listener) {
        JSONObject data = centerData(content, listener);
        if (data != null) {
            Bundle user = new Bundle();
            // Copies each field of data as a string; a nested object arrives as its JSON text
            // through optString.
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.putString(key, data.optString(key));
            }
            listener.onSuccess(user);
        }
    }

    // {"state":1,"data":{...}} gives data; anything else goes to onFailture and gives null
    private static JSONObject centerData(String content, SQResultListener listener) {
        try {
            JSONObject json = new JSONObject(content);
            // optInt gives 0 when state is missing, so such a reply is a refusal, and its msg (or
            // "" when absent) goes to onFailture.
            if (json.optInt("state") == 1) {
                // A missing or non-object data throws JSONException, which the catch reports with
                // the raw content.
                return json.getJSONObject("data");
            }
            listener.onFailture(203, json.optString("msg"));
        } catch (JSONException e) {
            listener.onFailture(203, "中心返回有误:" + content);
        }
        return null;
    }

    /**
     * A channel overrides only the hooks it needs; the rest do nothing.
     */
    public void setSwitchAccountListener(SQResultListener listener) {
    }

    public void setBackToGameLoginListener(SQResultListener listener) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
