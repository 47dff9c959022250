/*
 * Lets a room admin rename a room. start() puts the room and user ids into an Intent; onCreate
 * resolves the session and room from them and fills an editor with the current name. The save menu
 * item trims and checks the text, adds a leading # for channels and sends the rename through the
 * room. The shared callback shows failures as toasts, and on success sets RESULT_OK and closes. A
 * missing id, session or room, or a user who is not admin, closes the activity before the view is
 * built.
 */
package com.syvonix.finochatmessage.detail.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.syvonix.finochat.modules.base.BaseActivity;
import com.syvonix.finochat.repository.matrix.ChannelKt;
import com.syvonix.finochat.repository.matrix.RoomUtils;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.Utils;
import com.syvonix.finochatmessage.R;
import com.syvonix.utility.views.ClearableEditText;

import org.jetbrains.anko.ToastsKt;
import org.jetbrains.annotations.NotNull;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.MatrixError;

public class RoomNameModifyActivity extends BaseActivity {
    /**
     * Key under which start() stores the user id; its string value differs from the constant's
     * name, so readers must use this constant rather than the literal name.
     */
    private static final String EXTRA_USER_ID = "EXTRA_ID";
    public static final String EXTRA_ROOM_ID = "EXTRA_ROOM_ID";
    private Room mRoom;
    /**
     * Current name as the user sees it, without the leading # for channels; modifyName compares
     * new input against this value.
     */
    private String mPreviousName;

    private ClearableEditText mEdtModify;

    /**
     * Sets mRoom and mPreviousName from the launching Intent. Each failed check calls finish() and
     * returns, leaving the fields unset, which is why onCreate checks isFinishing() before
     * initView touches them.
     */
    private void initData() {
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        final String roomId = intent.getStringExtra(EXTRA_ROOM_ID);
        if (TextUtils.isEmpty(roomId)) {
            finish();
            return;
        }
        final String userId = intent.getStringExtra(EXTRA_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            finish();
            return;
        }
        MXSession session = ServiceFactory.getInstance().getSessionManager().getSession(userId);
        if (session == null) {
            finish();
            return;
        }
        mRoom = session.getDataHandler().getRoom(roomId);
        if (mRoom == null) {
            finish();
            return;
        }
        if (!RoomUtils.isAdmin(userId, mRoom)) {
            finish();
            return;
        }
        mPreviousName = RoomUtils.getRoomDisplayName(this, session, mRoom, 2);
        // Channel names carry a leading #, which is stripped here and added back in modifyName, so
        // "#sales" is edited as "sales".
        if (mRoom.getState().isChannel && mPreviousName.startsWith("#")) {
            mPreviousName = mPreviousName.substring(1);
        }
    }

    private void initView() {
        final Toolbar toolbar = findViewById(R.id.toolbar_room_name_modify);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.fc_change_name) + ChannelKt.getRoomType(mRoom) + getString(R.string.fc_new_name));
        }

        // The prefill is cut to 16 characters to match the length filter set below, which is
        // applied only after setText; a 20-character name shows its first 16.
        String previous = mPreviousName.length() > 16 ? mPreviousName.substring(0, 16) : mPreviousName;

        mEdtModify = findViewById(R.id.edt_modify_room_name);
        mEdtModify.setText(previous);
        mEdtModify.setSelection(mEdtModify.getText().length());
        // Caps typed input at 16 characters and applies the newline filter from Utils.
        mEdtModify.setFilters(new InputFilter[]{Utils.getLengthFilter(16), Utils.getNewlineFilter()});

        if (mRoom.getState().isChannel) {
            // For channels, shows the prefix view so the user sees where the # that modifyName
            // adds will go.
            findViewById(R.id.channel_prefix).setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty trimmed input shows a prompt naming the lower-cased room type, and an unchanged
     * name shows a toast. Any other name is sent with mUpdateCallback handling the result, so a
     * channel named "sales" is sent as "#sales".
     */
    private void modifyName() {
        final String newName = mEdtModify.getText().toString().trim();
        if (newName.isEmpty()) {
            ToastsKt.toast(this, getString(R.string.enter_group_name, ChannelKt.getRoomType(mRoom).toLowerCase()));
            return;
        }
        if (TextUtils.equals(mPreviousName, newName)) {
            ToastsKt.toast(this, R.string.same_room_name_not_allowed);
        } else {
            String finalName = newName;
            if (mRoom.getState().isChannel) {
                finalName = "#" + finalName;
            }
            mRoom.updateName(finalName, mUpdateCallback);
        }
    }

    public static void start(Context context, String roomId, String userId) {
        final Intent intent = new Intent(context, RoomNameModifyActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }

    /**
     * Shared by every rename request; only success closes the screen, while each error path only
     * shows a toast and keeps the editor open for another try.
     */
    private final ApiCallback<Void> mUpdateCallback = new ApiCallback<Void>() {
        private void onDone(String message) {
            // Null or empty messages, as on success, show no toast.
            if (!TextUtils.isEmpty(message)) {

                Toast.makeText(RoomNameModifyActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSuccess(Void info) {
            onDone(null);
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onNetworkError(Exception e) {
            onDone(e.getLocalizedMessage());
        }

        @Override
        public void onMatrixError(MatrixError e) {
            // A 400 status shows a fixed message instead of the server's text.
            if (e.mStatus.intValue() == 400) {
                onDone("名称已存在");
            } else {
                onDone(e.getLocalizedMessage());
            }
        }

        @Override
        public void onUnexpectedError(Exception e) {
            onDone(e.getLocalizedMessage());
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_name_modify);
        initData();
        // initData finishes the activity when the room can't be edited
        if (isFinishing()) {
            return;
        }
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        // Saving does not consume the event; it is still passed on to the superclass.
        if (item.getItemId() == R.id.save) {
            modifyName();
        }
        return super.onOptionsItemSelected(item);
    }

}
