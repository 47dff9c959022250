package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.syvonix.finochat.share.impl.ShareApiImpl;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Services of module finoshare by the interface they are looked up with, in the form ARouter's annotation
 * processor writes them.
 */
public class ARouter$$Providers$$finoshare implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    providers.put("com.syvonix.finochat.share.api.OtherShareApi", RouteMeta.build(RouteType.PROVIDER, ShareApiImpl.class, "/share/service/otherShareApi", "share", null, -1, -2147483648));
  }
}
