/*
 * Runs a channel end to end as a game would, printing each result. It points MRequestManager at an
 * in-process CenterStub and builds an Anzhi channel with app id 1001. It then logs in as player1,
 * submits role info, pays 6.0 and exits, clicking through each dialog with AnzhiTest's helpers.
 * Each Result.await spins the main looper until its callback has arrived.
 */
package com.belvazo.msdk.api.sdk;

import static com.belvazo.msdk.api.sdk.AnzhiTest.click;
import static com.belvazo.msdk.api.sdk.AnzhiTest.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.sdk.AnzhiTest.Result;
import com.belvazo.msdk.stub.CenterStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's part, under Robolectric: mvn -B test -Dtest=AnzhiExample */
@RunWith(RobolectricTestRunner.class)
public class AnzhiExample {
    @Test
    public void run() throws Exception {
        CenterStub center = new CenterStub();
        // Set before any login or pay, because MRequestManager reads the static baseUrl when each
        // request runs.
        MRequestManager.baseUrl = center.url();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        InitBean init = new InitBean();
        init.setAppid("1001");
        init.setAppkey(AnzhiTest.SECRET);
        Result ready = new Result();
        Anzhi anzhi = new Anzhi(activity, init, ready);
        System.out.println("init: " + ready.await());

        Result user = new Result();
        anzhi.login(activity, user);
        System.out.println("login dialog: " + shadowOf(dialog()).getTitle() + ", account player1");
        AnzhiTest.typeAccount("player1");
        System.out.println("login: " + user.await());

        anzhi.submitRoleInfo(AnzhiTest.role());
        System.out.println("role info: " + ShadowLog.getLogsForTag("AnzhiSDK").get(0).msg);

        Result payment = new Result();
        anzhi.pay(activity, "G1", "60钻石", "钻石", "s1", "一区", "ext", "r1", "hero", 10, 6.0f, 10, payment);
        System.out.println("pay dialog: " + shadowOf(dialog()).getMessage());
        // Confirms the store dialog; the pay line then prints an onFailture, since the SDK here
        // answers unpaid.
        click(AlertDialog.BUTTON_POSITIVE);
        System.out.println("pay: " + payment.await());

        Result exit = new Result();
        anzhi.logout(activity, exit);
        click(AlertDialog.BUTTON_POSITIVE);
        System.out.println("exit: " + exit.await() + ", activity finishing: " + activity.isFinishing());
        center.stop();
    }
}
