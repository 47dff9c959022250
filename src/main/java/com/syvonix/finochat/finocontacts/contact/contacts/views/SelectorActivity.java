/*
 * Lets the user pick contacts, then either hands the chosen user ids and names back to the caller,
 * opens the create-room settings page, or invites them into an existing room. The integer passed
 * as EXTRA_STATUS picks the mode: it sets single, multi or no selection, and decides what the
 * confirm button does. The current choice lives in mCandidatesAdapter and is shown by
 * mCandidateContainer. Contact lists come from a stack of fragments, and those fragments call back
 * through the ContactsCallback methods (onClicked, onRemoved, candidatesList, membersJoined). A
 * separate searcher activity can replace the whole selection through onActivityResult.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.syvonix.finochat.finocontacts.R;
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.ContactsAdapter;
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback;
import com.syvonix.finochat.finocontacts.contact.contacts.model.FragmentCallback;
import com.syvonix.finochat.finocontacts.contact.customed.SelectorContainerView;
import com.syvonix.finochat.model.db.Friend;
import com.syvonix.finochat.model.db.FriendDao;
import com.syvonix.finochat.modules.base.BaseActivity;
import com.syvonix.finochat.modules.room.detail.adapter.RoomDetailAvatarsAdapter;
import com.syvonix.finochat.repository.DbService;
import com.syvonix.finochat.repository.matrix.RoomExtKt;
import com.syvonix.finochat.repository.matrix.RoomUtils;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.Log;
import com.syvonix.utility.utils.ActivityKt;
import com.syvonix.utility.views.LoadingDialog;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.anko.ToastsKt;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.RoomMember;

/**
 * 联系人选择界面。
 */

@SuppressLint("CheckResult")
public class SelectorActivity extends BaseActivity implements ContactsCallback {

    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_STRANGER_SELECTABLE = "EXTRA_STRANGER_SELECTABLE";
    public static final String EXTRA_ME_SELECTABLE = "EXTRA_ME_SELECTABLE";
    public static final String EXTRA_ROOM_ID = "EXTRA_ROOM_ID";
    public static final String EXTRA_USERS_ID = "EXTRA_USERS_ID";
    public static final String EXTRA_NAMES_ID = "EXTRA_NAMES_ID";
    public static final String EXTRA_ROOM_FROM_ROOM_CREATE_NEW = "EXTRA_ROOM_FROM_ROOM_CREATE_NEW";
    public static final String EXTRA_RESULT_LIST = "EXTRA_RESULT_LIST";
    public static final String EXTRA_RESULT_LIST_NAME = "EXTRA_RESULT_LIST_NAME";

    /**
     * Values for EXTRA_STATUS. Any value not listed here, including a missing extra, falls into
     * the no-selection branch of initIntent.
     */
    public static final int EXTRA_STATUS_NONE = 0x00;

    public static final int EXTRA_STATUS_SINGLE_CHOOSE = 0x200;
    public static final int EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD = 0x201;
    public static final int EXTRA_STATUS_ROOM_ADDING_BY_SELECTOR = 0x300;
    public static final int EXTRA_STATUS_SHARE_CHANNEL_ADDING = 0x301;
    public static final int EXTRA_STATUS_ROOM_CREATE_BY_SELECTOR = 0x400;
    public static final int EXTRA_STATUS_ROOM_CREATE_FROM_ROOM = 0x500;
    public static final int EXTRA_STATUS_ROOM_FOR_RESULT = 0x600;

    /**
     * Request codes for results handled in onActivityResult: one for the searcher activity and one
     * for the create-room settings page.
     */
    public static final int REQ_CODE_CONTACT_SEARCHER_RESULT = 0x1001;
    public static final int REQ_CODE_CREATE_GROUP_ROOM = 0x01;

    private static final String LOG_TAG = "SelectorActivity";

    /**
     * Both flags default to true and are overwritten from the intent in initIntent. The fragments
     * read them through isStrangerSelectable() and isMeSelectable().
     */
    private boolean isStrangerSelectable = true;
    private boolean isMeSelectable = true;
    /**
     * Holds one of ContactsAdapter.NONE, SINGLE or MULTI. It is set in initIntent from mStatus and
     * sets mMaxCount in initCandidates.
     */
    @ContactsAdapter.SELECTABLE
    private int mSelectorMode;
    private int mStatus;
    /**
     * Upper bound passed to the container's button view: 0, 1 or 999 depending on mSelectorMode.
     */
    private int mMaxCount;

    private MXSession mSession;
    private Room mRoom;

    private LoadingDialog mLoadingDialog;

    /**
     * Both of these are assigned only in initCandidates, so they stay null in the no-selection
     * mode. mCandidatesAdapter also stays null in business-card mode.
     */
    private SelectorContainerView mCandidateContainer;
    private RoomDetailAvatarsAdapter mCandidatesAdapter;

    /**
     * The last element is the visible fragment. Index 0 is the ReContactsFragment added by
     * initFirstFragment, and it is never popped.
     */
    private List<Fragment> mFragmentStack = new ArrayList<>(4);
    /**
     * Ids of users who already belong to the target. For room-based modes these are the room's
     * active members. When creating a room from scratch it holds the own user id. It is passed to
     * the searcher and returned live by membersJoined().
     */
    private ArrayList<String> mMembersJoined = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.finocontacts_activity_contacts_selector);
        mLoadingDialog = new LoadingDialog(this, getString(R.string.fc_is_loading));

        // mStatus must be read before initIntent, because that method switches on it.
        mStatus = getIntent().getIntExtra(EXTRA_STATUS, EXTRA_STATUS_NONE);

        initIntent();
    }

    /**
     * Pushes a fragment and hides the one below it rather than replacing it, so its state survives
     * a later backToFragment. There must already be a fragment on the stack, or the size - 2 index
     * is out of range.
     */
    private void addFragment(Fragment fragment) {
        mFragmentStack.add(fragment);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(mFragmentStack.get(mFragmentStack.size() - 2));
        fragmentTransaction.add(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Starts the selector in multi-select mode for inviting people into the given room. The room's
     * active members are preloaded as the selection in initIntent.
     */
    public static void addMembers(Context context, String roomId) {
        context.startActivity(new Intent(context, SelectorActivity.class)
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_TITLE, context.getString(R.string.add_members))
                .putExtra(EXTRA_STATUS, SelectorActivity.EXTRA_STATUS_ROOM_ADDING_BY_SELECTOR));
    }

    /**
     * Same as addMembers, but with the shared-channel status. initIntent treats that status the
     * same way.
     */
    public static void addMembersSharedChannel(Context context, String roomId) {
        context.startActivity(new Intent(context, SelectorActivity.class)
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_TITLE, context.getString(R.string.add_members))
                .putExtra(EXTRA_STATUS, SelectorActivity.EXTRA_STATUS_SHARE_CHANNEL_ADDING));
    }

    /**
     * Undoes addFragment: shows the fragment below the top one, hides the top one, and drops it
     * from the stack. Callers must make sure at least two fragments are on the stack.
     */
    private void backToFragment() {
        ActivityKt.hideSoftInput(this);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.show(mFragmentStack.get(mFragmentStack.size() - 2));
        fragmentTransaction.hide(mFragmentStack.get(mFragmentStack.size() - 1));
        fragmentTransaction.commit();

        mFragmentStack.remove(mFragmentStack.size() - 1);
    }

    /**
     * Returns a one-element id list and a one-element name list to the caller, then finishes. Both
     * single-contact paths of business-card mode end here.
     */
    private void businessCardFinish(@NonNull String userId,
                                    @NonNull String userName) {
        ArrayList<String> resultList = new ArrayList<>();
        resultList.add(userId);
        ArrayList<String> resultListName = new ArrayList<>();
        resultListName.add(userName);

        Intent intent = new Intent().putStringArrayListExtra(EXTRA_RESULT_LIST, resultList)
                .putStringArrayListExtra(EXTRA_RESULT_LIST_NAME, resultListName);

        mLoadingDialog.dismiss();
        SelectorActivity.this.setResult(RESULT_OK, intent);
        SelectorActivity.this.finish();
    }

    /**
     * Runs when the confirm button is tapped, or after the searcher reports that selection is
     * finished. Each branch dismisses the loading dialog it shows, either here, in
     * gotoRoomCreateSettingPage, or in the invite callback.
     */
    private void clickSubmitButton() {
        mLoadingDialog.show();

        final HashMap<String, String> membersWithNameMap = mCandidatesAdapter.getMembersWithNameMap();
        // The key set and values of the same unmodified HashMap iterate in matching order, so
        // index i of members lines up with index i of nameList.
        final ArrayList<String> members = new ArrayList<>(membersWithNameMap.keySet());

        // Result-returning modes just hand back ids and names. Every other mode either builds a
        // new room or invites into mRoom.
        if(mStatus == EXTRA_STATUS_ROOM_FOR_RESULT || mStatus == EXTRA_STATUS_SINGLE_CHOOSE){
            ArrayList<String> nameList = new ArrayList<>(membersWithNameMap.values());

            Intent intent = new Intent().putStringArrayListExtra(EXTRA_RESULT_LIST, members)
                    .putStringArrayListExtra(EXTRA_RESULT_LIST_NAME, nameList);

            mLoadingDialog.dismiss();
            SelectorActivity.this.setResult(RESULT_OK, intent);
            SelectorActivity.this.finish();
        }else{
            // With no room, a brand-new room is created from the selection alone.
            if (mRoom == null) {
                gotoRoomCreateSettingPage(null);
            } else {
                final RoomState roomState = mRoom.getState();
                // In a direct chat, the other party is added to the selection, so a group is
                // created that contains both of them and the picked contacts.
                if (roomState != null && roomState.is_direct) {
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(RoomUtils.getDirectChatUserId(roomState, mSession.getMyUserId()));
                    gotoRoomCreateSettingPage(arrayList);
                } else {
                    if (roomState != null) {
                        // When the caller asked for a new room, every active member id of the
                        // current room is merged into the selection. Null members are skipped.
                        if (getIntent().getBooleanExtra(EXTRA_ROOM_FROM_ROOM_CREATE_NEW, false)) {
                            Collection<RoomMember> roomMemberCollection = mSession.getDataHandler().getRoom(roomState.roomId).getActiveMembers();
                            ArrayList<String> memberIdList = new ArrayList<>();
                            for (RoomMember roomMember : roomMemberCollection) {
                                if (null != roomMember) {
                                    memberIdList.add(roomMember.getUserId());
                                }
                            }
                            gotoRoomCreateSettingPage(memberIdList);
                        } else {
                            // Rooms that need approval to join get an early "invitation sent"
                            // toast. The invite is still sent right after.
                            if (mRoom.getState().getPowerLevels().join_group_verify) {
                                Toast.makeText(this, R.string.invitation_sent, Toast.LENGTH_SHORT).show();
                            }
                            mRoom.invite(members, roomAddingCallback());
                        }
                    }
                }

            }
        }
    }

    /**
     * Starts multi-select for a new room. Strangers are explicitly selectable, and initIntent
     * records the own user id as already joined.
     */
    public static void createRoom(Context context) {
        context.startActivity(new Intent(context, SelectorActivity.class)
                .putExtra(SelectorActivity.EXTRA_TITLE, context.getString(R.string.select_contacts))
                .putExtra(SelectorActivity.EXTRA_STRANGER_SELECTABLE, true)
                .putExtra(SelectorActivity.EXTRA_STATUS, SelectorActivity.EXTRA_STATUS_ROOM_CREATE_BY_SELECTOR));
    }

    public static void createRoomFromRoom(Activity activity,
                                          String roomId,
                                          boolean roomCreateNeed,
                                          Integer requestCode) {
        Intent intent = new Intent(activity, SelectorActivity.class)
                .putExtra(SelectorActivity.EXTRA_ROOM_ID, roomId)
                .putExtra(SelectorActivity.EXTRA_TITLE, activity.getString(R.string.select_contacts))
                .putExtra(SelectorActivity.EXTRA_ROOM_FROM_ROOM_CREATE_NEW, roomCreateNeed)
                .putExtra(SelectorActivity.EXTRA_STATUS, SelectorActivity.EXTRA_STATUS_ROOM_CREATE_FROM_ROOM);

        // A null request code means the caller does not want a result, so a plain startActivity is
        // used.
        if(requestCode == null){
            activity.startActivity(intent);
        }else{
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Merges the adapter's selection with the extra ids through a HashSet, which drops duplicates
     * but does not keep order. For example, a selection of [a, b] plus extras [b, c] sends {a, b,
     * c}. The result of that page comes back as REQ_CODE_CREATE_GROUP_ROOM.
     */
    private void gotoRoomCreateSettingPage(ArrayList<String> members) {
        mLoadingDialog.dismiss();

        HashSet<String> membersSet = new HashSet<>(mCandidatesAdapter.getMembers());
        if (members != null) {
            membersSet.addAll(members);
        }

        ArrayList<String> selectedMembers = new ArrayList<>(membersSet);

        // A null roomId tells the settings page there is no source room.
        String roomId = mRoom == null ? null : mRoom.getRoomId();

        Postcard postcard  = ARouter.getInstance().build("/finoroom/createRoomSettingActivity")
                .withString("roomId", roomId)
                .withString("userId", mSession.getMyUserId())
                .withStringArrayList("members", selectedMembers);
        postcard.navigation(this, REQ_CODE_CREATE_GROUP_ROOM);
    }

    private void initCandidates() {
        switch (mSelectorMode) {
            case ContactsAdapter.NONE:
                mMaxCount = 0;
                break;

            case ContactsAdapter.SINGLE:
                mMaxCount = 1;
                break;

            case ContactsAdapter.MULTI:
                mMaxCount = 999;
                break;
        }

        mCandidateContainer = findViewById(R.id.contracts_candidate_container);
        // Business-card mode hides the candidate bar and never creates an adapter, because a
        // single tap confirms through a dialog instead.
        if(mSelectorMode == ContactsAdapter.NONE || mStatus == EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD){
            mCandidateContainer.setVisibility(View.GONE);
        }else{
            mCandidateContainer.refreshButtonView(0, mMaxCount);

            // After the first tap, further taps on confirm are ignored for six seconds, so a
            // double tap cannot submit twice. The subscription is bound to the activity lifecycle.
            RxView.clicks(mCandidateContainer.getConfirmBtn())
                    .compose(bindToLifecycle())
                    .throttleFirst(6, TimeUnit.SECONDS)
                    .subscribe(o -> clickSubmitButton());

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            mCandidatesAdapter = new RoomDetailAvatarsAdapter(this);
            mCandidateContainer.setAdapter(mCandidatesAdapter);
            // Tapping an avatar in the bar deselects that user through the same path as a
            // fragment-side removal, then refreshes the visible list.
            mCandidatesAdapter.onItemClickListener = (s, position) -> removedUserClick(s);
            findViewById(R.id.contracts_candidate_container).setVisibility(View.VISIBLE);
        }
    }

    private void initFirstFragment() {
        ReContactsFragment firstFragment = new ReContactsFragment();
        // The external-forward flag is set only by selectForResult when its request code equals
        // 260, and it is handed to the first fragment.
        boolean isForward = getIntent().getBooleanExtra("message_forward_to_external", false);
        if (isForward) {
            firstFragment.setForExternalUser(true);
        } else {
            firstFragment.setForExternalUser(false);
        }
        mFragmentStack.add(firstFragment);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, firstFragment);
        fragmentTransaction.commit();
    }

    private void initIntent() {
        // The session is fetched before the switch because the room-create case needs the own user
        // id.
        mSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();

        // Each selecting mode calls initViews, which builds the candidate bar, searcher and
        // toolbar. The no-selection mode only adds the first fragment.
        switch (mStatus) {
            case EXTRA_STATUS_SINGLE_CHOOSE:
            case EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD:
                mSelectorMode = ContactsAdapter.SINGLE;
                initViews();
                break;

            case EXTRA_STATUS_ROOM_ADDING_BY_SELECTOR:
            case EXTRA_STATUS_SHARE_CHANNEL_ADDING:
                mSelectorMode = ContactsAdapter.MULTI;
                initViews();
                break;

            case EXTRA_STATUS_ROOM_CREATE_BY_SELECTOR:
                mSelectorMode = ContactsAdapter.MULTI;
                mMembersJoined.add(mSession.getMyUserId());
                initViews();
                break;

            case EXTRA_STATUS_ROOM_CREATE_FROM_ROOM:
            case EXTRA_STATUS_ROOM_FOR_RESULT:
                mSelectorMode = ContactsAdapter.MULTI;
                initViews();
                break;

            case EXTRA_STATUS_NONE:
            default:
                mSelectorMode = ContactsAdapter.NONE;
                initFirstFragment();
                break;
        }

        isStrangerSelectable = getIntent().getBooleanExtra(EXTRA_STRANGER_SELECTABLE, true);
        isMeSelectable = getIntent().getBooleanExtra(EXTRA_ME_SELECTABLE, true);

        // Preselected users take priority over a room id. selectForResult sends its ignore list
        // here, so those users show up as already chosen.
        if (getIntent().hasExtra(EXTRA_USERS_ID)) {
            final ArrayList<String> users = getIntent().getStringArrayListExtra(EXTRA_USERS_ID);
            mCandidatesAdapter.addAll(users);
            mCandidateContainer.refreshButtonView(mCandidatesAdapter.getItemCount(), mMaxCount);

            try{

                // Names are paired with users by index. For example, three names with two users
                // throws on the third lookup; that is caught and logged, and the first two pairs
                // stay in place.
                if(getIntent().hasExtra(EXTRA_NAMES_ID)){
                    final ArrayList<String> names = getIntent().getStringArrayListExtra(EXTRA_NAMES_ID);
                    for(int i=0; i<names.size(); i++){
                        mCandidatesAdapter.addMembersWithName(users.get(i), names.get(i));
                    }
                }

            }catch (Exception e){
                Log.e(LOG_TAG, "initIntent", e);
            }

        } else if (getIntent().hasExtra(EXTRA_ROOM_ID)) {
            String roomId = getIntent().getStringExtra(EXTRA_ROOM_ID);
            mRoom = mSession.getDataHandler().getRoom(roomId);

            Observable.fromIterable(mRoom.getActiveMembers())
                    .map(RoomMember::getUserId)
                    .subscribe(memberId -> mMembersJoined.add(memberId),
                            error -> Log.e(LOG_TAG, error, "initIntent"),
                            () -> {
                                mCandidatesAdapter.addAll(mMembersJoined);
                                mCandidateContainer.refreshButtonView(mCandidatesAdapter.getItemCount(),
                                        mMaxCount);
                            });
        }
    }

    /**
     * Opens the searcher with the already-joined ids, the current selection as parallel id and
     * name lists, the stranger flag and the status. The adapter can be null in business-card mode,
     * and then empty lists are sent.
     */
    private void initSearcherView() {
        RxView.clicks(findViewById(R.id.searcher))
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(o -> {
                    ArrayList<String> tempIds = new ArrayList<>();
                    ArrayList<String> names = new ArrayList<>();
                    if(mCandidatesAdapter != null){
                        for(Map.Entry<String, String> entry: mCandidatesAdapter.getMembersWithNameMap().entrySet()){
                            tempIds.add(entry.getKey());
                            names.add(entry.getValue());
                        }
                    }

                    ContactsSearcherActivity.startForResult(this,
                            REQ_CODE_CONTACT_SEARCHER_RESULT,
                            mMembersJoined,
                            tempIds,
                            names,
                            isStrangerSelectable,
                            mStatus);
                });
    }

    private void initViews() {
        initCandidates();
        initSearcherView();
        initToolBar((Toolbar) findViewById(R.id.toolbar), getIntent().getStringExtra(EXTRA_TITLE));

        initFirstFragment();
    }

    /**
     * Lets the top fragment redraw its checked state after the selection changed outside it. It
     * does nothing if the stack is empty or the fragment does not implement FragmentCallback.
     */
    private void notifyFragmentToRefresh() {
        if (mFragmentStack == null || mFragmentStack.size() == 0)
            return;

        Fragment fragment = mFragmentStack.get(mFragmentStack.size() - 1);
        if (fragment instanceof FragmentCallback) {
            ((FragmentCallback) fragment).onRefresh();
        }
    }

    /**
     * Convenience overload that keeps the current user selectable.
     */
    public static void selectForResult(Activity activity,
                                       ArrayList<String> ignoreList,
                                       ArrayList<String> ignoreNameList,
                                       boolean isStrangerSelectable,
                                       int reqCode){
        selectForResult(activity, ignoreList, ignoreNameList, isStrangerSelectable, true, reqCode);
    }

    private void removedUserClick(String userId) {
        onRemoved(userId);
        // Unlike notifyFragmentToRefresh, this assumes the stack is not empty. That holds whenever
        // the candidate bar exists, because initViews always adds the first fragment.
        Fragment fragment = mFragmentStack.get(mFragmentStack.size() - 1);
        if (fragment instanceof FragmentCallback) {
            ((FragmentCallback) fragment).onRefresh();
        }
    }

    /**
     * Callback for the room invite sent from clickSubmitButton. On success the activity finishes
     * with RESULT_OK. Each failure dismisses the dialog and shows its own toast.
     */
    private ApiCallback<Void> roomAddingCallback() {
        return new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                SelectorActivity.this.setResult(RESULT_OK);
                mLoadingDialog.dismiss();
                SelectorActivity.this.finish();
            }

            @Override
            public void onNetworkError(Exception e) {
                Log.e(LOG_TAG, "roomAddingCallback, onNetworkError", e);
                // The error callbacks marshal onto the UI thread before touching the dialog and
                // toasts. onSuccess does not do this.
                runOnUiThread(() -> {
                    mLoadingDialog.dismiss();
                    ToastsKt.toast(SelectorActivity.this, getString(R.string.network_abnormal));
                });
            }

            @Override
            public void onUnexpectedError(final Exception e) {
                Log.e(LOG_TAG, "roomAddingCallback, onUnexpectedError", e);
                runOnUiThread(() -> {
                    mLoadingDialog.dismiss();
                    ToastsKt.toast(SelectorActivity.this, getString(R.string.invite_unknown_reason));
                });
            }

            // the request failed
            @Override
            public void onMatrixError(MatrixError e) {
                Log.e(LOG_TAG, "roomAddingCallback, onMatrixError: " + e.mReason);
                runOnUiThread(() -> {
                    mLoadingDialog.dismiss();
                    ToastsKt.toast(SelectorActivity.this, getString(R.string.unable_invite_friends));
                });
            }
        };
    }

    /**
     * Starts a result-returning multi-select. The given ids and names become the preselected
     * candidates through EXTRA_USERS_ID and EXTRA_NAMES_ID, and the chosen ids and names return as
     * EXTRA_RESULT_LIST and EXTRA_RESULT_LIST_NAME.
     */
    public static void selectForResult(Activity activity,
                                       ArrayList<String> ignoreList,
                                       ArrayList<String> ignoreNameList,
                                       boolean isStrangerSelectable,
                                       boolean isMeSelectable,
                                       int reqCode){
        Intent intent = new Intent(activity, SelectorActivity.class)
                .putExtra(SelectorActivity.EXTRA_TITLE, activity.getString(R.string.select_contacts))
                .putExtra(SelectorActivity.EXTRA_STATUS, SelectorActivity.EXTRA_STATUS_ROOM_FOR_RESULT)
                .putStringArrayListExtra(SelectorActivity.EXTRA_USERS_ID, ignoreList)
                .putExtra(SelectorActivity.EXTRA_STRANGER_SELECTABLE, isStrangerSelectable)
                .putExtra(SelectorActivity.EXTRA_ME_SELECTABLE, isMeSelectable)
                .putStringArrayListExtra(EXTRA_NAMES_ID, ignoreNameList);

        if(reqCode == 260) {
            intent.putExtra("message_forward_to_external", true);
        }
        activity.startActivityForResult(intent, reqCode);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // API
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public List<String> candidatesList() {
        // Both of these modes have no adapter, so an empty list is returned instead of touching
        // mCandidatesAdapter.
        if (mSelectorMode == ContactsAdapter.NONE || mStatus == EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD)
            return new ArrayList<>();

        return mCandidatesAdapter.getMembers();
    }

    @Override
    public boolean isMeSelectable() {
        return isMeSelectable;
    }

    @Override
    public boolean isStrangerSelectable() {
        return isStrangerSelectable;
    }

    @Override
    public List<String> membersJoined() {
        // Returns the field itself, not a copy, so callers see later additions.
        return mMembersJoined;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Override
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed sub-activities leave the current selection untouched.
        if(resultCode != RESULT_OK){
            return;
        }

        switch (requestCode){
            case REQ_CODE_CREATE_GROUP_ROOM:
                // When the settings page reused an existing direct room, that room is opened once
                // it is ready, with CLEAR_TOP, and this activity finishes. If the store has no
                // such room, nothing happens and the selector stays open.
                if (data != null && data.getBooleanExtra("reuseDirectRoom", false)) {
                    final String roomId = data.getStringExtra("roomId");
                    Room room = mSession.getDataHandler().getStore().getRoom(roomId);
                    if (room != null) {
                        RoomExtKt.waitReady(room, (it) -> {
                            Postcard postcard = ARouter.getInstance().build("/finoroom/roomActivity")
                                    .withString("roomId", roomId)
                                    .withString("callId", null);
                            postcard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            postcard.navigation(this);
                            finish();
                            return null;
                        });
                    }

                } else {
                    // Otherwise the settings page's result is passed straight back to whoever
                    // launched the selector.
                    SelectorActivity.this.setResult(RESULT_OK, data);
                    SelectorActivity.this.finish();
                }
                break;

            case REQ_CODE_CONTACT_SEARCHER_RESULT:
                // In business-card mode only the first search hit is used, and it finishes
                // immediately without the confirm dialog.
                if(mStatus == EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD){
                    final List<String> idsForSearch = data.getStringArrayListExtra("FORWARD_MULTI_SEARCH_RESULT_IDS");
                    final List<String> names = data.getStringArrayListExtra("FORWARD_MULTI_SEARCH_RESULT_USERNAME");

                    businessCardFinish(idsForSearch.get(0), names.get(0));
                }else{
                    // The search result replaces the whole selection. It is replayed through
                    // onClicked so the stranger check and single-mode rules still apply. In single
                    // mode each call clears the previous pick, so for hits [x, y] only y remains.
                    mCandidatesAdapter.clearAllNotify();
                    mCandidateContainer.refreshButtonView(0, mMaxCount);

                    int index = 0;
                    final List<String> idsForSearch = data.getStringArrayListExtra("FORWARD_MULTI_SEARCH_RESULT_IDS");
                    final List<String> names = data.getStringArrayListExtra("FORWARD_MULTI_SEARCH_RESULT_USERNAME");
                    for(String name: names){
                        onClicked(idsForSearch.get(index), name);
                        index++;
                    }

                    notifyFragmentToRefresh();

                    // The searcher can ask for an immediate submit, which runs the same path as
                    // the confirm button.
                    if(data.getBooleanExtra("FORWARD_MULTI_FINISHED_SELECTING", false)){
                        clickSubmitButton();
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back pops one fragment while more than the first is on the stack, and only then closes
        // the activity.
        if (mFragmentStack.size() > 1) {
            backToFragment();
        } else {
            finish();
        }
    }

    @Override
    public void onClicked(final String userId, final String displayName) {
        // FriendDao.load returning null means the user is not a friend, so the tap is rejected
        // with a toast.
        if (!isStrangerSelectable) {
            // 不允许选择非好友
            Friend friend = DbService.INSTANCE.getDaoSession().getFriendDao().load(userId);
            if (friend == null) {
                ToastsKt.toast(this, getString(R.string.add_friend_first));
                return;
            }
        }
        if (mStatus == EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD) {
            // The friend's remark is looked up by ToFcid on an IO thread, falling back to
            // displayName. The confirm dialog then opens on the main thread. The dialog text shows
            // displayName, but the name sent back is the looked-up one.
            Observable.fromCallable(() -> {
                final Friend f = DbService.INSTANCE.getDaoSession().getFriendDao()
                        .queryBuilder()
                        .where(FriendDao.Properties.ToFcid.eq(userId))
                        .unique();
                return f != null && f.remark != null ? f.remark : displayName;
            })
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(name -> new AlertDialog.Builder(SelectorActivity.this)
                            .setMessage(getString(R.string.confirm_send_business_card, displayName))
                            .setPositiveButton(getString(R.string.fc_confirm),
                                    (dialogInterface, index) -> businessCardFinish(userId, name))
                            .setNegativeButton(getString(R.string.fc_cancel), null)
                            .create().show(),
                            e -> Log.e(LOG_TAG, "Convert userId to name failed in BusinessCard."));
            return;
        }

        // Single mode toggles: tapping the chosen user clears the selection, and tapping anyone
        // else replaces it.
        if (mSelectorMode == ContactsAdapter.SINGLE) {
            if (mCandidatesAdapter.getMembers().contains(userId)) {
                mCandidatesAdapter.clearAllNotify();
                mCandidateContainer.refreshButtonView(0, mMaxCount);
                return;
            } else {
                mCandidatesAdapter.clearAll();
            }
        }

        mCandidatesAdapter.addMembersWithName(userId, displayName);
        mCandidateContainer.smoothScrollToLast(mCandidatesAdapter.getMembers());
        mCandidateContainer.refreshButtonView(mCandidatesAdapter.getMembers(), mMaxCount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRemoved(final String userId) {

        // When creating from a room, users who were already members cannot be deselected. In that
        // mode they were preloaded from the room, so this keeps them in the new room.
        if (mStatus == EXTRA_STATUS_ROOM_CREATE_FROM_ROOM) {
            if (mMembersJoined.contains(userId)) {
                return;
            }
        }
        mCandidatesAdapter.itemRemove(userId);
        mCandidateContainer.refreshButtonView(mCandidatesAdapter.getItemCount(), mMaxCount);
    }

    @Override
    public void pushFragment(Fragment fragment) {
        addFragment(fragment);
    }

    @Override
    public int selectStatus() {
        // Returns the selector mode (NONE, SINGLE or MULTI), not the EXTRA_STATUS value.
        return mSelectorMode;
    }
}
