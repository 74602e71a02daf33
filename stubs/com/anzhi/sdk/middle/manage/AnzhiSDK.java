// Stand-in for the Anzhi store SDK (sign-in and billing, not rebuilt): only the members the msdk calls.
// Its screens are plain AlertDialogs, its floating window a plain button; it answers through the
// GameCallBack: 0 login, 1 switch from the floating window, 2 pay, 3 init, 4/5 exit or not, 6 pay
// cancelled, 7 login cancelled. Billing charges nothing: every pay answers unpaid.
package com.anzhi.sdk.middle.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.anzhi.sdk.middle.util.MD5;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.json.JSONObject;

public class AnzhiSDK {
    private static final String TAG = "AnzhiSDK";
    private static final AnzhiSDK INSTANCE = new AnzhiSDK();
    private static int payStatus = 0; // unpaid
    private Activity activity;
    private String appKey;
    private String appSecret;
    private GameCallBack callBack;
    private Button pop;

    public static AnzhiSDK getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String appKey, String appSecret, GameCallBack callBack) {
        this.activity = activity;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.callBack = callBack;
        callBack.callBack(3, "{}");
    }

    public void login(Activity activity) {
        EditText account = new EditText(activity);
        account.setId(android.R.id.edit);
        new AlertDialog.Builder(activity).setTitle("安智账号登录").setView(account)
                .setPositiveButton("登录", (d, w) -> {
                    String name = account.getText().toString();
                    JSONObject result = new JSONObject();
                    try {
                        if (name.isEmpty()) {
                            result.put("code", 401).put("code_desc", "请输入账号");
                        } else {
                            result.put("code", 200).put("cptoken", MD5.encodeToString(appKey + ":" + name))
                                    .put("requestUrl", "anzhi-sdk-stand-in").put("deviceId", Build.MODEL);
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    callBack.callBack(0, result.toString());
                })
                .setNegativeButton("取消", (d, w) -> callBack.callBack(7, "")).show();
    }

    public void addPop(Activity activity) {
        removePop(activity);
        pop = new Button(activity);
        pop.setText("切换账号");
        pop.setTag("anzhi_pop");
        pop.setOnClickListener(v -> callBack.callBack(1, ""));
        activity.addContentView(pop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void removePop(Activity activity) {
        if (pop != null) {
            ((ViewGroup) pop.getParent()).removeView(pop);
            pop = null;
        }
    }

    public void setPopVisible(Activity activity, boolean visible) {
        if (pop != null) {
            pop.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** data: the order JSON, 3DES-encrypted with the app secret; sign: MD5 of the secret. */
    public void pay(String data, String sign) {
        String message;
        try {
            if (!MD5.encodeToString(appSecret).equals(sign)) {
                throw new IllegalArgumentException("签名错误");
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede")
                    .generateSecret(new DESedeKeySpec(appSecret.getBytes("UTF-8"))));
            JSONObject order = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(data)), "UTF-8"));
            message = order.getString("productName") + "  " + order.getInt("amount") / 100.0 + "元";
        } catch (Exception e) {
            callBack.callBack(2, "{\"payStatus\":0,\"desc\":\"" + e.getMessage() + "\"}");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("安智支付").setMessage(message)
                .setPositiveButton("支付", (d, w) -> callBack.callBack(2, "{\"payStatus\":" + payStatus + "}"))
                .setNegativeButton("取消", (d, w) -> callBack.callBack(6, "")).show();
    }

    public void exitGame(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("退出游戏")
                .setPositiveButton("退出", (d, w) -> callBack.callBack(4, "{\"killSelf\":false}"))
                .setNegativeButton("取消", (d, w) -> callBack.callBack(5, "")).show();
    }

    public void closeSDKActivity() {
    }

    public void subGameInfo(String info) {
        Log.d(TAG, "subGameInfo " + info);
    }

    public void onNewIntentInvoked(Intent intent) {
        Log.d(TAG, "onNewIntentInvoked");
    }

    public void onStartInvoked() {
        Log.d(TAG, "onStartInvoked");
    }

    public void onResumeInvoked() {
        Log.d(TAG, "onResumeInvoked");
    }

    public void onPauseInvoked() {
        Log.d(TAG, "onPauseInvoked");
    }

    public void onStopInvoked() {
        Log.d(TAG, "onStopInvoked");
    }

    public void onDestoryInvoked() {
        Log.d(TAG, "onDestoryInvoked");
    }

    public void onActivityResultInvoked(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResultInvoked");
    }
}
