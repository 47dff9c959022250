/*
 * Indexes the two finoapplet services by interface name. Each entry points at the path and group
 * that ARouter$$Group$$finoapplet registers, so a lookup by interface can locate the route.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.syvonix.finoapplet.service.impl.AppletServiceImpl;
import com.syvonix.finoapplet.service.impl.FinAppletManagerImpl;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Services of module finoapplet by the interface they are looked up with, in the form ARouter's annotation
 * processor writes them.
 */
public class ARouter$$Providers$$finoapplet implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    providers.put("com.syvonix.finoapplet.finoappletapi.AppletService", RouteMeta.build(RouteType.PROVIDER, AppletServiceImpl.class, "/finoapplet/appletService", "finoapplet", null, -1, -2147483648));
    // This key names an interface in a different package from the first key. The index key follows
    // where the interface is declared, not the module's package.
    providers.put("com.syvonix.finochat.sdk.IFinAppletManager", RouteMeta.build(RouteType.PROVIDER, FinAppletManagerImpl.class, "/finoapplet/service/finAppletManager", "finoapplet", null, -1, -2147483648));
  }
}
