/*
 * Drives the net disk screens under Robolectric and checks each outcome against the NetDiskApi
 * records of the servers that SignedInApp starts. A test signs in, asks a manager from
 * ServiceFactory or FragmentContainerActivity to start a screen from a bare host activity, reads
 * the intent that was started and builds the target activity from it. Robolectric does not launch
 * activities on its own, so every hop between screens follows that pattern. The app works
 * asynchronously, so the tests poll through SignedInApp.await, laying the view tree out at
 * 1080x1920 so that list rows get bound. The server's data and the static ids seeded in
 * startServers are shared by all tests, so tests seed their own distinctly named files and put
 * back any quota they change.
 */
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

import com.google.gson.JsonParser;
import com.syvonix.finochat.modules.common.FragmentContainerActivity;
import com.syvonix.finochat.netdisk.detail.FileTagsActivity;
import com.syvonix.finochat.netdisk.detail.SpaceDetailSecurityWall;
import com.syvonix.finochat.netdisk.securityWall.SpaceForwardActivity;
import com.syvonix.finochat.netdisk.detail.SpaceDetailActivity;
import com.syvonix.finochat.netdisk.shareddisk.SharedDetailActivity;
import com.syvonix.finochat.netdisk.shareddisk.SharedDiskActivity;
import com.syvonix.finochat.netdisk.shareddisk.UploadFileActivity;
import com.syvonix.finochat.netdisk.shareddisk.UploadListActivity;
import com.syvonix.finochat.netdisk.shareddisk.upload.ShareFileUploadService;
import com.syvonix.finochat.netdisk.shareddisk.upload.UploadTaskManager;
import com.syvonix.finochat.netdisk.tagselector.adapter.FileTagsAvatarAdapter;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.MatrixApi;
import stubserver.NetDiskApi;

/** Net disk (jobs K): the file space as the Swan manager opens it, against the stand-in's net disk. */
@RunWith(RobolectricTestRunner.class)
public class NetDiskJobsTest {

    private static String fileId;
    /**
     * Id of draft.doc, which the delete test removes, so no other test should depend on that file.
     */
    private static String draftId;
    /**
     * Room whose three members all joined in startServers; group-file, favourite and forwarding
     * tests seed into it or pick it.
     */
    private static String roomId;

    /**
     * Runs once before all tests; everything seeded here stays on the server for the whole class.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        // Must come first, because every later call goes through SignedInApp.server.
        SignedInApp.startServers();
        // The same map is reused: the put of "content" further down overwrites the body, and
        // msgtype stays "m.file" for the second upload.
        Map<String, String> params = new HashMap<>();
        params.put("msgtype", "m.file");
        params.put("content", "{\"msgtype\":\"m.file\",\"body\":\"bonds.pdf\",\"info\":{\"size\":2048,\"mimetype\":\"application/pdf\"}}");
        // The last argument, 2048, matches the size written into the content's info, so the
        // server's record and the message agree.
        fileId = SignedInApp.server.service(NetDiskApi.class).addUpload("@alice:localhost", params, null, 2048);
        params.put("content", "{\"msgtype\":\"m.file\",\"body\":\"draft.doc\",\"info\":{\"size\":10,\"mimetype\":\"application/msword\"}}");
        // A second small file on the same disk, so deleting it leaves bonds.pdf for the other
        // tests.
        draftId = SignedInApp.server.service(NetDiskApi.class).addUpload("@alice:localhost", params, null, 10);
        // Shared-disk entry: "group" is the key the upload test checks, and "Research" is the
        // groupName the upload screen shows for picking.
        Map<String, String> shared = new HashMap<>();
        shared.put("msgtype", "m.file");
        shared.put("group", "research");
        shared.put("groupName", "Research");
        shared.put("fileName", "rates.xlsx");
        shared.put("content", "{\"msgtype\":\"m.file\",\"body\":\"rates.xlsx\",\"info\":{\"size\":4096}}");
        // Uploaded by @bob:localhost, so @alice:localhost sees rates.xlsx only through the shared
        // disk and never in her own file space.
        SignedInApp.server.service(NetDiskApi.class).addUpload("@bob:localhost", shared, null, 4096);
        // A third account, so the room has two invited members besides its creator.
        SignedInApp.server.accounts.add("@carol:localhost", "carol-pass");
        MatrixApi matrix = SignedInApp.server.service(MatrixApi.class);
        // "Desk files" is the room name the group list test waits for; bob and carol are passed in
        // the invite list.
        roomId = matrix.createRoom("@alice:localhost", "Desk files", null, false, false, java.util.Arrays.asList("@bob:localhost", "@carol:localhost"));
        // Both invitees join, so they are members of the room and not merely invited.
        matrix.join(roomId, "@bob:localhost");
        matrix.join(roomId, "@carol:localhost");
    }

    /**
     * Runs once after all tests of the class.
     */
    @AfterClass
    public static void stopServers() {
        // Shuts down the servers that startServers began.
        SignedInApp.stopServers();
    }

    @Test
    public void fileSpaceListsTheUsersFiles() throws Exception {
        // Signs in as @alice:localhost and opens the screen that the manager's netDiskActivity
        // starts.
        Activity space = openFileSpace();
        // Compares class names as strings, so the test needs no direct reference to the file space
        // class.
        assertEquals("com.syvonix.finochat.netdisk.FileSpaceActivity", space.getClass().getName());
        // awaitRow matches whole text, so the row must show "bonds" without its extension.
        assertNotNull(awaitRow(space, "bonds"));
    }

    @Test
    public void tappingAFileOpensItsDetail() throws Exception {
        Activity space = openFileSpace();
        // The row's click only records an intent under Robolectric; the next line reads it back.
        awaitRow(space, "bonds").performClick();

        Intent intent = shadowOf(space).getNextStartedActivity();
        assertEquals(SpaceDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Building the detail from the captured intent gives it the same extras the file space put
        // in.
        Activity detail = Robolectric.buildActivity(SpaceDetailActivity.class, intent).setup().get();
        // The title is looked up inside R.id.container, so it is the one in the preview area and
        // not some other view with the same id.
        assertEquals("bonds.pdf", ((TextView) detail.findViewById(R.id.container).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void uploadingAFileFromTheToolbarPutsItOnTheDisk() throws Exception {
        AppCompatActivity space = (AppCompatActivity) openFileSpace();
        awaitRow(space, "bonds");
        // Leaves the picked file with the app; the upload itself runs asynchronously.
        uploadFromToolbar(space, "notes.txt");

        // The new row appears named without its extension, just as the seeded bonds.pdf does.
        assertNotNull(awaitRow(space, "notes"));
        // The action bar's subtitle carries the upload state; the check repeats until it shows the
        // completion string.
        SignedInApp.await(() -> space.getString(R.string.file_upload_complete).equals(String.valueOf(space.getSupportActionBar().getSubtitle())));
        // The server confirms the file: a stored record whose content mentions the new name.
        assertTrue(SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").stream()
                .anyMatch(f -> f.content.contains("notes.txt")));
    }

    @Test
    public void filesUploadedIntoAnEmptyDiskAreListedOnceAlsoWhenReopened() throws Exception {
        // A new account, so its disk holds no seeded files and any duplicate row can only come
        // from the uploads.
        SignedInApp.server.accounts.add("@dana:localhost", stubserver.StubServers.DEFAULT_PASSWORD);
        AppCompatActivity space = (AppCompatActivity) openFileSpace("@dana:localhost");
        // Two uploads in a row into the empty list; each must end up as exactly one row.
        uploadFromToolbar(space, "fern-notes.txt");
        uploadFromToolbar(space, "kelp-budget.csv");
        // Both counts must be exactly 1, so a file listed twice fails the wait as much as a
        // missing one does.
        SignedInApp.await(() -> fileRows(space, "fern-notes") == 1 && fileRows(space, "kelp-budget") == 1);

        // A second instance built from the same class and intent stands for reopening the screen;
        // it must list the files once again.
        Activity again = Robolectric.buildActivity(space.getClass(), space.getIntent()).setup().get();
        SignedInApp.await(() -> fileRows(again, "fern-notes") == 1 && fileRows(again, "kelp-budget") == 1);
    }

    /** How many disk files (rows with an option button) the file list shows under the name. */
    private static int fileRows(Activity activity, String name) {
        // Until the fragment has inflated its list there is no R.id.rvFiles, and returning 0 lets
        // the caller keep polling.
        ViewGroup list = activity.findViewById(R.id.rvFiles);
        if (list == null) return 0;
        // Laying out first makes the RecyclerView bind its visible rows, because child views exist
        // only after layout.
        SignedInApp.layOut(list);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows carrying an ivMore button count, so other rows in the list that show the
            // same text are skipped.
            if (list.getChildAt(i).findViewById(R.id.ivMore) != null && shows(list.getChildAt(i), name)) rows++;
        }
        return rows;
    }

    @Test
    public void uploadingToAFullDiskFailsAndSaysSo() throws Exception {
        NetDiskApi disk = SignedInApp.server.service(NetDiskApi.class);
        // The server's quota is shared by all tests, so the old value is kept here and put back in
        // the finally block.
        long quota = disk.quota;
        // 2048 is the size recorded for bonds.pdf alone, and alice's disk also holds draft.doc and
        // others, so the disk is already at or over the limit before the upload.
        disk.quota = 2048;
        try {
            AppCompatActivity space = (AppCompatActivity) openFileSpace();
            awaitRow(space, "bonds");
            uploadFromToolbar(space, "full.txt");

            // The storage-full toast is awaited first; once it appears, the subtitle must already
            // read as an upload error.
            SignedInApp.await(() -> space.getString(R.string.fc_storage_is_full_tip).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(space.getString(R.string.file_upload_error), String.valueOf(space.getSupportActionBar().getSubtitle()));
            // The failed upload must leave no record on the server.
            assertTrue(disk.filesOf("@alice:localhost").stream().noneMatch(f -> f.content.contains("full.txt")));
        } finally {
            // Restored even when an assertion fails, so later uploads are not refused.
            disk.quota = quota;
        }
    }

    @Test
    public void searchingMyFilesFindsAFileAndOpensIt() throws Exception {
        Activity space = openFileSpace();
        awaitRow(space, "bonds");
        // The search box of the file space does not edit in place; the click starts a separate
        // search activity.
        space.findViewById(R.id.etSearch).performClick();
        Intent intent = shadowOf(space).getNextStartedActivity();
        // The search screen's class is known only from the intent, so it is loaded by name and
        // narrowed to Activity.
        Activity search = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        EditText box = search.findViewById(R.id.edtSearch);
        box.setText("bond");
        // Only an ACTION_DOWN of ENTER is sent; the search box is expected to start the query on
        // that alone.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        AtomicReference<View> row = new AtomicReference<>();
        SignedInApp.await(() -> {
            View root = search.getWindow().getDecorView();
            // Measures and lays the whole window out on each poll, so results that arrive later
            // get bound into rows.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            // find matches "bonds" exactly and returns the nearest clickable view holding it,
            // which is the result row.
            row.set(find(root, "bonds"));
            return row.get() != null;
        });
        row.get().performClick();
        // The result opens the same detail screen as a row of the file space.
        assertEquals(SpaceDetailActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingAFileFromItsOptionMenuRemovesItFromTheDisk() throws Exception {
        Activity space = openFileSpace();
        // ivMore is the row's option button; tapping it shows a dialog holding a list of actions.
        awaitRow(space, "draft").findViewById(R.id.ivMore).performClick();
        // tapItem finds the list inside the dialog and clicks the item whose text is the delete
        // string.
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), space.getString(R.string.delete));
        // Running the main looper lets the confirmation dialog that the delete item posts actually
        // show.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deletion reaches the server asynchronously, so the check polls until no record has
        // draft.doc's id.
        SignedInApp.await(() -> SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").stream()
                .noneMatch(f -> f.netdiskID.equals(draftId)));
    }

    @Test
    public void tagsEditedFromTheDetailAreSaved() throws Exception {
        Activity space = openFileSpace();
        awaitRow(space, "bonds").performClick();
        Activity detail = Robolectric.buildActivity(SpaceDetailActivity.class, shadowOf(space).getNextStartedActivity()).setup().get();
        // btnAddTags on the detail starts the tag editor for this file.
        detail.findViewById(R.id.btnAddTags).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(FileTagsActivity.class.getName(), intent.getComponent().getClassName());

        // The tag screen is built from the intent, so it gets the file's id from the extras the
        // detail put in.
        Activity tags = Robolectric.buildActivity(FileTagsActivity.class, intent).setup().get();
        // The tag is typed into the first EditText found in the window, whichever view that is.
        editText(tags.getWindow().getDecorView()).setText("treasury");
        // The complete menu item saves the tags; the result reaches the server asynchronously.
        shadowOf(tags).clickMenuItem(R.id.complete);
        // Passes once bonds.pdf's record, found by fileId, has "treasury" among its tags.
        SignedInApp.await(() -> SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").stream()
                .anyMatch(f -> f.netdiskID.equals(fileId) && f.tags.contains("treasury")));
    }

    private static EditText editText(View view) {
        // Walks depth-first in child order and returns the first EditText met; returns null when
        // the tree has none.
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
        // Signs in before the manager is used, so the shared disk opens for that account.
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceFactory.getInstance().getSwanManager().shareDiskActivity(host, true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The controller is kept, not only the activity, so the test can destroy the screen at the
        // end.
        ActivityController<SharedDiskActivity> diskScreen = Robolectric.buildActivity(SharedDiskActivity.class, intent).setup();
        Activity disk = diskScreen.get();

        AtomicReference<View> row = new AtomicReference<>();
        SignedInApp.await(() -> {
            View root = disk.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            // The shared list shows rates.xlsx as "rates"; find needs that exact text.
            row.set(find(root, "rates"));
            return row.get() != null;
        });
        row.get().performClick();
        Intent detail = shadowOf(disk).getNextStartedActivity();
        // A shared-disk row opens SharedDetailActivity, a different screen from the file space's
        // detail.
        assertEquals(SharedDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity file = Robolectric.buildActivity(SharedDetailActivity.class, detail).setup().get();
        // The detail loads the file asynchronously, so the test polls until the full name
        // "rates.xlsx" is on screen.
        SignedInApp.await(() -> {
            View root = file.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return find(root, "rates.xlsx") != null;
        });
        // the disk's delete permission reaches the file's menu
        shadowOf(file).clickMenuItem(R.id.menu_more);
        // tapItem throws when no item has the delete text, so this line is the actual check that
        // delete is offered.
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), file.getString(R.string.delete));

        // the closed disk screen no longer hears of uploads
        Field listeners = UploadTaskManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // The count is taken while the disk screen is still alive, so it includes that screen's
        // listener.
        int heard = ((List<?>) listeners.get(null)).size();
        diskScreen.destroy();
        // Destroying the screen must take exactly one listener out, leaving any others in place.
        assertEquals(heard - 1, ((List<?>) listeners.get(null)).size());
    }

    /** The clickable view that holds the text (the text's view or its nearest clickable parent). */
    static View find(View view, String text) {
        // isShown rejects views that are hidden themselves or under a hidden parent, and the text
        // must be equal, not just contained.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            return clickable;
        }
        // Children are searched depth-first in order, so the first match in layout order wins.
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
        // The file goes into the app's cache directory, so a Uri from it can be read back by the
        // app.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Every upload from this helper has the same small content; only the name tells the files
        // apart.
        Files.write(file.toPath(), "coupon dates".getBytes(StandardCharsets.UTF_8));
        // Granting storage permission first keeps the app from stopping to ask for it, which would
        // leave the picker unopened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The upload menu item opens a dialog with a list of sources.
        shadowOf(space).clickMenuItem(R.id.upload);
        // Chooses picking from the device, named by the fc_upload_files_from_native string.
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), space.getString(R.string.fc_upload_files_from_native));
        // The picker intent is started from a posted task, so the looper must run before it can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivityForResult takes the intent off Robolectric's queue, so the same
        // call cannot read it twice.
        Intent picker = shadowOf(space).getNextStartedActivityForResult().intent;
        // The app must ask the system picker with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Hands the file Uri back as the picker's answer; the activity's result handling then
        // starts the upload.
        shadowOf(space).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static Activity openFileSpace() throws Exception {
        // Nearly every test runs as @alice:localhost, whose disk startServers seeded.
        return openFileSpace("@alice:localhost");
    }

    private static Activity openFileSpace(String user) throws Exception {
        // Signs in first, so the manager opens the disk of this account.
        SignedInApp.signIn(user);
        // The upload service must be bindable before the file space binds to it, or uploads would
        // have no service.
        bindable(FileUploadService.class);
        // A bare host activity only serves as the starting point for the manager's intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceFactory.getInstance().getSwanManager().netDiskActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The target class is known only from the intent, so it is loaded by name.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** A bound service as a device makes it: created on binding, its binder handed to the client. */
    private static void bindable(Class<? extends Service> type) {
        // Binding goes through the application, so the binding is registered on its shadow.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        // The service is created but never started; only its onBind result is needed.
        Service service = Robolectric.buildService(type, intent).create().get();
        // From here on, a bind with an equal intent for this component is answered with this
        // binder and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The row of the file list that shows the text. */
    static View awaitRow(Activity activity, String text) throws Exception {
        AtomicReference<View> found = new AtomicReference<>();
        SignedInApp.await(() -> {
            ViewGroup list = activity.findViewById(R.id.rvFiles);
            // Returning false while the list does not exist yet keeps the wait going.
            if (list == null) return false;
            // Same fixed 1080x1920 layout as elsewhere, applied only to the list, so its rows are
            // bound.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                // The loop has no break, so when several rows show the text, the last one is
                // returned.
                if (shows(list.getChildAt(i), text)) found.set(list.getChildAt(i));
            }
            return found.get() != null;
        });
        // Non-null here, because the wait returns only after a row was set.
        return found.get();
    }

    /** Taps the item of a sheet's menu (a list of items under the view) that shows the text. */
    static void tapItem(View view, String text) {
        // The dialog's item list is the first AdapterView found under the view.
        AdapterView<?> menu = menu(view);
        assertNotNull("no menu", menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each item view is made fresh by the adapter with no convertView, only to read its
            // text; the screen's own item views are not used.
            View item = menu.getAdapter().getView(i, null, menu);
            if (shows(item, text)) {
                // performItemClick calls the AdapterView's item listener with this position and
                // the adapter's id for it, just as a tap on the row would.
                menu.performItemClick(item, i, menu.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails the test with the text that could not be found.
        throw new AssertionError("no item " + text);
    }

    private static AdapterView<?> menu(View view) {
        // Depth-first like editText; the first AdapterView in child order is returned, and null
        // when there is none.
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
        // EditText is also a TextView, so typed text matches too; the comparison is exact.
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        // A group matches when any descendant TextView does, so a whole row matches on any one of
        // its texts.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Keeps a file (a message of the given name) on a user's disk, in a room when roomId is given. */
    private static NetDiskApi.File seed(String owner, String name, String roomId) {
        Map<String, String> params = new HashMap<>();
        params.put("msgtype", "m.file");
        // The name becomes the message body; the size 64 here matches the size passed to
        // addUpload.
        params.put("content", "{\"msgtype\":\"m.file\",\"body\":\"" + name + "\",\"info\":{\"size\":64,\"mimetype\":\"application/pdf\"}}");
        // With room_id the file belongs to that room; without it, it is a personal file.
        if (roomId != null) params.put("room_id", roomId);
        NetDiskApi disk = SignedInApp.server.service(NetDiskApi.class);
        // The owner argument decides whose disk receives the file.
        String id = disk.addUpload(owner, params, null, 64);
        // Returns the server's record for the new id; the tests set fields such as securityWall on
        // it and later read them to see what the app saved. get() throws if no record has that id.
        return disk.filesOf(owner).stream().filter(f -> f.netdiskID.equals(id)).findFirst().get();
    }

    /** Opens the detail of one of alice's files from her file space. */
    private static Activity openDetail(String name) throws Exception {
        // Only @alice:localhost files can be opened this way, because openFileSpace() signs her
        // in.
        Activity space = openFileSpace();
        awaitRow(space, name).performClick();
        // The detail is built from the intent that the row click started.
        return Robolectric.buildActivity(SpaceDetailActivity.class, shadowOf(space).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aFilesSecurityWallPasswordIsChangedFromItsDetailWithSixDigitsOnly() throws Exception {
        NetDiskApi.File secret = seed("@alice:localhost", "secret.pdf", null);
        // The wall starts with password "111111", which the screen must show, while the other
        // flags only give the wall a complete set of fields.
        secret.securityWall = JsonParser.parseString("{\"isForwardable\":true,\"isSharable\":false,\"isFavoriteable\":true,\"password\":\"111111\",\"deadline\":0}");
        Activity detail = openDetail("secret");
        // securityWallContainer on the detail opens the wall's settings screen.
        detail.findViewById(R.id.securityWallContainer).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(SpaceDetailSecurityWall.class.getName(), intent.getComponent().getClassName());
        Activity wall = Robolectric.buildActivity(SpaceDetailSecurityWall.class, intent).setup().get();
        EditText password = wall.findViewById(R.id.etPassword);
        // The existing password is put into the field before any edit.
        assertEquals("111111", password.getText().toString());

        // Five digits must be refused: the complete item shows a toast instead of saving.
        password.setText("12345");
        shadowOf(wall).clickMenuItem(R.id.complete);
        // The toast text is compared literally with the string in the app.
        assertEquals("请输入6位访问密码", ShadowToast.getTextOfLatestToast());
        // Six digits pass the check, so this complete item should save.
        password.setText("654321");
        shadowOf(wall).clickMenuItem(R.id.complete);
        // Waits until the server's record for this file holds the new password.
        SignedInApp.await(() -> "654321".equals(secret.securityWall.getAsJsonObject().get("password").getAsString()));
    }

    @Test
    public void doneOnAGroupFilesSecurityWallLeavesTheScreenOpen() throws Exception {
        // Seeded into the room, so the file appears in the room's file space and not only in
        // alice's own.
        NetDiskApi.File walled = seed("@alice:localhost", "minutes.pdf", roomId);
        // An empty password, so pressing done has nothing to check against six digits.
        walled.securityWall = JsonParser.parseString("{\"isForwardable\":true,\"isSharable\":false,\"isFavoriteable\":true,\"password\":\"\",\"deadline\":0}");
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens FileSpaceFragment in Room mode for roomId inside a FragmentContainerActivity
        // titled "Desk files".
        FragmentContainerActivity.Companion.start(host, FileSpaceFragment.class.getName(), "Desk files",
                FileSpaceFragment.Companion.args(com.syvonix.finochat.model.space.SpaceType.Room, roomId));
        Activity files = Robolectric.buildActivity(FragmentContainerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        awaitRow(files, "minutes").performClick();
        Activity detail = Robolectric.buildActivity(SpaceDetailActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.securityWallContainer).performClick();
        Activity wall = Robolectric.buildActivity(SpaceDetailSecurityWall.class, shadowOf(detail).getNextStartedActivity()).setup().get();

        // Pressing done with the empty password on a room file must not close the screen.
        shadowOf(wall).clickMenuItem(R.id.complete);
        // isFinishing stays false only if the activity never called finish during that click.
        assertTrue(!wall.isFinishing());
    }

    @Test
    public void aFilesReadRangeIsLimitedToTheChosenContacts() throws Exception {
        NetDiskApi.File secret = seed("@alice:localhost", "ranged.pdf", null);
        secret.securityWall = JsonParser.parseString("{\"isForwardable\":true,\"isSharable\":false,\"isFavoriteable\":true,\"password\":\"\",\"deadline\":0}");
        Activity detail = openDetail("ranged");
        detail.findViewById(R.id.securityWallContainer).performClick();
        // The wall screen is built straight from the detail's started intent.
        Activity wall = Robolectric.buildActivity(SpaceDetailSecurityWall.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // readRange starts the screen that chooses who may read the file.
        wall.findViewById(R.id.readRange).performClick();
        Intent intent = shadowOf(wall).getNextStartedActivity();
        assertEquals(ReadRangeActivity.class.getName(), intent.getComponent().getClassName());

        Activity range = Robolectric.buildActivity(ReadRangeActivity.class, intent).setup().get();
        // a contact picked alone joins the avatars: the list hears of a new item
        FileTagsAvatarAdapter avatars = new FileTagsAvatarAdapter(range);
        // The array's first slot counts notifications from this adapter after this point.
        int[] notified = SignedInApp.notifiedCount(avatars);
        avatars.add("@bob:localhost");
        // Adding one contact must notify once per item the adapter then holds.
        assertEquals(avatars.getItemCount(), notified[0]);
        // unticking select-all keeps the friends listed, only unchosen
        com.syvonix.finochat.netdisk.tagselector.adapter.FileTagsSelectorAdapter friends =
                new com.syvonix.finochat.netdisk.tagselector.adapter.FileTagsSelectorAdapter(range);
        // One friend and an empty second list; the Friend arguments are used as they stand.
        friends.setData(new ArrayList<>(Collections.singletonList(new com.syvonix.finochat.model.db.Friend("@bob:localhost", null, "Bob", false))),
                new ArrayList<>());
        // Waits for the adapter to take in the data, which may happen later.
        SignedInApp.await(() -> friends.getItemCount() == 1);
        int[] listed = SignedInApp.notifiedCount(friends);
        // Selecting all and then none must keep the friend listed, with only its choice cleared.
        friends.selectAll();
        friends.selectNothing();
        // The count of notifications must equal the item count, 1 here, after the two calls.
        assertEquals(friends.getItemCount(), listed[0]);
        // Opens the readable choice and then the contact picker on the range screen itself.
        range.findViewById(R.id.readableContainer).performClick();
        range.findViewById(R.id.fromContacts).performClick();
        Intent picker = shadowOf(range).getNextStartedActivityForResult().intent;
        // Answers the picker with one id and its display name, under the two extras the range
        // screen reads.
        shadowOf(range).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("EXTRA_RESULT_LIST", new ArrayList<>(Collections.singletonList("@bob:localhost")))
                .putStringArrayListExtra("EXTRA_RESULT_LIST_NAME", new ArrayList<>(Collections.singletonList("Bob"))));
        // Complete on the range screen returns the choice to the wall screen.
        shadowOf(range).clickMenuItem(R.id.complete);
        // Running the looper delivers that result before the wall's own complete is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Complete on the wall saves the readable range with the rest of the wall.
        shadowOf(wall).clickMenuItem(R.id.complete);

        // Passes once readableRange exists in the record and its JSON text contains bob's id.
        SignedInApp.await(() -> secret.securityWall.getAsJsonObject().has("readableRange")
                && secret.securityWall.getAsJsonObject().get("readableRange").toString().contains("@bob:localhost"));
    }

    @Test
    public void forwardingAFileToAGroupWithAPasswordPutsItThereBehindTheWall() throws Exception {
        Activity space = openFileSpace();
        // Opens the option dialog of bonds.pdf's row.
        awaitRow(space, "bonds").findViewById(R.id.ivMore).performClick();
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), space.getString(R.string.forward));
        // The forward item starts SpaceForwardActivity from a posted task, so the looper must run
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(space).getNextStartedActivity();
        assertEquals(SpaceForwardActivity.class.getName(), intent.getComponent().getClassName());

        Activity forward = Robolectric.buildActivity(SpaceForwardActivity.class, intent).setup().get();
        // sendToGroup opens a group picker for a result.
        forward.findViewById(R.id.sendToGroup).performClick();
        Intent picker = shadowOf(forward).getNextStartedActivityForResult().intent;
        // The picker's answer carries roomId, so the forward goes to that room.
        shadowOf(forward).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("EXTRA_RESULT_LIST", new ArrayList<>(Collections.singletonList(roomId))));
        ((android.widget.CompoundButton) forward.findViewById(R.id.btnSecureWall)).setChecked(true);
        // Running the looper makes that dialog the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) forward.findViewById(R.id.etPassword)).setText("246810");
        shadowOf(forward).clickMenuItem(R.id.complete);

        NetDiskApi disk = SignedInApp.server.service(NetDiskApi.class);
        // The forwarded copy is recorded under alice with the room's id, the original name and a
        // wall holding the chosen password.
        SignedInApp.await(() -> disk.filesOf("@alice:localhost").stream().anyMatch(f -> roomId.equals(f.roomId)
                && f.content.contains("bonds.pdf") && f.securityWall != null
                && "246810".equals(f.securityWall.getAsJsonObject().get("password").getAsString())));
    }

    @Test
    public void forwardingAFileWithNoContactOrGroupChosenAsksForOneAndSendsNothing() throws Exception {
        Activity space = openFileSpace();
        awaitRow(space, "bonds").findViewById(R.id.ivMore).performClick();
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), space.getString(R.string.forward));
        shadowOf(Looper.getMainLooper()).idle();
        // Reached the same way as in the previous test, through the forward item of bonds.pdf's
        // option dialog.
        Activity forward = Robolectric.buildActivity(SpaceForwardActivity.class, shadowOf(space).getNextStartedActivity()).setup().get();
        // The number of files on alice's disk before pressing complete.
        int kept = SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").size();

        // Complete without any chosen contact or group.
        shadowOf(forward).clickMenuItem(R.id.complete);
        // The toast must ask for a contact or group to be chosen.
        assertEquals(forward.getString(R.string.select_contact_group), ShadowToast.getTextOfLatestToast());
        // The count is checked right after the click, with no wait, and must not have grown.
        assertEquals(kept, SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").size());
    }

    @Test
    public void theOperationMonitorShowsAFilesLog() throws Exception {
        NetDiskApi.File traced = seed("@alice:localhost", "traced.pdf", null);
        // Tracing is switched on, so the detail offers the operation monitor.
        traced.traceable = true;
        // Logs one download by bob on this file, so the monitor has an entry to show.
        SignedInApp.server.service(NetDiskApi.class).record(traced, "DOWNLOAD", "@bob:localhost", null, Collections.<String>emptyList());
        Activity detail = openDetail("traced");
        // operationMonitorContainer on the detail starts the log screen, whose class is known only
        // from the intent.
        detail.findViewById(R.id.operationMonitorContainer).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        Activity log = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

        // contains matches part of a text, so the log line may hold more than the expected words.
        SignedInApp.await(() -> contains(laidOut(log), "下载文件"));
    }

    @Test
    public void aUsersPublicFilesAreListedFromTheProfilesRoute() throws Exception {
        // Only outlook.pdf is marked public; private-notes.pdf stays private on bob's disk.
        seed("@bob:localhost", "outlook.pdf", null).isPublic = true;
        seed("@bob:localhost", "private-notes.pdf", null);
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("type", "Public");
        args.putString("userId", "@bob:localhost");
        // The route form takes its arguments from the Bundle: the space type "Public" and the user
        // whose files to list.
        FragmentContainerActivity.Companion.startRoute(host, "/finonetdisk/fileSpaceFragment", "Bob", args);
        Activity files = Robolectric.buildActivity(FragmentContainerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        // The public file must appear as a row.
        assertNotNull(awaitRow(files, "outlook"));
        // Checked after outlook appears, so the list has already loaded; find sees only shown
        // views whose text is exactly "private-notes".
        assertTrue(find(files.getWindow().getDecorView(), "private-notes") == null);
    }

    @Test
    public void removingAFileFromMyPublicFilesUnpublishesIt() throws Exception {
        NetDiskApi.File shown = seed("@alice:localhost", "factsheet.pdf", null);
        shown.isPublic = true;
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Alice's own public files, opened in Public mode with her own id.
        FragmentContainerActivity.Companion.start(host, FileSpaceFragment.class.getName(), "Public",
                FileSpaceFragment.Companion.args(com.syvonix.finochat.model.space.SpaceType.Public, "@alice:localhost"));
        Activity files = Robolectric.buildActivity(FragmentContainerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        awaitRow(files, "factsheet").findViewById(R.id.ivMore).performClick();
        // Delete on a row of this list.
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), files.getString(R.string.delete));
        // Running the looper shows the confirmation dialog, which the next line confirms.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The record must lose its public mark.
        SignedInApp.await(() -> !shown.isPublic);
        // The file itself must still be on her disk.
        assertTrue(SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").contains(shown));
    }

    @Test
    public void groupFilesListTheGroupsAndARoomsFiles() throws Exception {
        // Gives the room a file for its list to show.
        seed("@alice:localhost", "minutes.pdf", roomId);
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // GroupListFragment needs no arguments here.
        FragmentContainerActivity.Companion.start(host, GroupListFragment.class.getName(), "Groups", null);
        Activity groups = Robolectric.buildActivity(FragmentContainerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        AtomicReference<View> row = new AtomicReference<>();
        SignedInApp.await(() -> {
            // The room appears under its name, "Desk files", from startServers.
            row.set(find(laidOut(groups), "Desk files"));
            return row.get() != null;
        });
        row.get().performClick();
        // Tapping the room starts another FragmentContainerActivity for its files.
        Intent intent = shadowOf(groups).getNextStartedActivity();
        Activity files = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        // The room's file list must show the seeded minutes.pdf.
        assertNotNull(awaitRow(files, "minutes"));
    }

    private static AppCompatActivity openSharedDisk() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Same entry as in sharedDiskListsItsGroupsFilesAndOpensOne, with the same second
        // argument.
        ServiceFactory.getInstance().getSwanManager().shareDiskActivity(host, true);
        AppCompatActivity disk = Robolectric.buildActivity(SharedDiskActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Returns only once the rates.xlsx row is laid out on screen.
        SignedInApp.await(() -> find(laidOut(disk), "rates") != null);
        return disk;
    }

    @Test
    public void searchingTheSharedDiskFindsAFileByName() throws Exception {
        AppCompatActivity disk = openSharedDisk();
        // ll_search reveals the search box.
        disk.findViewById(R.id.ll_search).performClick();
        // Running the looper completes the step that reveals the box before text is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) disk.findViewById(R.id.et_search)).setText("rat");
        // idleFor moves the looper's clock 500 ms ahead, so any search posted with a delay up to
        // that length runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        AtomicReference<View> row = new AtomicReference<>();
        SignedInApp.await(() -> {
            // The result is searched for inside fl_search only, so the row of the main list does
            // not count.
            row.set(find(laidOut(disk).findViewById(R.id.fl_search), "rates"));
            return row.get() != null;
        });
        row.get().performClick();
        // The result opens the shared file's detail screen.
        assertEquals(SharedDetailActivity.class.getName(), shadowOf(disk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadingToTheSharedDiskPutsTheFileInTheChosenGroup() throws Exception {
        AppCompatActivity disk = openSharedDisk();
        // The shared upload service must be bindable before the upload screens bind to it.
        bindable(ShareFileUploadService.class);
        // menu_upload starts UploadFileActivity.
        shadowOf(disk).clickMenuItem(R.id.menu_upload);
        Intent intent = shadowOf(disk).getNextStartedActivity();
        assertEquals(UploadFileActivity.class.getName(), intent.getComponent().getClassName());
        AppCompatActivity upload = Robolectric.buildActivity(UploadFileActivity.class, intent).setup().get();
        // Chooses the group by the name that startServers gave it.
        find(laidOut(upload), "Research").performClick();
        // Picks the net_inner option; the final check expects netdiskType "1" after this choice.
        find(laidOut(upload), upload.getString(R.string.net_inner)).performClick();
        // Running the looper finishes these clicks before picking the file.
        shadowOf(Looper.getMainLooper()).idle();

        // Written to the cache directory in the same way as in uploadFromToolbar.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "yields.csv");
        Files.write(file.toPath(), "2y,5y,10y".getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        upload.findViewById(R.id.bt_choose_upload_file).performClick();
        // Same picker item as on the toolbar path.
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), upload.getString(R.string.fc_upload_files_from_native));
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        // After the picker's answer the upload screen starts the upload list.
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent list = shadowOf(upload).getNextStartedActivity();
        assertEquals(UploadListActivity.class.getName(), list.getComponent().getClassName());
        // The controller is kept so the list can be destroyed later.
        org.robolectric.android.controller.ActivityController<UploadListActivity> uploads = Robolectric.buildActivity(UploadListActivity.class, list).setup();

        NetDiskApi server = SignedInApp.server.service(NetDiskApi.class);
        // Passes once the server's shared files hold yields.csv in the chosen group with
        // netdiskType "1".
        SignedInApp.await(() -> server.sharedFiles.values().stream()
                .anyMatch(f -> "yields.csv".equals(f.fileName) && "research".equals(f.group) && "1".equals(f.netdiskType)));
        // the closed list lets go of the upload service
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        uploads.destroy();
        // Closing the list must unbind exactly one connection.
        assertEquals(bound - 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void theGlobalSearchFindsADiskFileAndOpensItsDetail() throws Exception {
        Activity space = openFileSpace();
        // The file space is opened and waited for first; the global search is run only after that.
        awaitRow(space, "bonds");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The chat UI manager's startSearch starts the global search screen.
        ServiceFactory.getInstance().getChatUIManager().startSearch(host);
        Activity search = Robolectric.buildActivity(com.syvonix.finochat.finosearch.ui.SearchActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(com.syvonix.finochat.finosearch.R.id.edt_search)).setText("bonds");

        AtomicReference<View> row = new AtomicReference<>();
        SignedInApp.await(() -> {
            // The row is searched for inside the global search's result list only.
            row.set(find(laidOut(search).findViewById(com.syvonix.finochat.finosearch.R.id.rv_search_result), "bonds"));
            return row.get() != null;
        });
        row.get().performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        // A disk result opens the same detail as in the file space.
        assertEquals(SpaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity file = Robolectric.buildActivity(SpaceDetailActivity.class, detail).setup().get();
        // The detail shows the full name, extension included.
        assertEquals("bonds.pdf", ((TextView) file.findViewById(R.id.container).findViewById(R.id.title)).getText().toString());
    }

    private static View laidOut(Activity activity) {
        // The decor view is the whole window, so everything the activity shows gets laid out.
        View root = activity.getWindow().getDecorView();
        // Measured at an exact 1080x1920 every call, so list rows are bound the same way each
        // time.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    private static boolean contains(View view, String text) {
        // Unlike shows, this matches part of a text, which suits longer lines such as a log entry
        // or a capacity total.
        if (view instanceof TextView) return ((TextView) view).getText().toString().contains(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Keeps a message of the given type and content on alice's disk. */
    private static NetDiskApi.File seedMessage(String msgtype, String content) {
        Map<String, String> params = new HashMap<>();
        // Unlike seed, any msgtype and content may be given.
        params.put("msgtype", msgtype);
        params.put("content", content);
        NetDiskApi disk = SignedInApp.server.service(NetDiskApi.class);
        // Always on alice's disk, with size 64.
        String id = disk.addUpload("@alice:localhost", params, null, 64);
        return disk.filesOf("@alice:localhost").stream().filter(f -> f.netdiskID.equals(id)).findFirst().get();
    }

    @Test
    public void anImageFilesDetailShowsThePictureAndOpensTheViewer() throws Exception {
        // An image message with an mxc url, so the detail can show a picture.
        seedMessage("m.image", "{\"msgtype\":\"m.image\",\"body\":\"curve.png\",\"url\":\"mxc://localhost/curve\",\"info\":{\"size\":64,\"mimetype\":\"image/png\"}}");
        Activity detail = openDetail("curve");
        // The picture is expected as the first child of R.id.container.
        View picture = ((ViewGroup) detail.findViewById(R.id.container)).getChildAt(0);
        assertTrue(picture instanceof android.widget.ImageView);
        picture.performClick();
        // The viewer lives in another module, so it is checked by its full class name.
        assertEquals("com.syvonix.finochatmessage.chat.ui.ImageVideoViewerActivity", shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoFilesDetailShowsItsPlayButtonAndOpensTheViewer() throws Exception {
        // A video message; its detail must show a play button.
        seedMessage("m.video", "{\"msgtype\":\"m.video\",\"body\":\"briefing.mp4\",\"url\":\"mxc://localhost/briefing\",\"info\":{\"size\":64,\"mimetype\":\"video/mp4\"}}");
        Activity detail = openDetail("briefing");
        View container = detail.findViewById(R.id.container);
        // ic_play must be visible on the container.
        assertEquals(View.VISIBLE, container.findViewById(R.id.ic_play).getVisibility());
        ((ViewGroup) container).getChildAt(0).performClick();
        assertEquals("com.syvonix.finochatmessage.chat.ui.ImageVideoViewerActivity", shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTextFilesDetailShowsTheTextAndOpensTheTextViewer() throws Exception {
        // A text message whose body has no extension, so the row shows all of it.
        seedMessage("m.text", "{\"msgtype\":\"m.text\",\"body\":\"coupon reminder\"}");
        Activity detail = openDetail("coupon reminder");
        // For text the container's first child is a TextView with the body.
        TextView text = (TextView) ((ViewGroup) detail.findViewById(R.id.container)).getChildAt(0);
        assertEquals("coupon reminder", text.getText().toString());
        text.performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.syvonix.finochat.modules.common.TextViewerActivity", viewer.getComponent().getClassName());
        // The body is handed to the viewer in EXTRA_TEXT.
        assertEquals("coupon reminder", viewer.getStringExtra("EXTRA_TEXT"));
    }

    @Test
    public void thePrivateFilesEndWithTheDisksCapacity() throws Exception {
        NetDiskApi disk = SignedInApp.server.service(NetDiskApi.class);
        long quota = disk.quota;
        // The L makes the product long: 5*1024*1024*1024 = 5,368,709,120, which would overflow an
        // int, whose maximum is 2,147,483,647.
        disk.quota = 5L * 1024 * 1024 * 1024;
        try {
            Activity space = openFileSpace();
            // The expected text is made by the app's own formatter, so the test does not depend on
            // how sizes are written.
            String total = com.syvonix.finochat.components.text.FileFormatKt.formatFileSize(disk.quota);
            assertTrue(awaitRow(space, "bonds") != null);
            androidx.recyclerview.widget.RecyclerView list = space.findViewById(R.id.rvFiles);
            SignedInApp.await(() -> {
                // Scrolls to the last item on every poll, so the end of the list is bound once the
                // data arrives.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                // A substring check, since the total may stand inside a longer line.
                return contains(laidOut(space).findViewById(R.id.rvFiles), total);
            });
        } finally {
            disk.quota = quota;
        }
    }

    @Test
    public void reopeningTheFileSpaceSyncsFilesAddedOnAnotherDevice() throws Exception {
        Activity space = openFileSpace();
        awaitRow(space, "bonds");
        // Added after the first open, as if from another device; only a reload can bring it in.
        seed("@alice:localhost", "tablet-scan.pdf", null);

        // Reopening must fetch the new file and keep the old ones.
        Activity again = Robolectric.buildActivity(space.getClass(), space.getIntent()).setup().get();
        assertNotNull(awaitRow(again, "tablet-scan"));
        assertNotNull(awaitRow(again, "bonds"));
    }

    @Test
    public void anExpiryPickedOnAFilesSecurityWallIsSaved() throws Exception {
        NetDiskApi.File expiring = seed("@alice:localhost", "expiring.pdf", null);
        // Deadline 0 and an empty password, so the expiry is the only change.
        expiring.securityWall = JsonParser.parseString("{\"isForwardable\":true,\"isSharable\":false,\"isFavoriteable\":true,\"password\":\"\",\"deadline\":0}");
        Activity detail = openDetail("expiring");
        detail.findViewById(R.id.securityWallContainer).performClick();
        Activity wall = Robolectric.buildActivity(SpaceDetailSecurityWall.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // btnFileExpiring opens a date picker dialog.
        wall.findViewById(R.id.btnFileExpiring).performClick();
        // Running the looper makes the picker the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        // Adds one day to now, so the picked date is always in the future.
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        android.widget.DatePicker date = datePicker(picker);
        // DatePicker and Calendar both count months from 0, so Calendar.MONTH can be passed as it
        // is.
        date.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        // The picker's confirm button is found by its literal text.
        find(picker, "确定").performClick();
        String shown = new java.text.SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        // startsWith lets the screen show a time after the date.
        assertTrue(((TextView) wall.findViewById(R.id.expireTime)).getText().toString().startsWith(shown));

        shadowOf(wall).clickMenuItem(R.id.complete);
        // 12 * 3600 * 1000 = 43,200,000 ms, so the saved deadline must lie more than 12 hours
        // after now.
        SignedInApp.await(() -> expiring.securityWall.getAsJsonObject().get("deadline").getAsLong() > System.currentTimeMillis() + 12 * 3600 * 1000L);
    }

    private static android.widget.DatePicker datePicker(View view) {
        // Same depth-first walk as menu; null when no DatePicker is under the view.
        if (view instanceof android.widget.DatePicker) return (android.widget.DatePicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.DatePicker found = datePicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void savingAFileFromItsOptionMenuPutsItInTheDownloads() throws Exception {
        AppCompatActivity space = (AppCompatActivity) openFileSpace();
        awaitRow(space, "bonds");
        // Saves a file this test uploaded itself, so it does not rely on the seeded ones.
        uploadFromToolbar(space, "statement.txt");
        awaitRow(space, "statement").findViewById(R.id.ivMore).performClick();
        // The save item is named by the fc_save_to_phone string.
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), space.getString(R.string.fc_save_to_phone));

        // DIRECTORY_DOWNLOADS is the platform's "Download" folder name, filled into the saved
        // message.
        String saved = space.getString(R.string.file_saved, android.os.Environment.DIRECTORY_DOWNLOADS);
        // Waits for any toast, then requires it to be exactly the saved message.
        SignedInApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritingAGroupFileCopiesItToMyDisk() throws Exception {
        // Bob's file in the room, so alice can only favourite it, not own it.
        seed("@bob:localhost", "agenda.pdf", roomId);
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentContainerActivity.Companion.start(host, FileSpaceFragment.class.getName(), "Desk files",
                FileSpaceFragment.Companion.args(com.syvonix.finochat.model.space.SpaceType.Room, roomId));
        Activity files = Robolectric.buildActivity(FragmentContainerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        awaitRow(files, "agenda").findViewById(R.id.ivMore).performClick();
        // Favourite is chosen from the option dialog.
        tapItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), files.getString(R.string.favorite));

        // The copy lands on alice's own disk with no room id.
        SignedInApp.await(() -> SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").stream()
                .anyMatch(f -> f.roomId == null && f.content.contains("agenda.pdf")));
    }

    @Test
    public void anAudioFilesDetailDownloadsItAndPlaysIt() throws Exception {
        // signIn returns the session, whose media cache is needed later.
        org.gallarel.androidsdk.MXSession session = SignedInApp.signIn("@alice:localhost");
        String content = "{\"msgtype\":\"m.audio\",\"body\":\"memo.amr\",\"info\":{\"mimetype\":\"audio/amr\",\"duration\":7000,\"size\":12}}";
        // Uploads raw bytes as an audio message; the content is URL-encoded because it travels in
        // the query string.
        com.syvonix.finochatapp.SignedInApp.upload(session, "not really amr".getBytes(StandardCharsets.UTF_8), "audio/amr",
                "?msgtype=m.audio&content=" + java.net.URLEncoder.encode(content, "UTF-8"));
        Activity space = openFileSpace();
        // The row is found by its duration text as the app formats 7000 ms.
        awaitRow(space, com.syvonix.finochat.utils.MediaMetaDataUtils.formatDuration(7000)).performClick();  // an audio row shows its length
        org.robolectric.android.controller.ActivityController<SpaceDetailActivity> opened =
                Robolectric.buildActivity(SpaceDetailActivity.class, shadowOf(space).getNextStartedActivity()).setup();
        Activity detail = opened.get();
        // Builds the download url the app uses for this file, from its server id.
        String url = com.syvonix.finochat.netdisk.rest.NetDiskApi.Companion.downloadUrl(
                disk("memo.amr").netdiskID, null, null);
        org.gallarel.androidsdk.db.MXMediasCache cache = session.getMediasCache();
        // Waits until the detail has downloaded the file into the session's media cache.
        SignedInApp.await(() -> cache.mediaCacheFile(url, "audio/amr") != null);

        // the device knows the file as a 3 s audio; tapping play starts it and the button turns to pause
        String path = cache.mediaCacheFile(url, "audio/amr").getAbsolutePath();
        // ShadowMediaPlayer plays only data sources registered ahead; this one lasts 3000 ms and
        // takes 0 ms to prepare.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("file://" + path),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        android.widget.ImageView play = detail.findViewById(R.id.container).findViewById(R.id.ic_play);
        play.performClick();
        // Running the looper carries out the prepare and start before the icon is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // getCreatedFromResId tells which drawable resource the button now shows.
        assertEquals(R.drawable.pause_white, shadowOf(play.getDrawable()).getCreatedFromResId());

        // closing the screen releases the player, which stops watching the volume settings
        android.net.Uri settings = android.provider.Settings.System.CONTENT_URI;
        // The number of observers on system settings while the player is alive.
        int watching = shadowOf(detail.getContentResolver()).getContentObservers(settings).size();
        opened.destroy();
        // Destroying the screen must remove exactly one of them.
        assertEquals(watching - 1, shadowOf(detail.getContentResolver()).getContentObservers(settings).size());
    }

    private static NetDiskApi.File disk(String name) {
        // Looks only at alice's disk; get() throws if no file matches.
        return SignedInApp.server.service(NetDiskApi.class).filesOf("@alice:localhost").stream()
                .filter(f -> f.content.contains("\"" + name + "\"")).findFirst().get();
    }
}
