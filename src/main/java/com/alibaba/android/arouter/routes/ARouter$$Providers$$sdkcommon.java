/*
 * Indexes the fifteen services of this module by interface name, which is how ARouter resolves a
 * request for a service type. Each value carries the same class, path and group as the matching
 * entry in ARouter$$Group$$common. The group is "common" rather than the module name sdkcommon
 * because it must match the first segment of each path.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.syvonix.finchat.AccountManagerImpl;
import com.syvonix.finchat.BadgeManagerImpl;
import com.syvonix.finchat.ChatRoomManagerImpl;
import com.syvonix.finchat.ChatUIManagerImpl;
import com.syvonix.finchat.JsBridge;
import com.syvonix.finchat.NetworkManagerImpl;
import com.syvonix.finchat.NotificationManagerImpl;
import com.syvonix.finchat.PluginManagerImpl;
import com.syvonix.finchat.PushManagerImpl;
import com.syvonix.finchat.SessionManagerImpl;
import com.syvonix.finchat.SwanManager;
import com.syvonix.finchat.ThirdPartyPusher;
import com.syvonix.finchat.ThirdPartySdkManagerImpl;
import com.syvonix.finchat.WebViewManagerImpl;
import com.syvonix.finochat.services.impl.SdkVersionImpl;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Services of module sdkcommon by the interface they are looked up with, in the form ARouter's annotation
 * processor writes them.
 */
public class ARouter$$Providers$$sdkcommon implements IProviderGroup {
  /**
   * Only puts into the given map and reads nothing back. The fifteen interface keys are distinct,
   * so order does not matter.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    // A request for a service type is answered by looking up the type's fully qualified name here.
    // The route is then resolved through the path and group in the value, and the group table is
    // loaded if needed. Key, path and group must therefore all match real entries.
    providers.put("com.syvonix.finochat.services.ISessionManager", RouteMeta.build(RouteType.PROVIDER, SessionManagerImpl.class, "/common/sessionManager", "common", null, -1, -2147483648));
    // The interfaces come from two packages, sdk and services. Each key must use the package in
    // which its interface is declared.
    providers.put("com.syvonix.finochat.sdk.IAccountManager", RouteMeta.build(RouteType.PROVIDER, AccountManagerImpl.class, "/common/accountManager", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.sdk.IChatUIManager", RouteMeta.build(RouteType.PROVIDER, ChatUIManagerImpl.class, "/common/chatUIManager", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.sdk.IChatRoomManager", RouteMeta.build(RouteType.PROVIDER, ChatRoomManagerImpl.class, "/common/chatRoomManager", "common", null, -1, -2147483648));
    // JsBridge, SwanManager and ThirdPartyPusher are bound by class without an Impl suffix. Only
    // the key string ties each of them to its interface.
    providers.put("com.syvonix.finochat.services.IJsBridge", RouteMeta.build(RouteType.PROVIDER, JsBridge.class, "/common/jsBridge", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.sdk.IWebViewManager", RouteMeta.build(RouteType.PROVIDER, WebViewManagerImpl.class, "/common/webViewManager", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.sdk.INetworkManager", RouteMeta.build(RouteType.PROVIDER, NetworkManagerImpl.class, "/common/networkManager", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.sdk.INotificationManager", RouteMeta.build(RouteType.PROVIDER, NotificationManagerImpl.class, "/common/notificationManager", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.sdk.IPluginManager", RouteMeta.build(RouteType.PROVIDER, PluginManagerImpl.class, "/common/pluginManager", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.sdk.IThirdPartySdkManager", RouteMeta.build(RouteType.PROVIDER, ThirdPartySdkManagerImpl.class, "/common/thirdPartySdkManager", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.services.IThirdPartyPusher", RouteMeta.build(RouteType.PROVIDER, ThirdPartyPusher.class, "/common/thirdPartyPusher", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.services.ISwanManager", RouteMeta.build(RouteType.PROVIDER, SwanManager.class, "/common/swanManager", "common", null, -1, -2147483648));
    // SdkVersionImpl comes from a different package than the rest yet stays in group "common",
    // matching its path.
    providers.put("com.syvonix.finochat.services.ISdkVersion", RouteMeta.build(RouteType.PROVIDER, SdkVersionImpl.class, "/common/sdkVersion", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.services.IBadgeManager", RouteMeta.build(RouteType.PROVIDER, BadgeManagerImpl.class, "/common/badgeManager", "common", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.services.IPushManager", RouteMeta.build(RouteType.PROVIDER, PushManagerImpl.class, "/common/pushManager", "common", null, -1, -2147483648));
  }
}
