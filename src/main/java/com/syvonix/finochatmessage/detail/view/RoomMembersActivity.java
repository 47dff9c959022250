/*
 * Shows a room's members as a letter-indexed list and, depending on the page type in the intent,
 * lets the user browse them, pick one or several to mention or return, kick chosen members, or
 * hand the owner power level to another member. onCreate resolves the session and room from the
 * intent and loads active members off the main thread. It filters and wraps them for the page
 * type, and onLoadComplete sorts them, moves admins to the top and feeds the adapter, the letter
 * sidebar and the pinned section header. mFinalWrappers holds every loaded member and
 * mRoomMemberWrappers the members currently shown, which the debounced search rebuilds from the
 * former. Selections arrive through the adapter's EventCallback and are mirrored into an avatar
 * strip. They end in a result intent with parallel id and name lists, in kick requests, or in a
 * power-level update.
 */
package com.syvonix.finochatmessage.detail.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.components.text.StringExtKt;
import com.syvonix.finochat.modules.base.BaseActivity;
import com.syvonix.finochat.modules.room.detail.adapter.RoomDetailAvatarsAdapter;
import com.syvonix.finochat.modules.room.detail.model.RoomMemberWrapper;
import com.syvonix.finochat.modules.room.detail.tools.PinyinComparator;
import com.syvonix.finochat.modules.room.detail.tools.PromptDialogFragment;
import com.syvonix.finochat.repository.eventbus.RoomManagementFinishEvent;
import com.syvonix.finochat.repository.eventbus.RxBus;
import com.syvonix.finochat.repository.matrix.ChannelKt;
import com.syvonix.finochat.repository.matrix.RoomExtKt;
import com.syvonix.finochat.repository.matrix.RoomUtils;
import com.syvonix.finochat.services.ICallsManager;
import com.syvonix.finochat.services.IFriendInfoManager;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.Log;
import com.syvonix.finochat.widget.SideBar;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.detail.adapter.RoomMembersAdapter;
import com.syvonix.utility.views.ClearableEditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView;
import com.jakewharton.rxbinding2.view.RxView;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import kotlin.collections.SetsKt;

import org.jetbrains.anko.ToastsKt;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.PowerLevels;
import org.gallarel.androidsdk.rest.model.RoomMember;

public class RoomMembersActivity extends BaseActivity implements RoomMembersAdapter.EventCallback {

    private static final String TAG = "RoomMembersActivity";

    /**
     * Restricts the page-type arguments of start and startForResult to the six constants below;
     * the page type decides which members isValidRoomMember keeps, whether multi-select is on and
     * what the confirm button does.
     */
    @IntDef(value = {PAGE_TYPE_ONLY_DISPLAY, PAGE_TYPE_TRANSFER_ROOM_OWNER,
            PAGE_TYPE_REMIND_MEMBER, PAGE_TYPE_KICK_MEMBER, PAGE_TYPE_SELECT_MEMBER,
            PAGE_TYPE_MESSAGES_SEARCHING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PageType {

    }

    public static final int PAGE_TYPE_ONLY_DISPLAY = 1;
    public static final int PAGE_TYPE_TRANSFER_ROOM_OWNER = 2;
    public static final int PAGE_TYPE_REMIND_MEMBER = 3;
    public static final int PAGE_TYPE_KICK_MEMBER = 4;
    public static final int PAGE_TYPE_SELECT_MEMBER = 5;
    public static final int PAGE_TYPE_MESSAGES_SEARCHING = 6;

    public static final String RESULT_ID_LIST = "RESULT_ID_LIST";
    public static final String RESULT_NAME_LIST = "RESULT_NAME_LIST";

    private static final String EXTRA_PAGE_TYPE = "EXTRA_PAGE_TYPE";
    /**
     * The only extra without a default: initData finishes the activity when it is absent or empty.
     */
    public static final String EXTRA_ROOM_ID = "EXTRA_ROOM_ID";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_ALLOWED_MEMBER_SHIPS = "EXTRA_ALLOWED_MEMBER_SHIPS";

    /**
     * Page type from the intent, defaulting to PAGE_TYPE_ONLY_DISPLAY; it is read once in initData
     * and not reassigned afterwards.
     */
    private int mPageTye;

    private RecyclerView rvAllMembers;
    private TextView tvCatalog;
    private SideBar mSidebar;
    private TextView tvNoFriends;

    private RoomMembersAdapter mRoomMembersAdapter;
    /**
     * Members currently shown: sorted, admins moved to the front, and replaced by a filtered list
     * on each search. It holds the same wrapper objects as mFinalWrappers; filtering never creates
     * new wrappers.
     */
    private List<RoomMemberWrapper> mRoomMemberWrappers;
    // 初始没有过滤的房间成员列表
    private List<RoomMemberWrapper> mFinalWrappers = new ArrayList<>();
    /**
     * Adapter position of the first visible row at the previous scroll event, so onScrolled only
     * resets and relabels the header when that row changes.
     */
    private int mLastFirstVisibleItem;
    Room mRoom;
    /**
     * Memberships handed to the adapter; defaults to invite and join and is replaced wholesale by
     * a non-empty EXTRA_ALLOWED_MEMBER_SHIPS list. isValidRoomMember does not read it.
     */
    private Set<String> allowedMemberShips = SetsKt.setOf(new String[]{"invite", "join"});

    /**
     * Set only through the menu item in remind mode; together with the page type it decides
     * isMultiSelectionMode.
     */
    private boolean enableRemindMultiSelect;
    private Button btnConfirm;

    private RoomDetailAvatarsAdapter mChoseMemberAvatarsAdapter;

    private ClearableEditText edtSearch;
    /**
     * Carries search text from the text watcher to filterData; the 400 ms debounce in onCreate
     * lets only the last text of a typing burst through.
     */
    private PublishSubject<String> mRefreshSubject = PublishSubject.create();
    private MXSession mSession;

    /**
     * Starts the page without a custom title, so the toolbar shows the default search-members
     * string.
     */
    public static void start(Context context, String roomId, @PageType int pageType) {
        start(context, roomId, null, pageType);
    }

    public static void start(Context context, String roomId, String title, @PageType int pageType) {
        context.startActivity(new Intent(context, RoomMembersActivity.class)
                .putExtra(EXTRA_ROOM_ID, roomId).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_PAGE_TYPE, pageType));
    }

    /**
     * Opens the page for a result; a null or empty allowedMemberShips list keeps the default
     * invite and join set. Selection pages return RESULT_ID_LIST and RESULT_NAME_LIST, while kicks
     * and an owner transfer end with a bare RESULT_OK.
     */
    public static void startForResult(Activity activity, String title, String roomId, @PageType int pageType, ArrayList<String> allowedMemberShips, int requestCode) {
        Intent intent = new Intent(activity, RoomMembersActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_PAGE_TYPE, pageType);
        intent.putExtra(EXTRA_ALLOWED_MEMBER_SHIPS, allowedMemberShips);
        activity.startActivityForResult(intent, requestCode);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_members);

        initData();
        // initData finishes on a missing intent, room id, session or room; returning here keeps
        // initView from using a null mRoom or mSession.
        if (isFinishing()) {
            return;
        }
        initView();

        loadRoomMembers();

        // debounce emits on RxJava's computation scheduler, so filtering is posted back to the UI
        // thread; the subscription ends at DESTROY.
        mRefreshSubject.debounce(400, TimeUnit.MILLISECONDS)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(key -> runOnUiThread(() -> filterData(key)));
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String roomId = intent.getStringExtra(EXTRA_ROOM_ID);
        if (TextUtils.isEmpty(roomId)) {
            finish();
            return;
        }

        mSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        if (mSession == null) {
            finish();
            return;
        }

        mRoom = mSession.getDataHandler().getRoom(roomId);
        if (mRoom == null) {
            finish();
            return;
        }

        mPageTye = intent.getIntExtra(EXTRA_PAGE_TYPE, PAGE_TYPE_ONLY_DISPLAY);

        List<String> memberShips = intent.getStringArrayListExtra(EXTRA_ALLOWED_MEMBER_SHIPS);
        if (memberShips != null && !memberShips.isEmpty()) {
            this.allowedMemberShips.clear();
            this.allowedMemberShips.addAll(memberShips);
        }

        mRoomMemberWrappers = new ArrayList<>();
    }

    @SuppressLint("CheckResult")
    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar_room_members);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The default title is set first and replaced only by a non-empty EXTRA_TITLE.
            actionBar.setTitle(getString(R.string.fino_message_search_group_member));

            String title = getIntent().getStringExtra(EXTRA_TITLE);
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
        }

        mRoomMembersAdapter = new RoomMembersAdapter(this, mPageTye, allowedMemberShips, mRoom);
        mRoomMembersAdapter.setEventCallback(this);
        rvAllMembers = findViewById(R.id.rv_room_members);
        rvAllMembers.setWillNotDraw(false);
        rvAllMembers.setLayoutManager(new LinearLayoutManager(this));
        rvAllMembers.setAdapter(mRoomMembersAdapter);

        tvCatalog = findViewById(R.id.tv_catalog);
        tvNoFriends = findViewById(R.id.tv_no_matched_contacts);

        mSidebar = findViewById(R.id.sidebar);
        TextView dialog = findViewById(R.id.tv_dialog);
        mSidebar.setTextView(dialog);
        edtSearch = findViewById(R.id.edt_search);

        // Runs before any member loads so that, in multi-select mode, btnConfirm and the avatar
        // adapter exist before onLoadComplete calls refreshConfirmButton.
        refreshMultiSelectionMode();

        // A power level of 100 or more unlocks the mention-everyone row, and only on the remind
        // page.
        int myPowerLevel = mRoom.getState().getPowerLevels().getUserPowerLevel(mSession.getMyUserId());

        if (mPageTye == PAGE_TYPE_REMIND_MEMBER && myPowerLevel >= 100) {
            View llAtAll = findViewById(R.id.ll_at_all);
            llAtAll.setVisibility(View.VISIBLE);
            // throttleFirst drops repeat taps within 2 s; a tap returns the single id "@all"
            // through finishSelect.
            RxView.clicks(llAtAll).throttleFirst(2, TimeUnit.SECONDS)
                    .subscribe(res -> finishSelect(Collections.singletonList("@all")));
        }

        // Select mode turns checkboxes on from the start, while remind mode waits for the menu
        // item.
        if (mPageTye == PAGE_TYPE_SELECT_MEMBER) {
            mRoomMembersAdapter.setEnableMultiSelect(true);
        }
    }

    @SuppressLint("CheckResult")
    private void loadRoomMembers() {

        // Filtering and wrapping run on the computation scheduler; each wrapper is then added on
        // the main thread to both the shown list and the full list, and completion triggers
        // onLoadComplete.
        Collection<RoomMember> members = mRoom.getActiveMembers();
        Observable.just(members)
                .compose(bindToLifecycle())
                .flatMap(Observable::fromIterable)
                .filter(this::isValidRoomMember)
                .map(this::getRoomMemberWrapper)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wrapper -> {
                    mRoomMemberWrappers.add(wrapper);
                    mFinalWrappers.add(wrapper);
                }, Throwable::getMessage, this::onLoadComplete);
    }

    /**
     * Keeps the current user only on the display and message-search pages. Other members pass by
     * membership: join or invite for display, kick and select; join only for remind and message
     * search; for owner transfer, join plus a non-empty id not containing "-bot" in any letter
     * case. Unknown page types keep nobody.
     */
    private boolean isValidRoomMember(RoomMember member) {
        String userId = member.getUserId();
        if (TextUtils.equals(mSession.getMyUserId(), userId)) {
            return mPageTye == PAGE_TYPE_ONLY_DISPLAY || mPageTye == PAGE_TYPE_MESSAGES_SEARCHING;
        }

        if (mPageTye == PAGE_TYPE_ONLY_DISPLAY) {
            return TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_JOIN) || TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_INVITE);
        }

        if (mPageTye == PAGE_TYPE_TRANSFER_ROOM_OWNER) {
            return TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_JOIN) && !TextUtils.isEmpty(userId) && !userId.toLowerCase().contains("-bot");
        }

        if (mPageTye == PAGE_TYPE_REMIND_MEMBER) {
            return TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_JOIN);
        }

        if (mPageTye == PAGE_TYPE_KICK_MEMBER || mPageTye == PAGE_TYPE_SELECT_MEMBER) {
            return TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_JOIN) || TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_INVITE);
        }

        if (mPageTye == PAGE_TYPE_MESSAGES_SEARCHING) {
            return TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_JOIN);
        }

        return false;
    }

    /**
     * Renders whatever mRoomMemberWrappers holds, both after the first load and after each search.
     */
    private void onLoadComplete() {
        // An empty result only swaps in the empty-state text and returns, so the adapter, sidebar
        // and header keep their previous contents behind it.
        if (mRoomMemberWrappers == null || mRoomMemberWrappers.isEmpty()) {
            tvNoFriends.setVisibility(View.VISIBLE);
            rvAllMembers.setVisibility(View.GONE);
            return;
        }

        tvNoFriends.setVisibility(View.GONE);
        rvAllMembers.setVisibility(View.VISIBLE);
        refreshConfirmButton();

        // Runs before sorting because it rewrites first letters outside A–Z to "#" on the wrappers
        // themselves, so they are sorted and shown with the rewritten letter.
        fillSidebarData(mRoomMemberWrappers);
        Collections.sort(mRoomMemberWrappers, new PinyinComparator());

        // Iterates a copy because the loop below removes from and inserts into
        // mRoomMemberWrappers, which would break an iterator over that same list.
        List<RoomMemberWrapper> wrapperList = new ArrayList<>();
        for (RoomMemberWrapper wrapper : mRoomMemberWrappers) {
            wrapperList.add(wrapper);
        }

        // 对群管理员特殊处理
        for (RoomMemberWrapper wrapper : wrapperList) {
            // Each admin found in sorted order is moved to index 0, so admins end up first in
            // reverse order: with admins X then Y in sorted order, X goes to the front, then Y
            // goes in front of X.
            if (RoomUtils.isAdmin(wrapper.getRoomMember().getUserId(), mRoom)) {
                mRoomMemberWrappers.remove(wrapper);
                mRoomMemberWrappers.add(0, wrapper);
            }
        }

        mRoomMembersAdapter.setData(mRoomMemberWrappers);
        // The list is non-empty at this point, so the pinned header starts with the first row's
        // letter.
        tvCatalog.setText(mRoomMemberWrappers.get(0).getFirstLetter());
        addListener();
    }

    @SuppressLint("CheckResult")
    private void addListener() {
        // Maps the touched sidebar letter to the first adapter position with that letter; -1 means
        // no member has it and nothing scrolls. Offset 0 puts that row at the very top.
        mSidebar.setOnTouchingLetterChangedListener(s -> {
            int position = mRoomMembersAdapter.getPositionForASCII(s.charAt(0));
            if (position > -1) {
                ((LinearLayoutManager) rvAllMembers.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            }
        });

        RxRecyclerView.scrollEvents(rvAllMembers).compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(event -> onScrolled(event.view()));

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mRefreshSubject.onNext(s.toString());
            }
        });
    }

    private void filterData(String filterStr) {
        List<RoomMemberWrapper> filterWrappers = new ArrayList<>();
        if (TextUtils.isEmpty(filterStr)) {
            filterWrappers = mFinalWrappers;
            tvNoFriends.setVisibility(View.GONE);
        } else {
            filterWrappers.clear();
            for (RoomMemberWrapper wrapper : mFinalWrappers) {
                String name = wrapper.getRoomMember().getName(mRoom.getDataHandler());
                if (TextUtils.isEmpty(name)) {
                    name = wrapper.getRoomMember().getUserId();
                }

                if (StringExtKt.isMatched(name, filterStr)) {
                    filterWrappers.add(wrapper);
                }
            }
        }

        mRoomMemberWrappers = filterWrappers;
        onLoadComplete();
    }

    /**
     * Adds one sidebar entry per member; a first letter that is not a single capital A–Z, such as
     * "3" or a non-Latin character, is stored back on the wrapper as "#". A null or empty list
     * leaves the sidebar as it was.
     */
    private void fillSidebarData(List<RoomMemberWrapper> data) {
        if (data != null && !data.isEmpty()) {
            mSidebar.clear();
            for (RoomMemberWrapper sortModel : data) {
                if (sortModel.getFirstLetter().matches("[A-Z]")) {
                    mSidebar.add(sortModel.getFirstLetter());
                } else {
                    sortModel.setFirstLetter("#");
                    mSidebar.add("#");
                }
            }
            mSidebar.invalidate();
        }
    }

    /**
     * Keeps the section header pinned over the list. currentLetter is the letter code of the first
     * visible row and nextLetter is the code of the row after it. When that next row is the
     * first row of its section, the current header is pushed up as that row's section approaches.
     */
    private void onScrolled(RecyclerView view) {
        // With zero or one row there is no following section to push the header against.
        if (mRoomMemberWrappers.size() <= 1) {
            return;
        }

        int position = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();
        // findFirstVisibleItemPosition returns -1 when nothing is laid out.
        if (position < 0) {
            return;
        }

        int currentLetter = mRoomMembersAdapter.getASCIIForPosition(position);
        int nextLetter = mRoomMembersAdapter.getASCIIForPosition(position + 1);
        // nextSecPosition is the first position carrying the next row's letter; it equals position
        // + 1 exactly when the next row opens a new section.
        int nextSecPosition = mRoomMembersAdapter.getPositionForASCII(nextLetter);
        // When a different row reaches the top, the header drops back to margin 0 and shows the
        // letter of the section holding that row.
        if (position != mLastFirstVisibleItem) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvCatalog
                    .getLayoutParams();
            params.topMargin = 0;
            tvCatalog.setLayoutParams(params);
            if (mRoomMembersAdapter.mWrappers.size() > 0) {
                tvCatalog.setText(mRoomMembersAdapter.mWrappers.get(mRoomMembersAdapter.getPositionForASCII(currentLetter)).getFirstLetter());
            }
        }

        if (nextSecPosition == position + 1) {
            View childView = view.getChildAt(0);
            if (childView != null) {
                int titleHeight = tvCatalog.getHeight();
                int bottom = childView.getBottom();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tvCatalog
                        .getLayoutParams();
                // childAt(0) is the top visible row, so its bottom is where the next section
                // begins. While that edge lies inside the header, the header shifts up by the
                // overlap: with a 40 px header and a bottom at 25 px, topMargin becomes -15.
                if (bottom < titleHeight) {
                    float pushedDistance = bottom - titleHeight;
                    layoutParams.topMargin = (int) pushedDistance;
                    tvCatalog.setLayoutParams(layoutParams);
                } else {
                    // Writes the layout params only when a margin is left over, so no relayout is
                    // requested on every scroll frame.
                    if (layoutParams.topMargin != 0) {
                        layoutParams.topMargin = 0;
                        tvCatalog.setLayoutParams(layoutParams);
                    }
                }
            }
        }

        mLastFirstVisibleItem = position;
    }

    private RoomMemberWrapper getRoomMemberWrapper(RoomMember roomMember) {
        PowerLevels powerLevels = mRoom.getState().getPowerLevels();
        // Each member's power level is read from the room state at load time and stored in its
        // wrapper.
        return new RoomMemberWrapper(mRoom, roomMember, powerLevels.getUserPowerLevel(roomMember.getUserId()), false, "");
    }

    /**
     * Switches remind mode into multi-select; the flag is set first because
     * refreshMultiSelectionMode checks isMultiSelectionMode, and the mention-everyone row is then
     * hidden.
     */
    private void enableRemindMultiSelect() {
        enableRemindMultiSelect = true;
        refreshMultiSelectionMode();
        findViewById(R.id.ll_at_all).setVisibility(View.GONE);
        mRoomMembersAdapter.setEnableMultiSelect(true);
    }

    @SuppressLint("CheckResult")
    private void refreshMultiSelectionMode() {
        if (!isMultiSelectionMode()) {
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mChoseMemberAvatarsAdapter = new RoomDetailAvatarsAdapter(this);

        // Tapping an avatar removes it from the strip and clears the selection of the first listed
        // wrapper with that user id, redrawing the list only if one was found.
        mChoseMemberAvatarsAdapter.onItemClickListener = (userId, pos) -> {
            mChoseMemberAvatarsAdapter.itemRemove(userId);
            boolean hasNeedUpdate = false;
            for (RoomMemberWrapper wrapper : mRoomMembersAdapter.mWrappers) {
                if (wrapper.isSelected() && wrapper.getRoomMember().getUserId().equals(userId)) {
                    wrapper.setSelected(false);
                    hasNeedUpdate = true;
                    break;
                }
            }

            if (hasNeedUpdate) {
                mRoomMembersAdapter.notifyDataSetChanged();
            }
        };

        RecyclerView rvAvatars = findViewById(R.id.rv_chose_members);
        rvAvatars.setLayoutManager(layoutManager);
        rvAvatars.setAdapter(mChoseMemberAvatarsAdapter);

        btnConfirm = findViewById(R.id.btn_confirm);
        refreshConfirmButton();

        // throttleFirst ignores taps within 1 s of the last accepted one. Remind and select pages
        // return the chosen ids; the remaining multi-select page, kick, sends kick requests.
        RxView.clicks(btnConfirm).compose(bindToLifecycle()).throttleFirst(1, TimeUnit.SECONDS).subscribe(v -> {
            if (mPageTye == PAGE_TYPE_REMIND_MEMBER || mPageTye == PAGE_TYPE_SELECT_MEMBER) {
                finishSelect(mChoseMemberAvatarsAdapter.getMembers());
            } else {
                kickMembers(mChoseMemberAvatarsAdapter.getMembers());
            }
        }, t -> Log.e(TAG, "Click confirm button : " + t.getLocalizedMessage()));
    }

    /**
     * Kick and select pages are always multi-select; remind only after the menu item turned it on.
     */
    private boolean isMultiSelectionMode() {
        return (mPageTye == PAGE_TYPE_REMIND_MEMBER && enableRemindMultiSelect) || mPageTye == PAGE_TYPE_KICK_MEMBER || mPageTye == PAGE_TYPE_SELECT_MEMBER;
    }

    /**
     * Enables the button only with at least one chosen member and shows the count in its label,
     * e.g. three chosen formats confirm_with_count with 3. Outside multi-select mode neither
     * btnConfirm nor the avatar adapter is set up, so nothing is touched.
     */
    private void refreshConfirmButton() {
        if (isMultiSelectionMode()) {
            int count = mChoseMemberAvatarsAdapter.getItemCount();
            if (count > 0) {
                btnConfirm.setEnabled(true);
            } else {
                btnConfirm.setEnabled(false);
            }

            btnConfirm.setText(getString(R.string.confirm_with_count, count));
        }
    }

    @SuppressLint("CheckResult")
    private void kickMembers(List<String> userIds) {
        // A null or empty id list emits nothing; otherwise each id goes through kickMember in
        // turn, without waiting for earlier kick requests to finish.
        Observable.just(userIds).compose(bindToLifecycle()).filter(it -> it != null && !it.isEmpty()).flatMap(Observable::fromIterable)
                .subscribe(this::kickMember);
    }

    private void kickMember(String userId) {
        // Checked per user, so an id the current user may not kick is skipped with a toast while
        // the others proceed.
        if (!RoomExtKt.canKickMember(mRoom, mSession.getMyUserId(), userId)) {
            ToastsKt.toast(this, R.string.you_have_no_permission_do_this_operation);
            return;
        }

        // The calls manager, when present, is told before the kick request is sent, whatever its
        // outcome.
        ICallsManager manager = ServiceFactory.getInstance().getCallsManager();
        if (manager != null) {
            manager.onRoomOwnerKickMember(mRoom.getRoomId(), userId);
        }

        // Each success removes the user from the strip and the list; the page closes with
        // RESULT_OK only once the strip is empty. Failures are only logged, so with three chosen
        // and one failure, two are removed, one stays in the strip and the page stays open.
        mRoom.kick(userId, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                mChoseMemberAvatarsAdapter.itemRemove(userId);
                mRoomMembersAdapter.removeItem(userId);
                if (mChoseMemberAvatarsAdapter.getItemCount() == 0) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            private void onError(String errorMessage) {
                Log.e(TAG, errorMessage);
            }

            @Override
            public void onNetworkError(Exception e) {
                onError(e.getLocalizedMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onError(e.getLocalizedMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError(e.getLocalizedMessage());
            }
        });
    }

    @SuppressLint("CheckResult")
    private void finishSelect(List<String> userIds) {
        // The lists are built in list order, not in the order the ids were picked.
        ArrayList<String> idList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();

        // The members a search hides follow the shown ones, so none of the chosen is left out.
        List<RoomMemberWrapper> wrappers = new ArrayList<>(mRoomMemberWrappers);
        for (RoomMemberWrapper wrapper : mFinalWrappers) {
            if (!wrappers.contains(wrapper)) wrappers.add(wrapper);
        }
        // fromIterable without a scheduler runs synchronously here, so onComplete fires before
        // this method returns.
        Observable.fromIterable(wrappers).filter(w -> userIds.contains(w.getRoomMember().getUserId()))
                .subscribe(wrapper -> {
                    idList.add(wrapper.getRoomMember().getUserId());
                    nameList.add(wrapper.getRoomMember().getName(mRoom.getDataHandler()));
                }, e -> {
                }, () -> {
                    // "@all" is appended after any member entries, paired with the localized
                    // mention-everyone label.
                    if (userIds.contains("@all")) {
                        idList.add("@all");
                        nameList.add(getString(R.string.at_all));
                    }

                    Intent intent = new Intent();
                    intent.putStringArrayListExtra(RESULT_ID_LIST, idList);
                    intent.putStringArrayListExtra(RESULT_NAME_LIST, nameList);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                });
    }

    @Override
    public void onItemCheckedChanged(String userId, boolean checked) {
        if (checked) {
            mChoseMemberAvatarsAdapter.itemInserted(userId);
        } else {
            mChoseMemberAvatarsAdapter.itemRemove(userId);
        }
        refreshConfirmButton();
    }

    @Override
    public void onTransferRoomOwner(String userId, String userName) {
        // Asks for confirmation first; ARG_KEY_TITLE and ARG_KEY_MESSAGE carry text built from the
        // room's admin name and the chosen member's name.
        PromptDialogFragment fragment = new PromptDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARG_KEY_TITLE", ChannelKt.getAdminName(mRoom) + getString(R.string.fc_transfer));
        bundle.putString("ARG_KEY_MESSAGE", getString(R.string.fc_let)
                + ChannelKt.getAdminName(mRoom) + getString(R.string.fc_transfer_to) + userName);
        fragment.setArguments(bundle);
        fragment.setEventCallback(isPromptClick -> {
            if (isPromptClick) {
                // Demote the current user and give the selected member the owner power level
                PowerLevels newPowerLevels = mRoom.getState().getPowerLevels().deepCopy();
                newPowerLevels.setUserPowerLevel(mSession.getMyUserId(), 0);
                newPowerLevels.setUserPowerLevel(userId, 100);
                mSession.getDataHandler().getDataRetriever().getRoomsRestClient().updatePowerLevels(mRoom.getRoomId(), newPowerLevels, new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void info) {
                        // On success a RoomManagementFinishEvent is posted on RxBus and the page
                        // closes with RESULT_OK; on failure it only toasts and stays open.
                        RxBus.INSTANCE.post(new RoomManagementFinishEvent());
                        ToastsKt.toast(RoomMembersActivity.this, ChannelKt.getAdminName(mRoom) + getString(R.string.successful_transfer));
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    private void onError(String errorMessage) {
                        Log.e(TAG, "" + getString(R.string.transfer_room_owner_failed) + " error message: " + errorMessage);
                        ToastsKt.toast(RoomMembersActivity.this, ChannelKt.getAdminName(mRoom) + getString(R.string.failed));
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        onError(e.getLocalizedMessage());
                    }

                    @Override
                    public void onMatrixError(MatrixError e) {
                        onError(e.getLocalizedMessage());
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        onError(e.getLocalizedMessage());
                    }
                });
            }
        });
        fragment.show(getSupportFragmentManager(), "PromptDialogFragment");
    }

    @Override
    public void onSelectRemind(String userId, String userName) {
        // Single-choice remind: a tapped member is returned at once as a one-element result.
        this.finishSelect(Collections.singletonList(userId));
    }

    @Override
    public void onGotoPersonInfoPage(String userId, String userName) {
        // The friend-info service is looked up through ARouter on each tap.
        IFriendInfoManager manager = ARouter.getInstance().navigation(IFriendInfoManager.class);
        manager.toActivity(this, userId, userName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled; picking multi_select turns on multi-select and
        // invalidates the menu so onPrepareOptionsMenu drops the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.multi_select) {
            enableRemindMultiSelect();
            supportInvalidateOptionsMenu();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated preparations from stacking items; the multi-select item is
        // inflated only on the remind page while multi-select is still off.
        menu.clear();

        if (mPageTye == PAGE_TYPE_REMIND_MEMBER && !enableRemindMultiSelect) {
            getMenuInflater().inflate(R.menu.menu_room_member_multi_select, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
