/*
 * Checks each kind of page message end to end against a launched MainActivity. Messages go in
 * through the AppHost bridge, and the results are read back from views, dialogs, started intents,
 * preferences, private fields and the scripts sent to the page. Several tests chain steps, so
 * state left by one step, such as the installer, the language or the payment frame's URL, shapes
 * the next. The payment frame has its own bridge, and its messages are only taken while it shows
 * one of the app's pages.
 */
package com.renrevex.lovemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class BridgeTest extends AppHost {
    View view(int id) {
        return activity.findViewById(id);
    }

    WebView paymentWebview() {
        return activity.findViewById(R.id.paymentWebview);
    }

    /**
     * The splash background is expected to be a ColorDrawable; the theme tests compare its colour.
     */
    int splashColor() {
        return ((ColorDrawable) view(R.id.splashscreen).getBackground()).getColor();
    }

    /**
     * Reads a private MainActivity field by reflection, for state with no public accessor.
     */
    Object field(String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    Button reviewDialog(int button) throws Exception {
        // Posts a review request with every label and returns the chosen button of the dialog it
        // opens, after checking the title came from the request.
        post("appReviewRequest", new JSONObject("{title:'Like us?',like:'yes',dislike:'no',dontShow:'never'}"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Like us?", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        return dialog.findViewById(button);
    }

    @Test
    public void reviewDialogAnswersThePage() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        Button dislike = reviewDialog(R.id.dialog_dislike);
        // The label comes from 'no' but is shown upper-cased.
        assertEquals("NO", dislike.getText().toString());
        dislike.performClick();
        idle();
        // Each button sends its own code: dislike 1, don't-show 0, like 2 further down.
        assertTrue(sent("window.AppEventResponse('app-review-response',1)"));
        // Answering also dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        reviewDialog(R.id.dialog_dont_show).performClick();
        idle();
        assertTrue(sent("window.AppEventResponse('app-review-response',0)"));

        // The like path depends on the installer set at the moment of the click. This installer
        // gets a store intent started for a result.
        installedFrom("com.huawei.appmarket");
        reviewDialog(R.id.dialog_like).performClick();
        idle();
        assertTrue(sent("window.AppEventResponse('app-review-response',2)"));
        assertEquals("com.huawei.appmarket.intent.action.guidecomment", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        installedFrom("com.android.vending");
        reviewDialog(R.id.dialog_like).performClick();
        // With the other installer, liking sets up an in-app review manager instead of starting an
        // intent.
        assertNotNull(field("reviewManager"));
    }

    @Test
    public void updateOpensTheStorePage() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        post("appUpdateRequest", new JSONObject("{url:'https://www.matchsite.example/update'}"));
        // The started intent carries the store details URI for the app's package, not the URL in
        // the request.
        assertEquals(Uri.parse("market://details?id=com.lovemix"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void paymentFrameOpensClosesAndTakesTheResult() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        post("paymentRequest", new JSONObject("{url:'https://pay.example/form',data:'amount=5'}"));
        assertEquals(View.VISIBLE, view(R.id.paymentFrame).getVisibility());
        assertEquals("https://pay.example/form", shadowOf(paymentWebview()).getLastLoadedUrl());
        // A paymentRequest's data string becomes the POST body, which the recording shadow keeps.
        assertEquals("amount=5", ((RecordingWebView) shadowOf(paymentWebview())).postedData);
        // The clock is advanced before closing the frame.
        later(400);
        view(R.id.paymentFrameClose).performClick();
        idle();
        assertEquals(View.GONE, view(R.id.paymentFrame).getVisibility());
        // Closing blanks the frame and tells the page to remove its loader.
        assertEquals("about:blank", shadowOf(paymentWebview()).getLastLoadedUrl());
        assertTrue(sent("window.AppEventResponse('removeUpgradeLoader')"));

        post("urlPaymentRequest", new JSONObject("{url:'https://pay.example/url'}"));
        assertEquals("https://pay.example/url", shadowOf(paymentWebview()).getLastLoadedUrl());
        post("paypalPaymentRequest", new JSONObject("{id:'4',url:'https://paypal.example/4'}"));
        assertEquals("https://paypal.example/4", shadowOf(paymentWebview()).getLastLoadedUrl());
        scripts().clear();
        // The frame's own bridge is bound to the payment WebView, so its messages pass the app-URL
        // check against that frame's current page.
        WebAppInterface frameBridge = (WebAppInterface) shadowOf(paymentWebview()).getJavascriptInterface("Android");
        // The frame still shows the external page, so the result is dropped and the frame stays
        // open.
        frameBridge.postMessage("{type:'paymentResult',data:'https://paypal.example/done'}");
        idle();
        assertEquals(View.VISIBLE, view(R.id.paymentFrame).getVisibility());
        assertFalse(sent("ChangeAppUrl"));
        // Once the frame shows one of the app's pages, its result is accepted.
        paymentWebview().loadUrl("https://www.matchsite.example/paid");
        frameBridge.postMessage("{type:'paymentResult',data:\"https://www.matchsite.example/paid?for=Ann's\"}");
        idle();
        assertEquals(View.GONE, view(R.id.paymentFrame).getVisibility());
        // The URL reaches the page as a JSON string, with slashes escaped and the apostrophe left
        // as it is. This path does not send removeUpgradeLoader.
        assertTrue(sent("window.ChangeAppUrl(\"https:\\/\\/www.matchsite.example\\/paid?for=Ann's\")"));
        assertFalse(sent("removeUpgradeLoader"));
    }

    @Test
    public void darkModeIsSavedAndKeptForTheNextStart() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        assertEquals(0xFF5442A0, splashColor());
        post("activateDarkMode", null);
        assertEquals("dark", activity.getPreferences(Context.MODE_PRIVATE).getString("app_theme", null));
        assertEquals(0xFF18191A, splashColor());
        // start instead of startAgain relaunches without rewriting preferences, so the saved theme
        // must carry over.
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(0xFF18191A, splashColor());
        post("deactivateDarkMode", null);
        assertEquals("default", activity.getPreferences(Context.MODE_PRIVATE).getString("app_theme", null));
        assertEquals(0xFF5442A0, splashColor());
    }

    @Test
    public void notificationSoundPlaysOnlyWhileActive() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        // The activity's own player, checked directly after each message.
        MediaPlayer player = (MediaPlayer) field("mp");
        // While paused the sound request is ignored; after resume the same request plays.
        controller.pause();
        post("playNotificationSound", null);
        assertFalse(player.isPlaying());
        controller.resume();
        post("playNotificationSound", null);
        assertTrue(player.isPlaying());
    }

    @Test
    public void pageLoadedSetsTheAppUp() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        // A 'login' location sets the login status-bar colour and skips the billing check.
        post("didLoadVue", new JSONObject("{location:'login',language:'en',upgradeRedirect:'0',theme:'default'}"));
        assertEquals(ContextCompat.getColor(activity, R.color.purple_login), activity.getWindow().getStatusBarColor());
        assertFalse(sent("toggleGooglePlayBillingSupported"));

        // An 'spa' location runs the billing check and loads the upgrade-redirect page for id 12
        // in the frame. It also applies the dark theme and stores the language.
        post("didLoadVue", new JSONObject("{location:'spa',language:'ro',upgradeRedirect:'12',theme:'dark'}"));
        assertEquals(ContextCompat.getColor(activity, R.color.purple), activity.getWindow().getStatusBarColor());
        assertTrue(sent("window.toggleGooglePlayBillingSupported(false)"));
        assertEquals("https://www.matchsite.example/upgrade-redirect/12", shadowOf(paymentWebview()).getLastLoadedUrl());
        assertEquals(0xFF18191A, splashColor());
        assertEquals("ro", activity.language);
        assertEquals(View.VISIBLE, view(R.id.splashscreen).getVisibility());
        // The splash stays visible until the clock is advanced 3400 ms.
        later(3400);
        assertEquals(View.GONE, view(R.id.splashscreen).getVisibility());
    }

    void cameraApp() {
        // Registers an activity for the image-capture intent, so the app finds a camera to launch.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void photoValidationSendsTheResizedPhoto() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        cameraApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The data string "7" is the request id used in the response event name.
        post("validationRequest", "7");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The stored path is a "file:" URI string. The prefix is stripped and a 40×30 PNG is
        // written where the camera would have saved.
        try (OutputStream out = new FileOutputStream(((String) field("mCameraPhotoPath")).substring("file:".length()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        // Only the start of the photo payload is compared.
        assertTrue(sent("window.AppEventResponse('validation-response-7', {photo:'iVBORw0KGgo"));
    }

    @Test
    public void refusedCameraAnswersNotAllowed() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        post("validationRequest", "8");
        // Answers the permission request as denied; the request code must match the one
        // MainActivity uses.
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(sent("window.AppEventResponse('validation-response-8', {error:'not_allowed'})"));
        cameraApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        post("validationRequest", "10");
        // A cancelled camera result answers unknown rather than not_allowed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(sent("window.AppEventResponse('validation-response-10', {error:'unknown'})"));
    }

    @Test
    public void noCameraAppAnswersUnknown() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Permission is granted but no camera is registered, so the request is answered at once
        // with unknown.
        post("validationRequest", "ID");
        assertTrue(sent("window.AppEventResponse('validation-response-ID', {error:'unknown'})"));
    }

    @Test
    public void instagramSignInGoesThroughTheFrame() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        post("instagramAuthRequest", new JSONObject("{id:'3',url:'https://instagram.example/auth'}"));
        assertEquals(View.VISIBLE, view(R.id.paymentFrame).getVisibility());
        assertEquals("https://instagram.example/auth", shadowOf(paymentWebview()).getLastLoadedUrl());
        // The response object is passed through as JSON text. It closes the frame and answers
        // under the id from the request, 3.
        post("instagramAuthResponse", new JSONObject("{code:'abc'}"));
        assertEquals(View.GONE, view(R.id.paymentFrame).getVisibility());
        assertTrue(sent("window.AppEventResponse('instagram-auth-response-3',{\"code\":\"abc\"})"));
    }

    @Test
    public void fileInputGetsThePickedFileOrNothing() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        cameraApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri[][] picked = new Uri[2][];
        ValueCallback<Uri[]> first = uris -> picked[0] = uris;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, first, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Add from", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Exactly one extra intent, the camera, is offered beside the picker, with a content URI
        // as its output target.
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // The picked URI from the result data is handed to the file input's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/5")));
        assertEquals(Uri.parse("content://media/images/5"), picked[0][0]);

        // The chooser title follows the language set by changeLanguage.
        post("changeLanguage", "ro");
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> picked[1] = new Uri[1], null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Adaug\u0103 din", chooser.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled pick must still call back, so the page's file input is released. This
        // callback stores a one-slot array that stays null.
        assertNull(picked[1][0]);
    }

    @Test
    public void messageThatIsNotJsonChangesNothing() throws Exception {
        startAgain(new Intent(Intent.ACTION_MAIN));
        int before = scripts().size();
        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).postMessage("not json");
        // A request whose data has no 'data' field leaves the frame hidden and sends nothing to
        // the page.
        post("paymentRequest", new JSONObject("{url:'https://pay.example/form'}"));
        idle();
        assertEquals(before, scripts().size());
        assertEquals(View.GONE, view(R.id.paymentFrame).getVisibility());
    }
}
