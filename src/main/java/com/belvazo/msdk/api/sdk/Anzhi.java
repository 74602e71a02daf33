/*
 * Adapts the Anzhi game SDK to the shared Platform contract for initialization, login, payment,
 * exit, account switching, role reporting and activity lifecycle forwarding. initAnzhi registers
 * one GameCallBack, and its type code sends each SDK event to the listener saved by the matching
 * call: Platform.listener for login, payListener, exitGameListener or backToLoginListener. A
 * successful Anzhi login yields a cptoken, request URL and device id, and loginToCenter sends them
 * to the server for verification before the game is told. The flags isSwitchInFloat and
 * isChangeAccount carry state between the float-window switch, changeAccount and these callbacks,
 * so which listener gets a login result depends on earlier calls. loginPlatform only logs in once
 * the init callback has set initSDK; before that it starts initialization instead.
 */
package com.belvazo.msdk.api.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.anzhi.sdk.middle.manage.AnzhiSDK;
import com.anzhi.sdk.middle.manage.GameCallBack;
import com.anzhi.sdk.middle.util.MD5;
import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.SQResultListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Anzhi extends Platform {
    /**
     * Static and shared by every instance; assigned only inside initAnzhi's UI-thread runnable, so
     * pay, logout and submitRoleInfo depend on initialization having run.
     */
    public static AnzhiSDK mAnzhiSdk;
    /**
     * Filled from the JSON of a successful Anzhi login, then passed to loginToCenter.
     */
    public static String token;
    public static String url;
    public static String deviceId;
    /**
     * initAnzhi stores init's appid here and init's appkey in AppSecret; AppSecret also encrypts
     * the order data in payPlatform.
     */
    private String AppKey;
    private String AppSecret;
    /**
     * Becomes true only when the SDK reports type 3, set in a runnable posted to the main looper.
     */
    public static boolean initSDK = false;
    private SQResultListener platformChangeAccountListener = null;
    /**
     * Set by changeAccount and cleared in both loginToCenter callbacks; while true, the
     * verification result goes to platformChangeAccountListener instead of Platform.listener.
     */
    private boolean isChangeAccount = false;
    /**
     * Set when the float window asks to switch accounts (type 1); cleared on the next successful
     * Anzhi login.
     */
    private boolean isSwitchInFloat = false;
    /**
     * Reset to false by each loginPlatform call; handler case 0 clears it instead of reporting a
     * cancel when it is already true.
     */
    private boolean azLoginConfirm = false;
    private ProgressDialog checkLoginDialog;

    /**
     * The no-argument Handler binds to the looper of the thread creating this object. Message 1
     * shows the progress dialog, 0 hides it and reports a login cancel, and 2 reports a payment
     * cancel unless a success was flagged.
     */
    Handler anzhiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            System.out.println(">>>>>.");
            switch (msg.what) {

                case 0:
                    if (checkLoginDialog != null && checkLoginDialog.isShowing()) {
                        checkLoginDialog.dismiss();
                    }
                    if (azLoginConfirm) {
                        azLoginConfirm = false;
                    } else {
                        // 用户可直接点击安智的取消回到我方登录界面
                        if (isSwitchInFloat) {
                            // During a float-window switch, a cancel reopens the Anzhi login with
                            // switchListener instead of reporting failure 205.
                            loginPlatform(switchListener);
                        } else if (null != Platform.listener) {
                            Platform.upingData25g = false;
                            Platform.listener.onFailture(205,
                                    "用户取消登录");
                        }
                    }
                    break;
                case 2:
                    // The success flag is used once: it is set by callback type 2 when payStatus
                    // is 1, and cleared here so a later message 2 reports a cancel again.
                    if (isAnzhiPaySuccess) {
                        isAnzhiPaySuccess = false;
                    } else {
                        if (payListener != null) {
                            payListener.onFailture(205,
                                    "用户取消支付");
                        }
                    }
                    break;
                case 1:
                    // The dialog is created once on first use, then reused and only shown again
                    // when hidden.
                    if (checkLoginDialog == null) {
                        checkLoginDialog = new ProgressDialog(Platform.context);
                        checkLoginDialog.show();
                    } else {
                        if (!checkLoginDialog.isShowing()) {
                            checkLoginDialog.show();
                        }
                    }
                    break;
            }
        }
    };
    private SQResultListener payListener;
    /**
     * Set only when the SDK reports payStatus 1.
     */
    private boolean isAnzhiPaySuccess;
    private SQResultListener exitGameListener;
    private SQResultListener switchListener;
    private SQResultListener backToLoginListener;

    public Anzhi(Context context, InitBean init, SQResultListener initListener) {
        super(context, init, initListener);
    }

    @Override
    protected void initPlatform() {
        initAnzhi();


    }
    private void initAnzhi() {

        BelvaZoCore.sendLog("安智-初始化信息：id:" + init.getAppid());
        AppKey = init.getAppid();
        AppSecret = init.getAppkey();

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                mAnzhiSdk = AnzhiSDK.getInstance();
                mAnzhiSdk.init((Activity) context, AppKey, AppSecret, new GameCallBack() {
                    public void callBack(int type, final String result) {

                        BelvaZoCore.sendLog("安智回调code: " + type + ", result: " + result);
                        // The type codes handled: 0 login result, 1 float-window account switch, 2
                        // payment finished, 3 init done, 4 exit confirmed, 5 exit cancelled, 6
                        // payment cancelled, 7 login cancelled.
                        switch (type) {
                            case 0:
                                // 登陆并验证成功
                                BelvaZoCore.sendLog("SDK_TYPE_LOGIN");
                                try {
                                    JSONObject json = new JSONObject(result);
                                    // Only code 200 counts as success. Any other code, including 0
                                    // when the key is missing (optInt's default), gives failure
                                    // 203 with the code_desc text.
                                    if (json.optInt("code") == 200) {
                                        // The work is posted to the main looper and re-parses
                                        // result there, so listeners and loginToCenter run on the
                                        // main thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    JSONObject json = new JSONObject(result);
                                                    token = json.getString("cptoken"); // 此处获取到的token需传入你的服务器进行验证。
                                                    url = json.getString("requestUrl");
                                                    deviceId = json.getString("deviceId");


                                                    // With no login listener registered, the Anzhi login
                                                    // starts again and switchListener becomes
                                                    // Platform.listener, so the second success reaches
                                                    // loginToCenter.
                                                    if (null == Platform.listener) {
                                                        BelvaZoCore.sendLog("listener==null,又开始安智登录");
                                                        loginPlatform(switchListener);
                                                    } else {
                                                        BelvaZoCore.sendLog("listener!=null,开始登录到三七");
                                                        if (isSwitchInFloat) {
                                                            isSwitchInFloat = false;
                                                        }
                                                        loginToCenter(token, url, deviceId);
                                                    }
                                                } catch (Exception e) {
                                                    Platform.upingData25g = false;
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        // The float window is added right after the post is
                                        // queued, before the queued verification runs.
                                        mAnzhiSdk.addPop((Activity) context); // 增加悬浮窗
                                    } else {
                                        Platform.upingData25g = false;
                                        String s = "";
                                        // code_desc is read only when present and not null;
                                        // otherwise the message is just "登录失败:" with nothing after
                                        // it.
                                        if (json.isNull("code_desc") == false) {
                                            s = json.getString("code_desc");
                                        }
                                        if (null != Platform.listener) {
                                            Platform.listener.onFailture(203, "登录失败:" + s);
                                        }

                                        BelvaZoCore.sendLog("登录回调监听：安智登录失败：" + s);
                                    }
                                } catch (Exception e1) {

                                    e1.printStackTrace();
                                }

                                break;
                            case 1:
                                // 悬浮窗切换账号
                                isSwitchInFloat = true;
                                BelvaZoCore.sendLog("key_logout 切换");

                                // The game's back-to-login listener gets an empty Bundle;
                                // isSwitchInFloat now decides how the next login cancel or success
                                // is handled.
                                backToLoginListener.onSuccess(new Bundle());

                                break;
                            case 2:
                                // 支付结束
                                try {
                                    JSONObject json = new JSONObject(result);
                                    // payStatus 1 reports success, 2 sends no callback from this
                                    // branch, and any other value, including 0 when the key is
                                    // missing, reports failure 203.
                                    int status = json.optInt("payStatus");
                                    if (1 == status) {
                                        isAnzhiPaySuccess = true;
                                        payListener.onSuccess(new Bundle());
                                    } else if (2 != status) {
                                        BelvaZoCore.sendLog("安智支付失败：" + json.toString());
                                        payListener.onFailture(203,
                                                "安智支付失败");
                                    }
                                } catch (Exception e) {
                                }
                                break;
                            case 3:
                                // 初始化成功
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        // initSDK is set on the main thread before initListener
                                        // runs, so a loginPlatform call made from inside onSuccess
                                        // logs in directly.
                                        initSDK = true;
                                        if (null != Platform.initListener) {

                                            Platform.initListener.onSuccess(new Bundle());
                                        }
                                    }
                                });
                                BelvaZoCore.sendLog("安智初始化成功");

                                break;
                            case 4:
                                // 退出游戏
                                mAnzhiSdk.removePop((Activity) context); // 去除悬浮窗
                                // The activity is finished before exitGameListener is notified,
                                // and only when an exit listener was stored by logout.
                                if (null != exitGameListener) {
                                    ((Activity)context).finish();
                                    exitGameListener.onSuccess(new Bundle());
                                }
                                if (result != null) {
                                    JSONObject json;
                                    try {
                                        json = new JSONObject(result);
                                        // A missing killSelf reads as false, so the process is
                                        // only ended when the SDK explicitly asks.
                                        boolean killSelf = json.optBoolean("killSelf");
                                        if (killSelf) {
                                            // 关闭 SDK 页面并结束进程
                                            mAnzhiSdk.closeSDKActivity();

                                            System.exit(0);

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                break;
                            case 5:
                                // Type 5 means the player closed the exit dialog; exitGameListener
                                // was stored by the logout call that opened it.
                                exitGameListener.onFailture(205,
                                        "玩家取消退出游戏");
                                break;
                            case 6:
                                BelvaZoCore.sendLog("取消支付");
                                payListener.onFailture(203, "取消支付");
                                break;
                            case 7:
                                // 登陆并验证取消
                                Platform.upingData25g = false;
                                // upingData25g has already been cleared, so a cancel leaves the
                                // same state as a login failure.
                                if (null != Platform.listener) {
                                    Platform.listener.onFailture(203, "取消登录");
                                }
                                BelvaZoCore.sendLog("登录回调监听：取消登录");
                                break;
                            default:
                                break;
                        }

                    }
                });

            }
        });


    }

    @Override
    protected void loginPlatform(SQResultListener loginListener) {
        BelvaZoCore.sendLog("安智登录开始");
        // Before init completes, the listener is not stored; the caller must call loginPlatform
        // again after the init callback.
        if (initSDK) {
            BelvaZoCore.sendLog("安智已初始化,登录到安智");
            Platform.listener = loginListener;
            Platform.upingData25g = false;
            azLoginConfirm = false;
            mAnzhiSdk.login((Activity) context);
        } else {
            BelvaZoCore.sendLog("安智未初始化,先初始化...");
            Platform.upingData25g = false;
            initAnzhi();
        }

    }

    private void loginToCenter(String token, String url, String deviceId) {

        // The server request carries url, deviceId and a fixed pversion as JSON made by mapToJson,
        // with the token passed on its own.
        MRequestManager mRequestManager = new MRequestManager(context);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        map.put("deviceId", deviceId); // 设备码
        map.put("pversion",  "4.2.0.1");
        String pdata = mapToJson(map);
        mRequestManager.verifyTokenRequst(pdata, token, new MRequestCallBack() {
            @Override
            public void onRequestSuccess(final String content) {
                Platform.upingData25g = false;
                ((Activity) context).runOnUiThread(new Runnable() {
                    // Success is handed to the UI thread; isChangeAccount is cleared after the
                    // callback so it picks the listener first.
                    public void run() {
                        if (isChangeAccount) {
                            loginSuccessCallBack(content, platformChangeAccountListener);
                            isChangeAccount = false;
                        } else {
                            loginSuccessCallBack(content, Platform.listener);
                        }
                    }
                });
            }

            @Override
            public void onRequestError(final String errorMsg) {
                Platform.upingData25g = false;
                // The error path is not moved to the UI thread; the listener runs on whichever
                // thread MRequestManager calls back on.
                SQResultListener loginListener = isChangeAccount ? platformChangeAccountListener : Platform.listener;
                isChangeAccount = false;
                loginListener.onFailture(203, "登录失败:" + errorMsg);
            }
        }, true);
    }

    @Override
    protected void payPlatform(Context context, String doid, String dpt, String dcn, String dsid, String dsname,
                               String dext, String drid, String drname, int drlevel, float dmoney, int dradio,
                               String moid, String data, SQResultListener payListener) {
        this.payListener = payListener;

        try {
            JSONObject anzhi_data = new JSONObject();
            // The moid is sent as cpOrderId, and the current time in milliseconds as cpOrderTime.
            anzhi_data.put("cpOrderId", moid); // cpOrderId 作为下单是生成的三七的moid
            anzhi_data.put("cpOrderTime", System.currentTimeMillis());
            // Yuan are converted to fen with rounding, for example a dmoney of 6.5 gives 650.
            anzhi_data.put("amount", Math.round(dmoney * 100)); // dmoney 单位是元，此
            // 参数为价格（单位为分）
            anzhi_data.put("cpCustomInfo", dext);
            // data must be a JSON object with a productname field; otherwise an exception is
            // thrown and the catch below reports failure 203.
            JSONObject jsonData = new JSONObject(data);
            String goodsName = jsonData.getString("productname");
            anzhi_data.put("productName", goodsName);
            // The plain order JSON is logged before it is encrypted.
            BelvaZoCore.sendLog(anzhi_data.toString());
            // 订单数据用 AppSecret 加密，并附上 AppSecret 的 MD5
            mAnzhiSdk.pay(Des3Util.encrypt(anzhi_data.toString(), AppSecret),
                    MD5.encodeToString(AppSecret));
        } catch (Exception e) {
            // Any JSON or encryption error ends the payment here with code 203; no SDK pay screen
            // is opened.
            Platform.upingData25g = false;
            payListener.onFailture(203, "调用支付接口");
            e.printStackTrace();
        }

    }

    @Override
    public void logout(Context activity, SQResultListener listener) {
        BelvaZoCore.sendLog("安智退出框");
        // The outcome comes back through the SDK callback as type 4 (exit) or 5 (cancel), which
        // reads this listener.
        exitGameListener = listener;

        mAnzhiSdk.exitGame((Activity) activity);

    }

    @Override
    public void setSwitchAccountListener(SQResultListener listener) {
        //切到浮窗切换到登录页面login 和 调用SQAPIManger切换切回游戏回调
        super.setSwitchAccountListener(listener);
        // switchListener is used when a float-window switch is cancelled, and when an Anzhi login
        // succeeds with no login listener registered.
        switchListener = listener;
    }

    @Override
    public void setBackToGameLoginListener(SQResultListener listener) {
        //切到浮窗切换到登录页面login 和 调用SQAPIManger切换切回游戏回调
        super.setBackToGameLoginListener(listener);
        // This listener is fired when the SDK reports a float-window account switch (type 1).
        backToLoginListener = listener;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BelvaZoCore.sendLog("onNewIntent()");
        // Every lifecycle method below calls super first, then forwards the event to the AnzhiSDK
        // singleton.
        AnzhiSDK.getInstance().onNewIntentInvoked(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        BelvaZoCore.sendLog("onStart()");
        AnzhiSDK.getInstance().onStartInvoked();
    }

    @Override
    public void onResume() {
        super.onResume();
        BelvaZoCore.sendLog("onResume()");
        AnzhiSDK.getInstance().onResumeInvoked();
        // The float window is shown on resume and hidden on pause and destroy.
        AnzhiSDK.getInstance().setPopVisible((Activity)context, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        BelvaZoCore.sendLog("onPause()");
        AnzhiSDK.getInstance().onPauseInvoked();
        AnzhiSDK.getInstance().setPopVisible((Activity)context, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        BelvaZoCore.sendLog("onStop()");
        AnzhiSDK.getInstance().onStopInvoked();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BelvaZoCore.sendLog("onDestroy()");
        AnzhiSDK.getInstance().onDestoryInvoked();
        AnzhiSDK.getInstance().setPopVisible((Activity)context, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BelvaZoCore.sendLog("onActivityResult()");
        AnzhiSDK.getInstance().onActivityResultInvoked(requestCode, resultCode, data);
    }

    @Override
    public void changeAccount(Context activity, SQResultListener listener) {
        // The flag is set before loginPlatform, which also stores listener as Platform.listener;
        // the verified result then goes to platformChangeAccountListener via isChangeAccount.
        platformChangeAccountListener = listener;
        isChangeAccount = true;
        BelvaZoCore.sendLog("changeAccount");
        try {

            BelvaZoCore.sendLog("调用安智logout");
            loginPlatform(listener);
        } catch (Exception e) {
            BelvaZoCore.sendLog("安智退出异常:" + e.getMessage());
        }
    }

    @Override
    public void submitRoleInfo(HashMap<String, String> infos) {
        // The keys from the game map to Anzhi's field names: serverName to gameArea, serverId to
        // gameAreaId, roleLevel to gameLevel, roleId to roleId and roleName to userRole. A key
        // missing from infos yields null, which JSONObject.put takes as removing that field.
        userMap = infos;
        JSONObject info = new JSONObject();
        try {
            info.put("gameArea", infos.get("serverName"));
            info.put("gameAreaId", infos.get("serverId"));
            info.put("gameLevel", infos.get("roleLevel"));

            info.put("roleId", infos.get("roleId"));
            info.put("userRole", infos.get("roleName"));
        } catch (Exception e) {
        }
        BelvaZoCore.sendLog("安智提交角色："+info.toString());
        // The role data is sent as a JSON string even if some fields were left out above.
        mAnzhiSdk.subGameInfo(info.toString());

    }

}
