/*
 * Registers one provider under group "wechatshare". Its class is the ShareApiImpl from the
 * finowechatshare package, not the same-named class used by the "share" group; the import decides
 * which one is bound.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finowechatshare.ShareApiImpl;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "wechatshare" (module finowechatshare), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$wechatshare implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/wechatshare/service/wechatShareApi", RouteMeta.build(RouteType.PROVIDER, ShareApiImpl.class, "/wechatshare/service/wechatShareApi", "wechatshare", null, -1, -2147483648));
  }
}
