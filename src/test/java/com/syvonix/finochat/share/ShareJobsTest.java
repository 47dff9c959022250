/*
 * Drives the app's share entry points with SEND intents built the way another app sends them, on a
 * signed-in session. Text shared to ShareToFriendActivity goes to the forward screen, while empty
 * text ends in a failure toast with nothing started. An image goes to the chat selector and, after
 * a room pick and a confirm, must appear as an m.image event in that room.
 * ShareToSecretDiskActivity saves text and uploads images to the user's netdisk, checked by
 * listing it through NetDisk, and ShareBySecretWallActivity hands an image to the send settings
 * screen. The last two tests cover the QQ row of the external forward screen and how QQ share
 * results map onto a callback.
 */
package com.syvonix.finochat.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ClipData;
import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonParser;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardToExternalActivity;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.share.api.OtherShareApi;
import com.syvonix.finochat.share.api.WechatShareApi;
import stubserver.PlatformApi;
import android.os.Looper;
import androidx.fragment.app.DialogFragment;
import org.gallarel.androidsdk.MXSession;
import java.util.Collections;
import stubserver.MatrixApi;
import android.net.Uri;
import com.google.gson.JsonElement;
import com.syvonix.finochatmessage.select.ui.ChatSelectorForwardActivity;
import com.syvonix.finochat.repository.upload.SharedDataItem;
import com.syvonix.finochat.rest.RetrofitUtil;
import io.reactivex.Single;
import org.robolectric.shadows.ShadowToast;
import retrofit2.http.GET;
import java.io.File;
import java.io.FileOutputStream;
import android.content.pm.ResolveInfo;

import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity;
import com.syvonix.finochat.model.forward.ForwardText;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Shares from other apps into the app (the SEND intents the manifest declares). */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * Runs before Robolectric makes the Application, so the app's server URLs point at the server
     * started here.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    /**
     * Stops the server after the last test; a session a test leaves running is ended by the next
     * signIn, not here.
     */
    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void sharedTextGoesToTheForwardScreen() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "meet at noon");
        // the system offers the app's share screens for it
        List<String> targets = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0)) {
            targets.add(info.activityInfo.name);
        }
        // Only presence is asserted; other activities may match the same share intent too.
        assertTrue(targets.toString(), targets.contains(ShareToFriendActivity.class.getName()));
        // The same intent, now explicit, is used to build the share screen.
        share.setClassName(RuntimeEnvironment.getApplication(), ShareToFriendActivity.class.getName());
        ShareToFriendActivity activity = Robolectric.buildActivity(ShareToFriendActivity.class, share).setup().get();
        AtomicReference<Intent> next = new AtomicReference<>();
        // The forward screen can start after setup returns, so the main looper runs until a start
        // is recorded.
        SignedInApp.await(() -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals(ForwardActivity.class.getName(), next.get().getComponent().getClassName());
        // The shared text travels as a ForwardText parcelable under FORWARD_KEY_BASE_MODEL.
        ForwardText payload = next.get().getParcelableExtra("FORWARD_KEY_BASE_MODEL");
        assertEquals("meet at noon", payload.getText());
    }

    @Test
    public void anEmptySharedTextEndsWithTheFailureToast() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        // An empty EXTRA_TEXT is the edge case: the screen must finish on its own, show the
        // failure toast and start nothing.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "")
                .setClassName(RuntimeEnvironment.getApplication(), ShareToFriendActivity.class.getName());
        ShareToFriendActivity activity = Robolectric.buildActivity(ShareToFriendActivity.class, share).setup().get();
        // Finishing can come after setup, so the looper runs until it does; the toast and the
        // empty start queue are read only after that.
        SignedInApp.await(activity::isFinishing);
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** The netdisk list call of the app's space screens, to see what the server keeps. */
    interface NetDisk {
        /**
         * The relative path is resolved against the base URL of the Retrofit instance the
         * interface is created from.
         */
        @GET("netdisk/list/self")
        Single<JsonElement> mine();
    }

    /**
     * Writes a seven-byte file into the app's cache dir; FileOutputStream truncates an earlier
     * file of the same name, so each call gives the same fresh content.
     */
    private static File sharedFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        out.close();
        return file;
    }

    /** An image shared as another app sends it (the stream also in the intent's clip data, as the system puts it). */
    private static Intent imageShare(Class<?> target) throws Exception {
        // A file Uri of that cache file; its name, photo.png, is what the secret-disk upload test
        // later looks for in the disk listing.
        Uri uri = Uri.fromFile(sharedFile("photo.png"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
        // The clip data repeats the stream uri, so a receiver reading the clip instead of
        // EXTRA_STREAM still finds the image.
        share.setClipData(ClipData.newRawUri("", uri));
        // The target class makes the intent explicit for whichever share screen the test builds.
        return share.setClassName(RuntimeEnvironment.getApplication(), target.getName());
    }

    @Test
    public void sharedImageIsSentIntoTheChosenChat() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        MatrixApi matrix = SignedInApp.server.service(MatrixApi.class);
        String roomId = matrix.createRoom("@alice:localhost", "Holidays", null, false, false, Collections.<String>emptyList());
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null);
        ShareToFriendActivity activity = Robolectric.buildActivity(ShareToFriendActivity.class, imageShare(ShareToFriendActivity.class)).setup().get();
        // No wait here: the selector start is already recorded once setup returns, and the share
        // screen is finishing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatSelectorForwardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // the user picks the room, then confirms the send dialog
        ChatSelectorForwardActivity selector = Robolectric.buildActivity(ChatSelectorForwardActivity.class, next).setup().get();
        // The room pick is made by calling the click handler with the room id directly, not
        // through a row view.
        selector.onItemClicked(roomId);
        // Idling the main looper lets the pending fragment transaction run, so the send dialog can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) selector.getSupportFragmentManager().findFragmentByTag("ShareFileDialogFragment");
        dialog.getView().findViewById(com.syvonix.finochatmessage.R.id.tv_confirm).performClick();
        // The send is checked on the server: the room's events, as text, must contain m.image, and
        // then the selector must finish.
        SignedInApp.await(() -> matrix.events(roomId).toString().contains("m.image"));
        SignedInApp.await(selector::isFinishing);
    }

    @Test
    public void sharedTextIsSavedToTheSecretDisk() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "pack umbrellas")
                .setClassName(RuntimeEnvironment.getApplication(), ShareToSecretDiskActivity.class.getName());
        // Nothing is read from the activity; the result is observed only on the server and in the
        // toast.
        Robolectric.buildActivity(ShareToSecretDiskActivity.class, share).setup();
        // NetDisk is built on the app's own Retrofit instance, so it lists the disk the app writes
        // to; each poll makes a new blocking request.
        NetDisk disk = RetrofitUtil.retrofit().create(NetDisk.class);
        SignedInApp.await(() -> disk.mine().blockingGet().toString().contains("pack umbrellas"));
        // The toast is polled on its own, since it can come after the listing already shows the
        // text.
        SignedInApp.await(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharedImageIsUploadedToTheSecretDisk() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Robolectric.buildActivity(ShareToSecretDiskActivity.class, imageShare(ShareToSecretDiskActivity.class)).setup();
        // The started services are run before polling the disk, which the text case above does not
        // do.
        SignedInApp.runStartedServices();
        NetDisk disk = RetrofitUtil.retrofit().create(NetDisk.class);
        SignedInApp.await(() -> disk.mine().blockingGet().toString().contains("photo.png"));
        SignedInApp.await(() -> "已发送".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharedImageWithASecurityWallGoesToTheSendSettings() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        ShareBySecretWallActivity activity = Robolectric.buildActivity(ShareBySecretWallActivity.class, imageShare(ShareBySecretWallActivity.class)).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.syvonix.finochat.netdisk.securityWall.SpaceSendSettingActivity", next.getComponent().getClassName());
        // A single shared image gives exactly one SharedDataItem under sharedDataItems.
        ArrayList<SharedDataItem> items = next.getParcelableArrayListExtra("sharedDataItems");
        assertEquals(1, items.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forwardingToQQSaysWhenQQIsMissing() throws Exception {
        // the administrators offer QQ as a share target
        SignedInApp.server.service(PlatformApi.class).appConfigs.put(ServiceFactory.getInstance().getOptions().appConfigType,
                JsonParser.parseString("{share: {shareToWechat: true, shareToQQ: true}}").getAsJsonObject());
        // The config is put on the server before sign-in, and the next line waits until the app's
        // options show shareToQQ, so the external screen lists QQ.
        SignedInApp.signIn("@alice:localhost");
        SignedInApp.await(() -> ServiceFactory.getInstance().getOptions().appConfig.share.shareToQQ);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start is given a plain caller activity; the intent it starts is taken from the caller's
        // shadow to build the screen.
        ForwardToExternalActivity.Companion.start(caller, new ForwardText("see you at noon", null), null);
        ForwardToExternalActivity external = Robolectric.buildActivity(ForwardToExternalActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        RecyclerView targets = external.findViewById(com.syvonix.finochat.finocontacts.R.id.rvList);
        // Two rows are expected with both WeChat and QQ enabled; the wait covers rows added after
        // setup.
        SignedInApp.await(() -> targets.getChildCount() == 2);

        // this device has no QQ (the WeChat row, the first, has its test in ForwardToExternalJobsTest)
        targets.getChildAt(1).performClick();
        // With no QQ installed on the Robolectric device, tapping the second row shows this toast
        // and the screen stays open.
        assertEquals("未安装 QQ", ShadowToast.getTextOfLatestToast());
        assertTrue(!external.isFinishing());
    }

    @Test
    public void qqShareResultsReachTheCaller() {
        // The QQ API is looked up through ARouter by its interface, with no activity involved.
        OtherShareApi qq = ARouter.getInstance().navigation(OtherShareApi.class);
        List<String> outcomes = new ArrayList<>();
        // The callback records each outcome as text, so the order and content of all calls can be
        // compared in one assertion.
        WechatShareApi.ShareApiCallback<Object> callback = new WechatShareApi.ShareApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                outcomes.add("success " + result);
            }

            @Override
            public void onCancel() {
                outcomes.add("cancel");
            }

            @Override
            public void onFailure(int code, String error) {
                outcomes.add("failure " + code);
            }
        };
        // Four results share one request code: complete with a response, cancel, error, and a
        // complete for the login action.
        Intent complete = new Intent().putExtra("key_action", "action_share").putExtra("result", "complete").putExtra("response", "{\"ret\":0}");
        qq.onQQShareActivityResult(10103, Activity.RESULT_OK, complete, callback);
        qq.onQQShareActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("key_action", "action_share").putExtra("result", "cancel"), callback);
        qq.onQQShareActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("key_action", "action_share").putExtra("result", "error"), callback);
        qq.onQQShareActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("key_action", "action_login").putExtra("result", "complete"), callback);
        // Trace: complete gives success carrying the response JSON, cancel gives cancel, error
        // gives failure with code -1, and the action_login result adds nothing, so four calls give
        // three entries.
        assertEquals("[success {\"ret\":0}, cancel, failure -1]", outcomes.toString());
    }
}
