/*
 * Registers the "finoapplet" group: two provider routes for services and three activity routes for
 * screens, all keyed by full path. The two providers are also indexed by interface name in
 * ARouter$$Providers$$finoapplet, which points back to these same paths, so both files must change
 * together.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finoapplet.service.impl.AppletServiceImpl;
import com.syvonix.finoapplet.service.impl.FinAppletManagerImpl;
import com.syvonix.finoapplet.view.AppletsActivity;
import com.syvonix.finoapplet.view.AppletsSearchActivity;
import com.syvonix.finoapplet.view.WebAppsActivity;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "finoapplet" (module finoapplet), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$finoapplet implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/finoapplet/appletService", RouteMeta.build(RouteType.PROVIDER, AppletServiceImpl.class, "/finoapplet/appletService", "finoapplet", null, -1, -2147483648));
    // The middle "service" segment is only part of the key; the group is still "finoapplet".
    // Navigation must use the whole three-segment path as written.
    atlas.put("/finoapplet/service/finAppletManager", RouteMeta.build(RouteType.PROVIDER, FinAppletManagerImpl.class, "/finoapplet/service/finAppletManager", "finoapplet", null, -1, -2147483648));
    // Navigating to an ACTIVITY route starts the target activity, unlike the provider entries
    // above.
    atlas.put("/finoapplet/appletsActivity", RouteMeta.build(RouteType.ACTIVITY, AppletsActivity.class, "/finoapplet/appletsActivity", "finoapplet", null, -1, -2147483648));
    atlas.put("/finoapplet/appletsSearchActivity", RouteMeta.build(RouteType.ACTIVITY, AppletsSearchActivity.class, "/finoapplet/appletsSearchActivity", "finoapplet", null, -1, -2147483648));
    atlas.put("/finoapplet/webAppsActivity", RouteMeta.build(RouteType.ACTIVITY, WebAppsActivity.class, "/finoapplet/webAppsActivity", "finoapplet", null, -1, -2147483648));
  }
}
