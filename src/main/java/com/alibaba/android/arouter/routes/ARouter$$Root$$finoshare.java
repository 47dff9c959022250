/*
 * Maps the route group name "share" to its IRouteGroup class in the routes map supplied by the
 * caller.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$finoshare implements IRouteRoot {

  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    // Map.put replaces any class already stored under the key "share".
    routes.put("share", ARouter$$Group$$share.class);
  }
}
