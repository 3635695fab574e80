/*
 * Starts the activity with main, notification and view intents, then checks the first URL loaded,
 * the splash view and the scripts sent to the page. Each site page must be followed by the QUERY
 * parameters, and links to other hosts fall back to the search page. Later tests send intents to a
 * running activity, cut and restore the network through connectivity broadcasts, and press keys.
 * The exit hint toast follows the language set by changeLanguage.
 */
package com.renrevex.lovemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppHost {
    /**
     * device_language comes last and its value is never checked, since every match uses
     * startsWith.
     */
    static final String QUERY = "?app_gallery=0&source=app&app_active=1&app_version=1.0.4&device_language=";

    Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * A notification carries its target in a url extra on a main intent, while a link carries it
     * as the intent data.
     */
    Intent notification(String url) {
        return new Intent(Intent.ACTION_MAIN).putExtra("url", url);
    }

    @Test
    public void firstRunStoresADeviceIdAndLaterRunsOpenTheSearch() {
        // Both runs share preferences. The first must store a ten-character app_device_id and load
        // app-installed; the second must keep that id and load the search page.
        start(new Intent(Intent.ACTION_MAIN));
        String deviceId = activity.getPreferences(Context.MODE_PRIVATE).getString("app_device_id", null);
        assertEquals(10, deviceId.length());
        assertTrue(loaded().startsWith("https://www.matchsite.example/app-installed" + QUERY));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());

        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(deviceId, activity.getPreferences(Context.MODE_PRIVATE).getString("app_device_id", null));
        assertTrue(loaded().startsWith("https://www.matchsite.example/users/search" + QUERY));
    }

    @Test
    public void withoutNetworkTheOfflinePageLoads() {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startAgain(new Intent(Intent.ACTION_MAIN));
        assertTrue(loaded().startsWith("file:///android_asset/app_offline.html?"));
    }

    @Test
    public void notificationsAndLinksOpenTheirPageAtStart() {
        startAgain(notification("https://www.matchsite.example/messages/5"));
        assertTrue(loaded().startsWith("https://www.matchsite.example/messages/5" + QUERY));
        // Upgrade redirects are rewritten to members/upgrade with the id, and a link (78) also
        // puts latest before the version where a notification (77) does not.
        startAgain(notification("https://www.matchsite.example/upgrade-redirect/77"));
        assertTrue(loaded().startsWith("https://www.matchsite.example/members/upgrade?1.0.4&upgrade-redirect=77&app_gallery=0"));
        startAgain(link("https://www.matchsite.example/upgrade-redirect/78"));
        assertTrue(loaded().startsWith("https://www.matchsite.example/members/upgrade?latest&1.0.4&upgrade-redirect=78&app_gallery=0"));
        // The lovemix scheme on another host maps to the main site without the app segment, while
        // a foreign host whose path merely contains the site name opens search.
        startAgain(link("lovemix://www.matchsite-uk.example/app/profile/3"));
        assertTrue(loaded().startsWith("https://www.matchsite.example/profile/3" + QUERY));
        startAgain(link("https://elsewhere.example/matchsite.example/1"));
        assertTrue(loaded().startsWith("https://www.matchsite.example/users/search" + QUERY));
    }

    @Test
    public void newIntentsChangeThePage() {
        startAgain(new Intent(Intent.ACTION_MAIN));
        // New intents to a running activity go out as scripts, not loads. The notification goes
        // through ChangeAppUrl with JSON-escaped slashes, upgrade link 9 becomes a payment
        // request, and the foreign link sends nothing.
        controller.newIntent(notification("https://www.matchsite.example/messages/5"));
        controller.newIntent(link("https://www.matchsite.example/upgrade-redirect/9"));
        controller.newIntent(link("https://elsewhere.example/x"));
        idle();
        assertTrue(sent("window.ChangeAppUrl(\"https:\\/\\/www.matchsite.example\\/messages\\/5\")"));
        assertTrue(sent("window.sendPaymentRequestForPackageId(\"9\")"));
        assertFalse(sent("elsewhere"));
    }

    @Test
    public void goingOfflineAndBackReloads() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        // didLoadVue and 4000 ms must hide the splash; the saved NetworkInfo is what later
        // restores the connection.
        post("didLoadVue", new JSONObject("{location:'spa',language:'en',upgradeRedirect:'0',theme:'default'}"));
        later(4000);
        View splash = activity.findViewById(R.id.splashscreen);
        assertEquals(View.GONE, splash.getVisibility());
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Losing the network and broadcasting must load the offline asset, and
        // checkInternetConnection then answers with noInternet.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(loaded().startsWith("file:///android_asset/app_offline.html?"));
        post("checkInternetConnection", null);
        assertTrue(sent("window.noInternet()"));

        // Restoring the network must reload the search page within 100 ms and show the splash
        // again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(100);
        assertTrue(loaded().startsWith("https://www.matchsite.example/users/search" + QUERY));
        assertEquals(View.VISIBLE, splash.getVisibility());
    }

    @Test
    public void keysWalkBackSetTheVolumeOrShowTheHint() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        // With history available, Back is consumed with one goBack, and volume up is consumed
        // without a toast. Menu shows the exit hint, in English until changeLanguage sets ro.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("Long press Back button to exit the app", ShadowToast.getTextOfLatestToast());
        post("changeLanguage", "ro");
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("Tine\u021bi ap\u0103sat pentru a ie\u015fi din aplica\u021bie", ShadowToast.getTextOfLatestToast());
    }
}
