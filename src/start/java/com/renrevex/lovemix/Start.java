package com.renrevex.lovemix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in its host here, Robolectric: MainActivity from the launcher intent, then prints
 * what it shows. Not a test (surefire does not pick it up): `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Runs the test method below under RobolectricTestRunner, which supplies the Android
        // framework the activity needs.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits non-zero on any failure, so the exec step fails too.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The host's part: describe the bundled sound to Robolectric's media player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://com.lovemix/" + R.raw.notification_sound)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs the work the activity posted while starting, so what gets printed is the settled
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Launcher activity: " + launcher.getComponent().getClassName());
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Splash shows: " + (activity.findViewById(R.id.splashscreen).getVisibility() == View.VISIBLE));
    }
}
