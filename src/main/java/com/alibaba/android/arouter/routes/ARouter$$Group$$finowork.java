package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finoapplet.view.WebAppsFragment;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "finowork" (module finoapplet), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$finowork implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/finowork/webAppsFragment", RouteMeta.build(RouteType.FRAGMENT, WebAppsFragment.class, "/finowork/webAppsFragment", "finowork", null, -1, -2147483648));
  }
}
