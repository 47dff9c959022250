package com.syvonix.finochat.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * The SDK's screens for the host app: the home tabs and the chat, search, contact and QR code screens.
 */
public interface IChatUIManager extends IProvider {

    Fragment conversationFragment();

    Fragment WebAppsFragment();

    Fragment contactFragment();

    Fragment discoverFragment();

    Fragment mineFragment();

    Fragment webViewFragment(String url);

    void startAdviserZone(Context context, String userId);

    void startSearch(Activity activity);

    void createGroupChat(Activity activity);

    void createChannel(Activity activity);

    void addFriend(Activity activity);

    /**
     * The result comes back to the activity's onActivityResult; pass it to handleQrCodeScanResult.
     */
    void scanQrCode(Activity activity, boolean showFinoLiveBtn);

    void handleQrCodeScanResult(Context context, int requestCode, int resultCode, Intent intent);

    /**
     * Shows the home "+" menu below the view with id itemId.
     */
    void createHomeChatPopupWindow(Activity activity, int itemId);

    void startPrivateNetDisk(Context context, String name);

    void locateToNextChatWithUnreadMessages(Fragment fragment);

    void notifyConversationDataChanged(Fragment fragment);

    void selectRoomMember(Activity activity, String roomId, int resCode);

    void inflateAppsDrawerView(DrawerLayout drawerLayout, ViewGroup drawerViewContainer);

    void startRoomChat(Context context, String roomId);

    void startRoomChatOnSessionInit(Context context, String roomId);

    void startRoomChatOnSessionInitWithMessage(Context context, String roomId, String message);
}
