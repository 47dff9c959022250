/*
 * Robolectric tests that drive the applet host end to end: the applet centre, search, favourites
 * and recently used lists, the apps drawer, and the JS APIs an opened applet's page can call.
 * Servers are started once for the whole class, and the store is loaded with an SDK key, a
 * framework pack and one "weather" applet. Each test signs in, then opens screens or the applet
 * through openApplet, and calls APIs through call(). call() invokes the API on the home activity
 * and polls the web view's last evaluated script for the callback id. The store's applet list is
 * static and shared across tests, so the ledger entry and the runtimeDomain added to weather stay
 * for any test that runs later.
 */
package com.syvonix.finoapplet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import com.syvonix.finoapplet.service.impl.AppletHandler;
import com.syvonix.lib.applet.client.FinAppClient;
import android.provider.MediaStore;
import android.os.Environment;
import org.robolectric.shadows.ShadowEnvironment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import com.alibaba.android.arouter.launcher.ARouter;
import com.syvonix.finoapplet.finoappletapi.AppletService;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity;
import com.syvonix.finochat.model.forward.ForwardContent;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import java.util.List;
import com.syvonix.finochat.services.ServiceFactory;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import stubserver.MatrixApi;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.syvonix.finoapplet.R;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.AppletStoreApi;

/** The applet centre lists the store's applets; tapping one starts the applet runtime, whose page calls JS APIs. */
@RunWith(RobolectricTestRunner.class)
public class AppletJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // The same key and secret pair is registered in the store's sdkKeys below, so the two must
        // change together.
        System.setProperty("finochat.applet.key", "applet-key");
        System.setProperty("finochat.applet.secret", "applet-secret");
        SignedInApp.startServers();
        // The store service object stays the same for the whole class, so every field filled in
        // here holds for every test.
        AppletStoreApi store = SignedInApp.server.service(AppletStoreApi.class);
        store.sdkKeys.put("applet-key", "applet-secret");
        // The framework pack is an in-memory zip with a single entry, service.js.
        byte[] framework = zip("service.js", "window.finFramework = true;");
        // The file name is the MD5 digest read as an unsigned BigInteger (signum 1, so a leading
        // byte of 0x80 or above does not make it negative), formatted as lowercase hex padded with
        // zeros to 32 digits, plus ".zip". For example, a digest whose first byte is 0x0a starts
        // the name with "0a", so the name keeps all 32 characters.
        String frameworkName = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(framework))) + ".zip";
        store.files.put(frameworkName, framework);
        store.basicPack = new JsonObject();
        store.basicPack.addProperty("version", "1.0.0");
        // This download URL is a path relative to the server, while the applet's downUrl below is
        // absolute and built on baseUrl().
        store.basicPack.addProperty("downUrl", "/api/v1/mop/runtime/files/" + frameworkName);
        store.basicPack.addProperty("sequence", 1);
        // The applet package is a zip with a single index.html.
        store.files.put("weather.zip", zip("index.html", "<html><body>weather</body></html>"));
        JsonObject applet = new JsonObject();
        applet.addProperty("appId", "weather");
        applet.addProperty("name", "Weather");
        applet.addProperty("appType", "Applet");
        applet.addProperty("logo", "/api/v1/mop/runtime/files/weather.png");
        applet.addProperty("version", "1.0");
        applet.addProperty("sequence", 1);
        // Because applets.get(0) is read later by appletWithDomains, this entry must stay the
        // first one added to the list.
        applet.addProperty("downUrl", SignedInApp.server.baseUrl() + "/api/v1/mop/runtime/files/weather.zip");
        store.applets.add(applet);
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void appletCentreListsAndStartsAnApplet() throws Exception {
        // Every test signs in again, because it cannot rely on an earlier test's session.
        SignedInApp.signIn("@alice:localhost");
        AppletsActivity centre = Robolectric.buildActivity(AppletsActivity.class).setup().get();
        RecyclerView all = centre.findViewById(R.id.rvAllApplets);
        // The list is filled from the store asynchronously, so the test waits until at least one
        // row has been laid out before reading row 0.
        SignedInApp.await(() -> all.getChildCount() > 0);
        TextView name = all.getChildAt(0).findViewById(R.id.tv_name);
        assertEquals("Weather", name.getText().toString());

        // The click only records the started intent on the application shadow. Robolectric does
        // not create that activity, so the test builds it from the intent's class name.
        all.getChildAt(0).performClick();
        Intent splashIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity splash = Robolectric.buildActivity(Class.forName(splashIntent.getComponent().getClassName()).asSubclass(Activity.class), splashIntent).setup().get();
        AtomicReference<Intent> homeIntent = new AtomicReference<>();
        // getNextStartedActivity consumes the intent it returns, so the first non-null value has
        // to be kept. An AtomicReference holds it because a lambda cannot assign a local variable.
        SignedInApp.await(() -> {
            homeIntent.set(shadowOf(splash).getNextStartedActivity());
            return homeIntent.get() != null;
        });
        assertEquals(FinAppHomeActivity.class.getName(), homeIntent.get().getComponent().getClassName());

        // the page calls getClipboardData through its bridge object and gets its answer
        FinAppHomeActivity home = Robolectric.buildActivity(FinAppHomeActivity.class, homeIntent.get()).setup().get();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is set before the call so that the answer can be checked for "umbrella".
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "umbrella"));
        ShadowWebView page = shadowOf(home.getDefaultImageProvider().getWebView());
        // The bridge is looked up by its registered interface name on the web view shadow. Its
        // invoke method takes the API name, the JSON params and the callback id, and it is reached
        // by reflection and made accessible.
        Object bridge = page.getJavascriptInterface("FinAppJSBridge");
        Method invoke = bridge.getClass().getDeclaredMethod("invoke", String.class, String.class, String.class);
        invoke.setAccessible(true);
        invoke.invoke(bridge, "getClipboardData", "{}", "3");
        // String.valueOf turns a null script (none run yet) into "null" instead of throwing.
        // Matching the callback id in quotes avoids matching a bare 3 somewhere else in the
        // script.
        SignedInApp.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\"3\""));
        String answer = page.getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("getClipboardData:ok") && answer.contains("umbrella"));
    }

    @Test
    public void searchListsTheStoreAppletsThatMatch() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        AppletsSearchActivity search = Robolectric.buildActivity(AppletsSearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.edt_search);
        box.setText("weat");
        // Setting the text alone does not search; the editor action sends IME_ACTION_SEARCH, as
        // the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView all = search.findViewById(R.id.rv_all_applets_final_search_result);
        SignedInApp.await(() -> all.getChildCount() > 0);
        assertEquals("Weather", ((TextView) all.getChildAt(0).findViewById(R.id.search_result_applet_name)).getText().toString());
        // the query is kept in the history
        RecyclerView history = search.findViewById(R.id.rv_history);
        // The history holds exactly one entry, the "weat" query just submitted.
        assertEquals(1, history.getAdapter().getItemCount());
    }

    @Test
    public void myAppletsListsFavouritesAndCancelsOne() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        // ARouter resolves the service by its interface type.
        AppletService applets = ARouter.getInstance().navigation(AppletService.class);
        // blockingAwait makes the favourite exist before the activity loads its list.
        applets.addToMyApplets("weather").blockingAwait();
        MyAppletsActivity mine = Robolectric.buildActivity(MyAppletsActivity.class).setup().get();
        RecyclerView list = mine.findViewById(R.id.rvApplets);
        SignedInApp.await(() -> list.getChildCount() > 0);
        assertEquals("Weather", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());

        // The long click shows the row's popup menu, and clickPopupItem then picks the item by its
        // menu id.
        list.getChildAt(0).performLongClick();
        clickPopupItem(R.id.menu_cancel_favourite);
        // The empty view only becomes visible once the list has no items left.
        SignedInApp.await(() -> mine.findViewById(R.id.rlEmpty).getVisibility() == View.VISIBLE);
        assertTrue(applets.getMyApplets().blockingGet().isEmpty());
    }

    @Test
    public void usedAppletsListsStartedAppletsAndRemovesOne() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        // Opening the applet is what puts it into the used list, which is read right after.
        openApplet("weather");
        UsedAppletsActivity used = Robolectric.buildActivity(UsedAppletsActivity.class).setup().get();
        RecyclerView list = used.findViewById(R.id.rvApplets);
        SignedInApp.await(() -> list.getChildCount() > 0);
        assertEquals("Weather", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());

        list.getChildAt(0).performLongClick();
        clickPopupItem(R.id.menu_delete);
        SignedInApp.await(() -> used.findViewById(R.id.rlEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void appletSendsAMessageIntoARoom() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        MatrixApi matrix = SignedInApp.server.service(MatrixApi.class);
        // The room is created on the Matrix server for Alice, with no invitees.
        String roomId = matrix.createRoom("@alice:localhost", "Trips", null, false, false, Collections.<String>emptyList());
        // The test waits until the signed-in session's data handler knows the room before the
        // applet sends into it.
        SignedInApp.await(() -> ServiceFactory.getInstance().getSessionManager().getCurrentSession().getDataHandler().getRoom(roomId, false) != null);
        FinAppHomeActivity home = openApplet("weather");
        // The event content is itself a JSON string. JSONObject.put escapes it as a string value
        // inside the params.
        String content = "{\"msgtype\":\"m.text\",\"body\":\"rain tomorrow\"}";
        String answer = call(home, "sendMessage", new JSONObject().put("roomId", roomId).put("content", content).toString(), "5");
        assertTrue(answer, answer.contains("sendMessage:ok"));
        SignedInApp.await(() -> matrix.events(roomId).toString().contains("rain tomorrow"));

        // Params with no roomId or content must make the API answer with fail.
        answer = call(home, "sendMessage", "{}", "6");
        assertTrue(answer, answer.contains("sendMessage:fail"));
    }

    @Test
    public void chooseImageCopiesTheAlbumPickIntoTheAppletsTempFiles() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet("weather");
        // Both storage permissions are granted up front, so the picker path does not stop at a
        // permission request.
        shadowOf(home).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // invokeApi is used instead of call() because the answer only arrives after the picker
        // returns its result.
        home.invokeApi("chooseImage", "{\"count\":1,\"sourceType\":[\"album\"]}", "9");
        // Idling the main looper runs the posted work that starts the picker.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        // The asserted request code must match the one the activity checks when the result comes
        // back.
        assertEquals(11, picker.requestCode);
        // the page calls another API while the album is open
        call(home, "getMenuButtonBoundingClientRect", "{}", "10");

        // The five bytes written here are why the answer must report "size":5.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(new byte[]{1, 2, 3, 4, 5});
        out.close();
        // receiveResult delivers the result to the started-for-result intent that matches
        // picker.intent.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowWebView page = shadowOf(home.getDefaultImageProvider().getWebView());
        SignedInApp.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\"9\""));
        String answer = page.getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("chooseImage:ok") && answer.contains("tmp_") && answer.contains("\"size\":5"));
    }

    @Test
    public void getLocationAnswersTheDevicesFix() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet("weather");
        shadowOf(home).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given a last known fix, so either path for reading the
        // location has data.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        home.invokeApi("getLocation", "{}", "11");
        ShadowWebView page = shadowOf(home.getDefaultImageProvider().getWebView());
        // simulateLocation is repeated on every poll, so a listener registered at any time after
        // the call still receives the fix.
        SignedInApp.await(() -> {
            shadowOf(locations).simulateLocation(fix);
            return String.valueOf(page.getLastEvaluatedJavascript()).contains("\"11\"");
        });
        String answer = page.getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("getLocation:ok") && answer.contains("\"latitude\""));
    }

    @Test
    public void shareAppMessageForwardsAnAppletCardIntoAChat() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        // the host's handler over this test's application, as the app's start sets it (ARouter's providers keep
        // the first test's application in this JVM)
        FinAppClient.INSTANCE.getAppletApiManager().setAppletHandler(new AppletHandler(RuntimeEnvironment.getApplication()));
        FinAppHomeActivity home = openApplet("weather");
        String answer = call(home, "shareAppMessage",
                "{\"title\":\"Rain in Paris\",\"path\":\"pages/city\",\"imageUrl\":\"http://img.example/rain.png\"}", "12");
        assertTrue(answer, answer.contains("shareAppMessage:ok"));
        // The forward screen is started through the application, so its intent is read from the
        // application shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), next.getComponent().getClassName());
        // The card is carried as a ForwardContent parcelable under FORWARD_KEY_BASE_MODEL.
        ForwardContent card = next.getParcelableExtra("FORWARD_KEY_BASE_MODEL");
        // The card content must carry the type tag, the title, the path with a leading slash added
        // ("pages/city" becomes "/pages/city") and the applet id.
        assertTrue(card.getContent(), card.getContent().contains("fc.applet") && card.getContent().contains("Rain in Paris")
                && card.getContent().contains("/pages/city") && card.getContent().contains("weather"));
    }

    @Test
    public void previewVideoOpensTheMediaViewer() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet("weather");
        home.invokeApi("previewVideo", "{\"url\":\"http://video.example/storm.mp4\"}", "13");
        // Idling lets the posted start of the media viewer run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), next.getComponent().getClassName());
        // MEDIA_LIST is a serializable list, and its first MediaViewerData holds the URL passed
        // in.
        List<?> media = (List<?>) next.getSerializableExtra("MEDIA_LIST");
        assertEquals("http://video.example/storm.mp4", ((MediaViewerData) media.get(0)).getUrl());

        // A finfile path that climbs with ".." must be refused with fail.
        String answer = call(home, "previewVideo", "{\"url\":\"finfile://../../secret.mp4\"}", "14");
        assertTrue(answer, answer.contains("previewVideo:fail"));
    }

    @Test
    public void chooseImageFromTheCameraGivesTheCameraAFileProviderUri() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet("weather");
        shadowOf(home).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a device's shared storage holds its DCIM folder (Robolectric keeps the two apart)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        home.invokeApi("chooseImage", "{\"count\":1,\"sourceType\":[\"camera\"]}", "15");
        shadowOf(Looper.getMainLooper()).idle();
        // The camera intent is read from the activity shadow because it was started for a result.
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app is given a uri of the app's file provider to write its photo to
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The authority is the package name plus ".fileprovider".
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".fileprovider", output.getAuthority());
    }

    @Test
    public void chooseVideoFromTheAlbumAnswersTheVideosTempFileAndDetails() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet("weather");
        shadowOf(home).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home.invokeApi("chooseVideo", "{\"sourceType\":[\"album\"]}", "16");
        shadowOf(Looper.getMainLooper()).idle();
        // chooseVideo first shows a dialog sheet. Its GridView is found by type, and the first
        // item is clicked.
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.GridView items = findView(sheet.getWindow().getDecorView(), android.widget.GridView.class);
        items.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        while (picker != null && picker.requestCode != 1) picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storm.mp4");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(new byte[]{1, 2, 3, 4, 5, 6, 7});
        out.close();
        // The metadata retriever shadow is keyed by the file's absolute path. It gives a duration
        // of "4000" and a 320 by 240 frame at time -1, which the answer must report as duration
        // 4000 and width 320. The seven bytes written give size 7.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(picked.getAbsolutePath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(picked.getAbsolutePath(), -1L,
                android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888));
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowWebView page = shadowOf(home.getDefaultImageProvider().getWebView());
        SignedInApp.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\"16\""));
        String answer = page.getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("chooseVideo:ok") && answer.contains("tmp_") && answer.contains("\"duration\":4000")
                && answer.contains("\"size\":7") && answer.contains("\"width\":320"));

        // the chosen video's temp file plays in the media viewer
        String tempFile = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1)).getString("tempFilePath");
        // Passing the temp path back checks that a finfile path to the applet's own temp file is
        // accepted by previewVideo.
        home.invokeApi("previewVideo", "{\"url\":\"" + tempFile + "\"}", "21");
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        while (viewer != null && !MediaViewerActivity.class.getName().equals(viewer.getComponent().getClassName())) viewer = shadowOf(home).getNextStartedActivity();
        String played = ((MediaViewerData) ((List<?>) viewer.getSerializableExtra("MEDIA_LIST")).get(0)).getUrl();
        assertTrue(played, new File(played).exists() && played.endsWith(tempFile.substring("finfile://".length())));
    }

    @Test
    public void makePhoneCallOpensTheDialerWithTheNumber() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet("weather");
        String answer = call(home, "makePhoneCall", "{\"phoneNumber\":\"10086\"}", "17");
        assertTrue(answer, answer.contains("makePhoneCall:ok"));
        // The dialer is started through the application, and its data must be the tel: URI of the
        // number passed.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // Params with no phoneNumber must make the API answer with fail.
        answer = call(home, "makePhoneCall", "{}", "18");
        assertTrue(answer, answer.contains("makePhoneCall:fail"));
    }

    @Test
    public void base64ToTempFilePathWritesTheImageIntoTheAppletsFiles() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet("weather");
        // A real 40 by 30 PNG is encoded with NO_WRAP, so the Base64 text has no line breaks
        // inside the JSON string.
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String data = android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP);
        String answer = call(home, "base64ToTempFilePath", "{\"base64Data\":\"" + data + "\"}", "19");
        String tempFile = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1)).getString("tempFilePath");
        assertTrue(answer, answer.contains("base64ToTempFilePath:ok") && tempFile.startsWith("finfile://tmp_"));
        String name = tempFile.substring("finfile://".length());
        // The whole app data directory (the parent of the files directory) is searched, because
        // the test does not fix where the temp file is written.
        assertTrue(name, findFile(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), name) != null);
    }

    @Test
    public void getMenuButtonBoundingClientRectAnswersTheMenuButtonsRect() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet("weather");
        String answer = call(home, "getMenuButtonBoundingClientRect", "{}", "20");
        assertTrue(answer, answer.contains("getMenuButtonBoundingClientRect:ok") && answer.contains("\"width\"")
                && answer.contains("\"right\"") && answer.contains("\"bottom\""));
    }

    @Test
    public void aboutPageShowsTheRunningAppletsNameAndVersion() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        openApplet("weather");
        // The about page is built with no intent. The test then collects the text of every
        // TextView and looks for the store entry's name "Weather" and version "1.0".
        android.app.Activity about = Robolectric.buildActivity(com.syvonix.lib.applet.modules.about.AboutAppletActivity.class).setup().get();
        List<String> texts = new java.util.ArrayList<>();
        collectTexts(about.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Weather") && texts.contains("1.0"));
    }

    /**
     * A depth-first walk that appends each TextView's text in pre-order. Since a TextView is not a
     * ViewGroup, the walk stops at it.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void getImageInfoAnswersATempImagesSize() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet("weather");
        File image = new File(com.syvonix.lib.applet.utils.StorageUtil.getAppletTempPath(home, "weather"), "tmp_sky.png");
        FileOutputStream out = new FileOutputStream(image);
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        String answer = call(home, "getImageInfo", "{\"src\":\"finfile://tmp_sky.png\"}", "22");
        assertTrue(answer, answer.contains("getImageInfo:ok") && answer.contains("\"width\":40") && answer.contains("\"height\":30"));

        // The path starts with the tmp_ prefix but climbs out with "..", and it must still fail.
        answer = call(home, "getImageInfo", "{\"src\":\"finfile://tmp_/../../../secret.png\"}", "23");
        assertTrue(answer, answer.contains("getImageInfo:fail"));
    }

    @Test
    public void getFinstoreConfigAnswersTheStoresConfigOfTheApplet() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        JsonObject ledger = new JsonObject();
        ledger.addProperty("appId", "ledger");
        ledger.addProperty("name", "Ledger");
        ledger.addProperty("appType", "Applet");
        ledger.addProperty("logo", "/api/v1/mop/runtime/files/ledger.png");
        ledger.addProperty("version", "2.0");
        ledger.addProperty("sequence", 1);
        // finStoreConfig is stored as a JSON string, and the answer must contain its "theme" pair.
        ledger.addProperty("finStoreConfig", "{\"theme\":\"dark\"}");
        // The ledger entry reuses the weather package as its download.
        ledger.addProperty("downUrl", SignedInApp.server.baseUrl() + "/api/v1/mop/runtime/files/weather.zip");
        // The ledger entry is appended to the shared list, so index 0 stays weather and the entry
        // stays for later tests.
        SignedInApp.server.service(AppletStoreApi.class).applets.add(ledger);
        FinAppHomeActivity home = openApplet("ledger");
        String answer = call(home, "getFinstoreConfig", "{}", "24");
        assertTrue(answer, answer.contains("getFinstoreConfig:ok") && answer.contains("\"theme\":\"dark\""));

        // an applet the store gives no config fails
        answer = call(openApplet("weather"), "getFinstoreConfig", "{}", "25");
        assertTrue(answer, answer.contains("getFinstoreConfig:fail"));
    }

    /**
     * A depth-first search that returns the first file or directory with that exact name, in
     * listFiles order. It returns null when dir cannot be listed (listFiles gives null) or nothing
     * matches.
     */
    private static File findFile(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File file : files) {
            if (file.getName().equals(name)) return file;
            File found = file.isDirectory() ? findFile(file, name) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the first view of the given type in pre-order, the root included, or null.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the applet as the app does (its splash, then its page) and returns the page's activity. */
    private static FinAppHomeActivity openApplet(String appId) throws Exception {
        // The applet is started from the application context, so the splash intent is read from
        // the application shadow.
        FinoChatClient.getInstance().getAppletManager().startApp(RuntimeEnvironment.getApplication(), appId);
        Intent splashIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity splash = Robolectric.buildActivity(Class.forName(splashIntent.getComponent().getClassName()).asSubclass(Activity.class), splashIntent).setup().get();
        AtomicReference<Intent> homeIntent = new AtomicReference<>();
        // The splash shadow is polled until it starts the home page. The intent is kept in the
        // reference because getNextStartedActivity consumes it.
        SignedInApp.await(() -> {
            homeIntent.set(shadowOf(splash).getNextStartedActivity());
            return homeIntent.get() != null;
        });
        return Robolectric.buildActivity(FinAppHomeActivity.class, homeIntent.get()).setup().get();
    }

    /** Clicks the item of the popup menu just shown (the app's PopupMenu shows its items in a list). */
    private static void clickPopupItem(int itemId) {
        // Idling lets the popup window show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup window's content view is searched for its ListView, whose adapter items
        // are MenuItems.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // The item is clicked by position, with its adapter id, which runs the menu's item
                // handler.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails the test when no item has the requested id.
        throw new AssertionError("no such item in the menu");
    }

    /**
     * Returns the first ListView in pre-order, the root included, or null.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page calls an API and gets its answer (the callback script run in the page). */
    private static String call(FinAppHomeActivity home, String api, String params, String callbackId) throws Exception {
        // The shadow is taken before the call, so the poll reads the page the answer is written
        // to.
        ShadowWebView page = shadowOf(home.getDefaultImageProvider().getWebView());
        home.invokeApi(api, params, callbackId);
        // The callback id is matched with its quotes. For example, waiting for "26" does not match
        // a script for callback "126". Every call in this class uses a different id, so a script
        // left from an earlier call cannot satisfy the wait.
        SignedInApp.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\"" + callbackId + "\""));
        return page.getLastEvaluatedJavascript();
    }

    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the zip stream before toByteArray, which writes the archive's
        // end records. Without the close, the bytes would not form a complete zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void requestReachesTheAppletsServiceDomainsOnly() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        // appletWithDomains adds the request, upload and download domains to the store entry
        // before the applet opens.
        FinAppHomeActivity home = openApplet(appletWithDomains());
        // The report is escaped twice: the Java escapes leave backslash-quotes in the outer JSON,
        // so data arrives as a JSON string and not as an object.
        String report = "{\\\"deviceId\\\":\\\"notes-device\\\"}";
        String answer = call(home, "request", "{\"url\":\"" + SignedInApp.server.baseUrl() + "/api/v1/mop/runtime/data-report/apm/private\","
                + "\"method\":\"POST\",\"header\":{\"content-type\":\"application/json\"},\"data\":\"" + report + "\"}", "26");
        assertTrue(answer, answer.contains("request:ok") && answer.contains("\"statusCode\":200"));
        AppletStoreApi store = SignedInApp.server.service(AppletStoreApi.class);
        // The server kept the posted report, so the body reached it.
        assertTrue(store.apmReports.toString(), store.apmReports.toString().contains("notes-device"));
        // a HEAD request, which carries no body, is answered too
        answer = call(home, "request", "{\"url\":\"" + SignedInApp.server.baseUrl() + "/api/v1/mop/runtime/files/weather.zip\",\"method\":\"HEAD\"}", "126");
        assertTrue(answer, answer.contains("request:ok"));

        // a URL outside the applet's request domains is refused
        answer = call(home, "request", "{\"url\":\"http://elsewhere.example/api\"}", "27");
        assertTrue(answer, answer.contains("request:fail"));
    }

    @Test
    public void downloadFileSavesTheResponseAsATempFile() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        FinAppHomeActivity home = openApplet(appletWithDomains());
        String answer = call(home, "downloadFile", "{\"url\":\"" + SignedInApp.server.baseUrl() + "/api/v1/mop/runtime/files/weather.zip\"}", "28");
        assertTrue(answer, answer.contains("downloadFile:ok") && answer.contains("\"statusCode\":200"));
        String tempFile = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1)).getString("tempFilePath");
        File saved = new File(com.syvonix.lib.applet.utils.StorageUtil.getAppletTempPath(home, "weather"), tempFile.substring("finfile://".length()));
        // The saved file must be exactly as long as the zip the server holds for that URL.
        assertEquals(SignedInApp.server.service(AppletStoreApi.class).files.get("weather.zip").length, saved.length());
    }

    @Test
    public void uploadFileSendsATempFileToTheServer() throws Exception {
        // The access token from sign-in is passed as a Bearer header, so the upload endpoint
        // accepts the request.
        String token = SignedInApp.signIn("@alice:localhost").getCredentials().accessToken;
        FinAppHomeActivity home = openApplet(appletWithDomains());
        File photo = new File(com.syvonix.lib.applet.utils.StorageUtil.getAppletTempPath(home, "weather"), "tmp_photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write("photo-bytes".getBytes(StandardCharsets.UTF_8));
        out.close();
        String answer = call(home, "uploadFile", "{\"url\":\"" + SignedInApp.server.baseUrl() + "/_matrix/media/r0/upload\",\"filePath\":\"finfile://tmp_photo.jpg\","
                + "\"name\":\"file\",\"header\":{\"Authorization\":\"Bearer " + token + "\"},\"formData\":{\"album\":\"trips\"}}", "29");
        assertTrue(answer, answer.contains("uploadFile:ok") && answer.contains("\"statusCode\":200"));
        // The response body comes back as a string in data. Its content_uri is used to fetch the
        // stored upload from the Matrix server.
        String data = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1)).getString("data");
        String uploaded = new String(SignedInApp.server.service(MatrixApi.class).media(new JSONObject(data).getString("content_uri")), StandardCharsets.UTF_8);
        // The stored body must hold the file bytes and the formData field, named "album" with the
        // value "trips".
        assertTrue(uploaded, uploaded.contains("photo-bytes") && uploaded.contains("name=\"album\"") && uploaded.contains("trips"));

        // a path out of the applet's temp files is refused, though a file is there
        photo.renameTo(new File(photo.getParentFile().getParentFile().getParentFile(), "tmp_photo.jpg"));
        answer = call(home, "uploadFile", "{\"url\":\"" + SignedInApp.server.baseUrl() + "/_matrix/media/r0/upload\","
                + "\"filePath\":\"finfile://../../tmp_photo.jpg\",\"name\":\"file\"}", "30");
        assertTrue(answer, answer.contains("uploadFile:fail"));
    }

    @Test
    public void appsDrawerShowsMyAppletsAndStartsOne() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        AppletService applets = ARouter.getInstance().navigation(AppletService.class);
        applets.addToMyApplets("weather").blockingAwait();
        // a host puts the drawer into its DrawerLayout through the applet service
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        androidx.drawerlayout.widget.DrawerLayout drawer = new androidx.drawerlayout.widget.DrawerLayout(host);
        android.widget.FrameLayout container = new android.widget.FrameLayout(host);
        drawer.addView(container);
        host.setContentView(drawer);
        applets.inflateAppletDrawerView(drawer, container);
        RecyclerView mine = container.findViewById(R.id.rvApplets);
        // The wait covers both a laid-out row and a visible name, because the row can appear
        // before its name is shown.
        SignedInApp.await(() -> mine.getChildCount() > 0 && mine.getChildAt(0).findViewById(R.id.tv_name).getVisibility() == View.VISIBLE);
        assertEquals("Weather", ((TextView) mine.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        mine.getChildAt(0).performClick();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started splash intent carries the applet id as its "appId" extra.
        assertEquals("weather", splash.getStringExtra("appId"));
        // This undoes the addToMyApplets above.
        applets.cancelAddToMyApplet("weather").blockingAwait();
    }

    /** The store's info of the weather applet lets it reach the stand-in server for requests, uploads and downloads. */
    private static String appletWithDomains() {
        // Index 0 is the weather entry, because startServers adds it first and later entries are
        // appended.
        JsonObject weather = SignedInApp.server.service(AppletStoreApi.class).applets.get(0);
        com.google.gson.JsonArray domains = new com.google.gson.JsonArray();
        // A single array holding the server's base URL is used for all three domain kinds.
        domains.add(SignedInApp.server.baseUrl());
        JsonObject service = new JsonObject();
        service.add("request", domains);
        service.add("upload", domains);
        service.add("download", domains);
        JsonObject runtimeDomain = new JsonObject();
        runtimeDomain.add("service", service);
        // The stored entry is changed in place, so later fetches of weather also carry
        // runtimeDomain. The returned id is what openApplet is given.
        weather.add("runtimeDomain", runtimeDomain);
        return "weather";
    }
}
