/*
 * Sends bridge messages through AppHost's post helper for notification consent and Facebook
 * sign-in, then uses sent to check which window calls come back. The push tests switch the
 * installer with installedFrom and expect the token from Firebase or from the HMS instance
 * service. Only the HMS case passes 'huawei' as the second argument, and with no installer set
 * nothing is registered. The sign-in test replays LoginManager results through Robolectric's
 * shadow activity, so each result must follow the request that post started.
 */
package com.renrevex.lovemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.huawei.hms.aaid.HmsInstanceId;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class SignInAndPushTest extends AppHost {
    /**
     * Polls in 50 ms steps and runs idle after each sleep so posted work can finish, then returns
     * the last sent check. With 2000 that is at most 40 waits and with 300 at most 6, so a false
     * answer always costs the full wait.
     */
    boolean sentWithin(String script, int millis) throws InterruptedException {
        for (int waited = 0; !sent(script) && waited < millis; waited += 50) {
            Thread.sleep(50);
            idle();
        }
        return sent(script);
    }

    @Test
    public void pushTokenComesFromTheInstallersService() throws Exception {
        installedFrom("com.android.vending");
        startAgain(new Intent(Intent.ACTION_MAIN));
        post("agreedToNotifications", null);
        String firebase = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertTrue(sentWithin("window.registerForAppNotifications('" + firebase + "', '')", 2000));

        // No startAgain here: the installer change is expected to count for the next request in
        // the same activity.
        installedFrom("com.huawei.appmarket");
        post("agreedToNotifications", null);
        String huawei = HmsInstanceId.getInstance(context).getToken("", "HCM");
        assertTrue(sentWithin("window.registerForAppNotifications('" + huawei + "', 'huawei')", 2000));

        // A token handed to the HMS messaging service must reach the page after idle, with no new
        // consent message.
        new LovemixHuaweiMessagingService().onNewToken("fresh");
        idle();
        assertTrue(sent("window.registerForAppNotifications('fresh', 'huawei')"));
    }

    @Test
    public void noStoreNoPushToken() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        post("agreedToNotifications", null);
        // The test passes when nothing arrives, so only 300 ms are spent; any script containing
        // the function name fails it.
        assertFalse(sentWithin("registerForAppNotifications", 300));
    }

    /**
     * Requests a login under id, checks that the started activity is a LoginManager login, then
     * feeds back resultCode and result and idles.
     */
    void signIn(String id, int resultCode, Intent result) throws Exception {
        post("facebookLoginRequest", id);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, request.getAction());
        shadowOf(activity).receiveResult(request, resultCode, result);
        idle();
    }

    @Test
    public void facebookSignInStatusAndGraph() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        post("facebookLoginStatus", new JSONObject("{id:'s1'}"));
        assertTrue(sent("window.FacebookLoginStatusEvent({id:'s1',data:{status:'not_connected'}})"));
        post("facebookGraphRequest", new JSONObject("{id:'g0',fields:'id'}"));
        assertTrue(sent("window.FacebookGraphRequestEvent({id:'g0',data:{result:null}})"));
        signIn("c", Activity.RESULT_CANCELED, null);
        assertTrue(sent("window.FacebookLoginEvent({id:'c',data:false})"));
        // A token whose denied list holds email must be reported as a permissions error rather
        // than a login.
        Intent denied = new Intent().putExtra(LoginManager.EXTRA_TOKEN, "t0").putExtra(LoginManager.EXTRA_USER_ID, "41")
                .putStringArrayListExtra(LoginManager.EXTRA_DENIED_PERMISSIONS, new ArrayList<>(Arrays.asList("email")));
        signIn("d", Activity.RESULT_OK, denied);
        assertTrue(sent("window.FacebookLoginEvent({id:'d',data:{error:'permissions'}})"));

        signIn("9", Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fbtok").putExtra(LoginManager.EXTRA_USER_ID, "42"));
        assertTrue(sent("window.FacebookLoginEvent({id:'9',data:{accessToken:'fbtok',userID:'42'}})"));
        // After the login with user 42, the status and graph requests must use the stored token
        // and id.
        post("facebookLoginStatus", new JSONObject("{id:'s2'}"));
        assertTrue(sent("window.FacebookLoginStatusEvent({id:'s2',data:{status:'connected',authResponse:{accessToken:'fbtok',userID:'42'}}})"));
        post("facebookGraphRequest", new JSONObject("{id:'g1',fields:'id'}"));
        assertTrue(sent("window.FacebookGraphRequestEvent({id:'g1',data:{result:{\"id\":\"42\"}}})"));
    }
}
