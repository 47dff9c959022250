/*
 * Fills the "finoroom" route table with one service provider and seven activity routes. The
 * activity classes come from the chat, create, detail and select packages. RoomManager's path and
 * group are also what ARouter$$Providers$$finochatmessage stores under the room-manager interface
 * name, so the two files must change together.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finochatmessage.chat.ui.LocationActivity;
import com.syvonix.finochatmessage.chat.ui.RoomActivity;
import com.syvonix.finochatmessage.chat.ui.SecurityViewerActivity;
import com.syvonix.finochatmessage.create.ui.ChannelIntroductionActivity;
import com.syvonix.finochatmessage.create.ui.RoomCreateSettingActivity;
import com.syvonix.finochatmessage.detail.view.RoomEncryptionIntroductionActivity;
import com.syvonix.finochatmessage.select.ui.ChatSelectorForwardActivity;
import com.syvonix.finochatmessage.service.RoomManager;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "finoroom" (module finochatmessage), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$finoroom implements IRouteGroup {
  /**
   * Puts eight distinct keys into the caller's map and returns. Unrelated entries already in the
   * map stay as they are.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/finoroom/service/roomManager", RouteMeta.build(RouteType.PROVIDER, RoomManager.class, "/finoroom/service/roomManager", "finoroom", null, -1, -2147483648));
    atlas.put("/finoroom/roomActivity", RouteMeta.build(RouteType.ACTIVITY, RoomActivity.class, "/finoroom/roomActivity", "finoroom", null, -1, -2147483648));
    atlas.put("/finoroom/locationActivity", RouteMeta.build(RouteType.ACTIVITY, LocationActivity.class, "/finoroom/locationActivity", "finoroom", null, -1, -2147483648));
    atlas.put("/finoroom/securityViewerActivity", RouteMeta.build(RouteType.ACTIVITY, SecurityViewerActivity.class, "/finoroom/securityViewerActivity", "finoroom", null, -1, -2147483648));
    // ChannelIntroductionActivity sits in the create package yet belongs to group "finoroom".
    // CreateChannelActivity, from the same package, is registered under group "finoChatMessage".
    atlas.put("/finoroom/channelIntroductionActivity", RouteMeta.build(RouteType.ACTIVITY, ChannelIntroductionActivity.class, "/finoroom/channelIntroductionActivity", "finoroom", null, -1, -2147483648));
    // The word order of the path differs from the class: RoomCreateSettingActivity is under
    // "createRoomSettingActivity".
    atlas.put("/finoroom/createRoomSettingActivity", RouteMeta.build(RouteType.ACTIVITY, RoomCreateSettingActivity.class, "/finoroom/createRoomSettingActivity", "finoroom", null, -1, -2147483648));
    atlas.put("/finoroom/chatSelectorForwardActivity", RouteMeta.build(RouteType.ACTIVITY, ChatSelectorForwardActivity.class, "/finoroom/chatSelectorForwardActivity", "finoroom", null, -1, -2147483648));
    // RoomEncryptionIntroductionActivity is keyed by the short path "roomEncryptionTip".
    atlas.put("/finoroom/roomEncryptionTip", RouteMeta.build(RouteType.ACTIVITY, RoomEncryptionIntroductionActivity.class, "/finoroom/roomEncryptionTip", "finoroom", null, -1, -2147483648));
  }
}
