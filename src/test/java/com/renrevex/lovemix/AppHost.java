/*
 * Gives the Robolectric tests a shared harness that launches MainActivity and talks to it the way
 * the page would. A shadow replacing every WebView records each evaluated script and turns POST
 * loads into plain loads, keeping the body. resetHost clears static state that would otherwise
 * leak between tests in one JVM. post sends a message through the registered "Android" bridge and
 * then drains the main looper, so assertions see the finished effect. sent and loaded read back
 * what the app told the page and where the WebView went.
 */
package com.renrevex.lovemix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts MainActivity as the host does and speaks to it as the page does: through the bridge
 * object registered as "Android", reading back every script the app evaluates in the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public abstract class AppHost {
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        String postedData;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, in call order, so tests can search scripts the app sends
            // for the rest of the test.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Turned into loadUrl so getLastLoadedUrl reports POSTed pages too. The body is kept
            // as text in the platform default charset.
            loadUrl(url);
            postedData = new String(postData);
        }
    }

    Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Before
    public void resetHost() throws Exception {
        // Nulls EventBus's private static instance, so a fresh bus is built and no earlier test's
        // registrations carry over.
        Field bus = EventBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
        // FileProvider keeps the folders it first saw, and each test has its own
        Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
        fileProviderPaths.setAccessible(true);
        ((Map<?, ?>) fileProviderPaths.get(null)).clear();
        // The billing client and the login token are static too, so they are reset before each
        // launch.
        BillingClient.reset();
        AccessToken.setCurrentAccessToken(null);
        // Describes the bundled sound to the shadow media player so the activity's player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://com.lovemix/" + R.raw.notification_sound)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    MainActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume; idle() then runs the tasks
        // those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        idle();
        return activity;
    }

    /** A later run: the device id is stored already. */
    MainActivity startAgain(Intent intent) {
        // commit() writes synchronously, so the stored device id is in place before onCreate reads
        // it.
        context.getSharedPreferences("com.renrevex.lovemix.MainActivity", Context.MODE_PRIVATE).edit().putString("app_device_id", "0123456789").commit();
        return start(intent);
    }

    void installedFrom(String installer) {
        context.getPackageManager().setInstallerPackageName("com.lovemix", installer);
    }

    /**
     * A null data makes JSONObject.put remove the key, so the message carries only "type". Message
     * types that read no data still work this way.
     */
    void post(String type, Object data) throws JSONException {
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // The posted task only runs during idle(), so the assertions that follow see its effects.
        bridge.postMessage(new JSONObject().put("type", type).put("data", data).toString());
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void later(int millis) {
        // Advances the looper clock, running delayed posts that are due within the given
        // milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /**
     * Substring match against each recorded script, so a test can check the prefix of a long call.
     */
    boolean sent(String script) {
        for (String sentScript : scripts()) {
            if (sentScript.contains(script)) {
                return true;
            }
        }
        return false;
    }

    String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
