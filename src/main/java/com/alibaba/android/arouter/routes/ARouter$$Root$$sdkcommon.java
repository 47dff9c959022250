/*
 * Maps the route group name "common" to its IRouteGroup class in the routes map supplied by the
 * caller.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$sdkcommon implements IRouteRoot {

  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    // A later put under "common" in the same map would replace this class.
    routes.put("common", ARouter$$Group$$common.class);
  }
}
