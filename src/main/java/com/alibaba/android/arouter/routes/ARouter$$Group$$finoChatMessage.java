/*
 * Registers the single activity route of group "finoChatMessage". The first segment of the path
 * must match the group string exactly, case included, because ARouter finds this table by that
 * group name.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finochatmessage.create.ui.CreateChannelActivity;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "finoChatMessage" (module finochatmessage), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$finoChatMessage implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/finoChatMessage/createChannelActivity", RouteMeta.build(RouteType.ACTIVITY, CreateChannelActivity.class, "/finoChatMessage/createChannelActivity", "finoChatMessage", null, -1, -2147483648));
  }
}
