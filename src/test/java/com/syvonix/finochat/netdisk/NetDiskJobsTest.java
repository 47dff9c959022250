package com.syvonix.finochat.netdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvonix.finochat.netdisk.detail.FileTagsActivity;
import com.syvonix.finochat.netdisk.detail.SpaceDetailActivity;
import com.syvonix.finochat.netdisk.shareddisk.SharedDetailActivity;
import com.syvonix.finochat.netdisk.shareddisk.SharedDiskActivity;
import com.syvonix.finochat.repository.upload.FileUploadService;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.NetDiskApi;

/** Net disk (jobs K): the file space as the Swan manager opens it, against the stand-in's net disk. */
@RunWith(RobolectricTestRunner.class)
public class NetDiskJobsTest {

    private static String fileId;
    private static String draftId;

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
        Map<String, String> params = new HashMap<>();
        params.put("msgtype", "m.file");
        params.put("content", "{\"msgtype\":\"m.file\",\"body\":\"bonds.pdf\",\"info\":{\"size\":2048,\"mimetype\":\"application/pdf\"}}");
        fileId = SignedInApp.server.service(NetDiskApi.class).addUpload("@alice:localhost", params, null, 2048);
        params.put("content", "{\"msgtype\":\"m.file\",\"body\":\"draft.doc\",\"info\":{\"size\":10,\"mimetype\":\"application/msword\"}}");
        draftId = SignedInApp.server.service(NetDiskApi.class).addUpload("@alice:localhost", params, null, 10);
        Map<String, String> shared = new HashMap<>();
        shared.put("msgtype", "m.file");
        shared.put("group", "research");
        shared.put("groupName", "Research");
        shared.put("fileName", "rates.xlsx");
        shared.put("content", "{\"msgtype\":\"m.file\",\"body\":\"rates.xlsx\",\"info\":{\"size\":4096}}");
        SignedInApp.server.service(NetDiskApi.class).addUpload("@bob:localhost", shared, null, 4096);
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void fileSpaceListsTheUsersFiles() throws Exception {
        Activity space = openFileSpace();
        assertEquals("com.syvonix.finochat.netdisk.FileSpaceActivity", space.getClass().getName());
        assertNotNull(awaitRow(space, "bonds"));
    }

    @Test
    public void tappingAFileOpensItsDetail() throws Exception {
        Activity space = openFileSpace();
        awaitRow(space, "bonds").performClick();

        Intent intent = shadowOf(space).getNextStartedActivity();
        assertEquals(SpaceDetailActivity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(SpaceDetailActivity.class, intent).setup().get();
        assertEquals("bonds.pdf", ((TextView) detail.findViewById(R.id.container).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void uploadingAFileFromTheToolbarPutsItOnTheDisk() throws Exception {
        AppCompatActivity space = (AppCompatActivity) openFileSpace();
        awaitRow(space, "bonds");
        uploadFromToolbar(space, "notes.txt");

        assertNotNull(awaitRow(space, "notes"));
        SignedInApp.await(() -> space.getString(R.string.file_upload_complete).equals(String.valueOf(space.getSupportActionBar().getSubtitle())));
        assertTrue(SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").stream()
                .anyMatch(f -> f.content.contains("notes.txt")));
    }

    @Test
    public void uploadingToAFullDiskFailsAndSaysSo() throws Exception {
        NetDiskApi disk = SignedInApp.server.service(NetDiskApi.class);
        long quota = disk.quota;
        disk.quota = 2048;
        try {
            AppCompatActivity space = (AppCompatActivity) openFileSpace();
            awaitRow(space, "bonds");
            uploadFromToolbar(space, "full.txt");

            SignedInApp.await(() -> space.getString(R.string.fc_storage_is_full_tip).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(space.getString(R.string.file_upload_error), String.valueOf(space.getSupportActionBar().getSubtitle()));
            assertTrue(disk.filesOf("@alice:localhost").stream().noneMatch(f -> f.content.contains("full.txt")));
        } finally {
            disk.quota = quota;
        }
    }

    @Test
    public void searchingMyFilesFindsAFileAndOpensIt() throws Exception {
        Activity space = openFileSpace();
        awaitRow(space, "bonds");
        space.findViewById(R.id.etSearch).performClick();
        Intent intent = shadowOf(space).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        EditText box = search.findViewById(R.id.edtSearch);
        box.setText("bond");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        AtomicReference<View> row = new AtomicReference<>();
        SignedInApp.await(() -> {
            View root = search.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            row.set(find(root, "bonds"));
            return row.get() != null;
        });
        row.get().performClick();
        assertEquals(SpaceDetailActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingAFileFromItsOptionMenuRemovesItFromTheDisk() throws Exception {
        Activity space = openFileSpace();
        awaitRow(space, "draft").findViewById(R.id.ivMore).performClick();
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), space.getString(R.string.delete));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SignedInApp.await(() -> SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").stream()
                .noneMatch(f -> f.netdiskID.equals(draftId)));
    }

    @Test
    public void tagsEditedFromTheDetailAreSaved() throws Exception {
        Activity space = openFileSpace();
        awaitRow(space, "bonds").performClick();
        Activity detail = Robolectric.buildActivity(SpaceDetailActivity.class, shadowOf(space).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.btnAddTags).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(FileTagsActivity.class.getName(), intent.getComponent().getClassName());

        Activity tags = Robolectric.buildActivity(FileTagsActivity.class, intent).setup().get();
        editText(tags.getWindow().getDecorView()).setText("treasury");
        shadowOf(tags).clickMenuItem(R.id.complete);
        SignedInApp.await(() -> SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").stream()
                .anyMatch(f -> f.netdiskID.equals(fileId) && f.tags.contains("treasury")));
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void sharedDiskListsItsGroupsFilesAndOpensOne() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceFactory.getInstance().getSwanManager().shareDiskActivity(host, true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity disk = Robolectric.buildActivity(SharedDiskActivity.class, intent).setup().get();

        AtomicReference<View> row = new AtomicReference<>();
        SignedInApp.await(() -> {
            View root = disk.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            row.set(find(root, "rates"));
            return row.get() != null;
        });
        row.get().performClick();
        Intent detail = shadowOf(disk).getNextStartedActivity();
        assertEquals(SharedDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity file = Robolectric.buildActivity(SharedDetailActivity.class, detail).setup().get();
        SignedInApp.await(() -> {
            View root = file.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return find(root, "rates.xlsx") != null;
        });
    }

    /** The clickable view that holds the text (the text's view or its nearest clickable parent). */
    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            return clickable;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks a new file of the device through the toolbar's upload item and the system's file picker. */
    private static void uploadFromToolbar(AppCompatActivity space, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), "coupon dates".getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(space).clickMenuItem(R.id.upload);
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), space.getString(R.string.fc_upload_files_from_native));
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(space).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(space).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static Activity openFileSpace() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        bindable(FileUploadService.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceFactory.getInstance().getSwanManager().netDiskActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** A bound service as a device makes it: created on binding, its binder handed to the client. */
    private static void bindable(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The row of the file list that shows the text. */
    static View awaitRow(Activity activity, String text) throws Exception {
        AtomicReference<View> found = new AtomicReference<>();
        SignedInApp.await(() -> {
            ViewGroup list = activity.findViewById(R.id.rvFiles);
            if (list == null) return false;
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) found.set(list.getChildAt(i));
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Taps the item of a sheet's menu (a list of items under the view) that shows the text. */
    static void tapItem(View view, String text) {
        AdapterView<?> menu = menu(view);
        assertNotNull("no menu", menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            if (shows(item, text)) {
                menu.performItemClick(item, i, menu.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static AdapterView<?> menu(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = menu(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
