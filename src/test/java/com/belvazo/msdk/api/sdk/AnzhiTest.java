/*
 * Robolectric tests of the Anzhi channel against the in-process CenterStub and the Anzhi SDK
 * classes. setUp gives each test a fresh server, activity and channel, and waits for init first.
 * Center answers are posted to the main looper from a worker thread. So every check that crosses
 * threads goes through Result.await or dialog(), which idle that looper in a polling loop.
 * Failures are produced by clicking dialog buttons, by invoking the SDK's private callback through
 * reflection, or by stopping the server.
 */
package com.belvazo.msdk.api.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.anzhi.sdk.middle.manage.AnzhiSDK;
import com.anzhi.sdk.middle.manage.GameCallBack;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.stub.CenterStub;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnzhiTest {
    /**
     * 24 characters, the key length Des3Util needs; payFailures uses a shorter one to make pay
     * fail.
     */
    static final String SECRET = "0123456789abcdefghijklmn";
    private CenterStub center;
    private Activity activity;
    /**
     * Shared by setUp and every start call, so a channel rebuilt by start reports its init here
     * too.
     */
    private Result ready = new Result();
    private Anzhi anzhi;

    /**
     * Counts as done once bundle or msg is set; a failure counts only when its message is not
     * null.
     */
    static class Result implements SQResultListener {
        Bundle bundle;
        int code;
        String msg;

        public void onSuccess(Bundle bundle) {
            this.bundle = bundle;
        }

        public void onFailture(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        Result await() {
            AnzhiTest.await(() -> bundle != null || msg != null);
            return this;
        }

        public String toString() {
            return bundle != null ? "onSuccess " + bundle : "onFailture(" + code + ", " + msg + ")";
        }
    }

    /** Runs the main looper until done, as the app's UI thread would. */
    static void await(BooleanSupplier done) {
        // At most 500 rounds of idling plus a 10 ms sleep, about 5 seconds, before the assertion
        // fails with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Runs the Runnables posted to the main looper, so the listener callbacks fire during
            // these idles.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000L);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static AlertDialog dialog() {
        // Skips the ProgressDialog shown during a request, so the caller acts on the store's own
        // dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
    }

    /** Types the account into the SDK's login dialog and presses 登录. */
    static void typeAccount(String account) {
        ((EditText) dialog().findViewById(android.R.id.edit)).setText(account);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    static HashMap<String, String> role() {
        HashMap<String, String> role = new HashMap<>();
        role.put("serverName", "一区");
        role.put("serverId", "s1");
        role.put("roleLevel", "10");
        role.put("roleId", "r1");
        role.put("roleName", "hero");
        return role;
    }

    private static Field sdkField(String name) throws Exception {
        Field field = AnzhiSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before
    public void setUp() throws Exception {
        center = new CenterStub();
        MRequestManager.baseUrl = center.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        anzhi = start(SECRET);
        // Tests start only after the init listener has been called.
        ready.await();
    }

    @After
    public void tearDown() {
        center.stop();
    }

    /**
     * Builds a new channel on the same activity, with this secret as the app key.
     */
    private Anzhi start(String secret) {
        InitBean init = new InitBean();
        init.setAppid("1001");
        init.setAppkey(secret);
        return new Anzhi(activity, init, ready);
    }

    private Result login(String account) {
        Result result = new Result();
        anzhi.login(activity, result);
        typeAccount(account);
        return result.await();
    }

    /**
     * Returns without waiting, so the caller can click the store dialog before awaiting.
     */
    private Result pay(float money) {
        Result result = new Result();
        anzhi.pay(activity, "G1", "60钻石", "钻石", "s1", "一区", "ext", "r1", "hero", 10, money, 10, result);
        return result;
    }

    private View pop() {
        return activity.getWindow().getDecorView().findViewWithTag("anzhi_pop");
    }

    private List<ShadowLog.LogItem> sdkLog() {
        return ShadowLog.getLogsForTag("AnzhiSDK");
    }

    @Test
    public void initEndsInInitListenerSuccess() {
        assertNotNull(ready.bundle);
        assertTrue(Anzhi.initSDK);
    }

    @Test
    public void loginGivesTheCentersUser() {
        // CenterStub keys users by token. So the same account gets the same uid, and another
        // account gets a new one.
        String uid = login("alice").bundle.getString("uid");
        assertNotNull(uid);
        assertEquals(uid, login("alice").bundle.getString("uid"));
        assertNotEquals(uid, login("bob").bundle.getString("uid"));
    }

    @Test
    public void loginFailures() throws Exception {
        Result empty = login("");
        assertEquals(203, empty.code);
        assertEquals("登录失败:请输入账号", empty.msg);

        Result cancelled = new Result();
        anzhi.login(activity, cancelled);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("取消登录", cancelled.await().msg);

        // Answers the pending login through the SDK's private callback with an empty cptoken,
        // which the center refuses as token无效.
        Result refused = new Result();
        anzhi.login(activity, refused);
        ((GameCallBack) sdkField("callBack").get(AnzhiSDK.getInstance())).callBack(0,
                "{\"code\":200,\"cptoken\":\"\",\"requestUrl\":\"u\",\"deviceId\":\"d\"}");
        assertEquals("token无效", refused.await().msg);

        // With the server down, the request fails in MRequestManager and reaches the listener as
        // 203.
        center.stop();
        assertEquals(203, login("alice").code);
    }

    @Test
    public void changeAccountLogsInAgain() {
        login("alice");
        Result changed = new Result();
        anzhi.changeAccount(activity, changed);
        typeAccount("carol");
        assertNotNull(changed.await().bundle.getString("uid"));
    }

    @Test
    public void floatingWindowSwitchesAccount() {
        login("alice");
        Result back = new Result();
        anzhi.setBackToGameLoginListener(back);
        anzhi.setSwitchAccountListener(new Result());
        // The floating button's switch answer must reach the back-to-game-login listener, and a
        // later login must still work.
        pop().performClick();
        assertNotNull(back.bundle);
        assertNotNull(login("bob").bundle.getString("uid"));
    }

    @Test
    public void payIsUnpaidUnlessTheStoreSaysPaid() throws Exception {
        login("alice");
        Result unpaid = pay(6.0f);
        // The dialog shows amount / 100.0, so "6.0元" means the order carried an amount of 600.
        assertEquals("60钻石  6.0元", String.valueOf(shadowOf(dialog()).getMessage()));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("安智支付失败", unpaid.await().msg);
        assertEquals(203, unpaid.code);

        // payStatus is static, so it is set with a null target and reset in finally to keep later
        // tests unpaid.
        Field payStatus = sdkField("payStatus");
        payStatus.set(null, 1);
        try {
            Result paid = pay(6.0f);
            click(AlertDialog.BUTTON_POSITIVE);
            assertNotNull(paid.await().bundle);
        } finally {
            payStatus.set(null, 0);
        }
    }

    @Test
    public void payFailures() {
        Result cancelled = pay(6.0f);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("取消支付", cancelled.await().msg);

        // Zero money is refused by the center before any store dialog, and its msg is passed
        // through.
        assertEquals("订单金额有误", pay(0f).await().msg);

        // A 5-character secret cannot form a 3DES key, so pay fails before the store; the test
        // expects 203 with 调用支付接口.
        anzhi = start("short");
        Result badSecret = pay(6.0f).await();
        assertEquals(203, badSecret.code);
        assertEquals("调用支付接口", badSecret.msg);
    }

    @Test
    public void exitGame() {
        login("alice");
        Result stay = new Result();
        anzhi.logout(activity, stay);
        click(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the exit gives 205, unlike the 203 used for the other failures here.
        assertEquals(205, stay.await().code);
        assertEquals("玩家取消退出游戏", stay.msg);

        Result exit = new Result();
        anzhi.logout(activity, exit);
        click(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(exit.await().bundle);
        assertNull(pop());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submitRoleInfoReachesTheSdk() {
        anzhi.submitRoleInfo(role());
        // The role keys are renamed for the SDK: serverName to gameArea, serverId to gameAreaId,
        // roleLevel to gameLevel, roleName to userRole; roleId is kept.
        assertEquals("subGameInfo {\"gameArea\":\"一区\",\"gameAreaId\":\"s1\",\"gameLevel\":\"10\","
                + "\"roleId\":\"r1\",\"userRole\":\"hero\"}", sdkLog().get(0).msg);
    }

    @Test
    public void lifecycleReachesTheSdk() {
        login("alice");
        anzhi.onPause();
        // Pause hides the floating button and resume shows it again; the other calls are checked
        // only through the SDK log, in call order.
        assertEquals(View.GONE, pop().getVisibility());
        anzhi.onResume();
        assertEquals(View.VISIBLE, pop().getVisibility());
        anzhi.onNewIntent(new Intent());
        anzhi.onStart();
        anzhi.onStop();
        anzhi.onDestroy();
        anzhi.onActivityResult(1, 2, null);
        StringBuilder calls = new StringBuilder();
        for (ShadowLog.LogItem item : sdkLog()) {
            calls.append(item.msg).append(' ');
        }
        assertEquals("onPauseInvoked onResumeInvoked onNewIntentInvoked onStartInvoked onStopInvoked "
                + "onDestoryInvoked onActivityResultInvoked ", calls.toString());
    }
}
