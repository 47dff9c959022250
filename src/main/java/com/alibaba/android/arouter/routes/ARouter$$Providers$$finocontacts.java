/*
 * Indexes the three finocontacts services by the fully qualified interface name they are requested
 * with. Each value repeats the path and group of the same class in ARouter$$Group$$finocontacts.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.syvonix.finochat.finocontacts.contact.impl.SelectorServiceImpl;
import com.syvonix.finochat.finocontacts.contact.service.ForwardManagerImpl;
import com.syvonix.finochat.finocontacts.contact.service.FriendInfoManager;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Services of module finocontacts by the interface they are looked up with, in the form ARouter's annotation
 * processor writes them.
 */
public class ARouter$$Providers$$finocontacts implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    // A lookup by type uses the type's class name as the key, so each key must be an exact class
    // name. A misspelt key leaves that service unreachable by interface.
    providers.put("com.syvonix.finochat.finocontactsapi.SelectorService", RouteMeta.build(RouteType.PROVIDER, SelectorServiceImpl.class, "/finocontacts/service/selectorService", "finocontacts", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.services.IForwardManager", RouteMeta.build(RouteType.PROVIDER, ForwardManagerImpl.class, "/finocontacts/service/forwardManager", "finocontacts", null, -1, -2147483648));
    providers.put("com.syvonix.finochat.services.IFriendInfoManager", RouteMeta.build(RouteType.PROVIDER, FriendInfoManager.class, "/finocontacts/service/friendInfoManager", "finocontacts", null, -1, -2147483648));
  }
}
