package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Route groups of module finochatmessage, in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Root$$finochatmessage implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("finoroom", ARouter$$Group$$finoroom.class);
    routes.put("finoChatMessage", ARouter$$Group$$finoChatMessage.class);
  }
}
