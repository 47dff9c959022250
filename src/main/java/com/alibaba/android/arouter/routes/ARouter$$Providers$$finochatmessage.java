package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.syvonix.finochatmessage.service.RoomManager;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Services of module finochatmessage by the interface they are looked up with, in the form ARouter's annotation
 * processor writes them.
 */
public class ARouter$$Providers$$finochatmessage implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    providers.put("com.syvonix.finochat.services.IRoomManager", RouteMeta.build(RouteType.PROVIDER, RoomManager.class, "/finoroom/service/roomManager", "finoroom", null, -1, -2147483648));
  }
}
