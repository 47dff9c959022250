package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.syvonix.finochat.netdisk.impl.NetDiskApiImpl;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Services of module finonetdisk by the interface they are looked up with, in the form ARouter's annotation
 * processor writes them.
 */
public class ARouter$$Providers$$finonetdisk implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    providers.put("com.syvonix.finochat.netdisk.api.NetDiskApi", RouteMeta.build(RouteType.PROVIDER, NetDiskApiImpl.class, "/finonetdisk/service/netDiskApi", "finonetdisk", null, -1, -2147483648));
  }
}
