package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finochat.share.impl.ShareApiImpl;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "share" (module finoshare), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$share implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/share/service/otherShareApi", RouteMeta.build(RouteType.PROVIDER, ShareApiImpl.class, "/share/service/otherShareApi", "share", null, -1, -2147483648));
  }
}
