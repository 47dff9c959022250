/*
 * Maps the route group name "wechatshare" to its IRouteGroup class in the routes map supplied by
 * the caller.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$finowechatshare implements IRouteRoot {

  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    // Only the class reference is stored here; none of that group's routes are loaded.
    routes.put("wechatshare", ARouter$$Group$$wechatshare.class);
  }
}
