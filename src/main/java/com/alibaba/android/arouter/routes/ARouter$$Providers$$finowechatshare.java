package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.syvonix.finowechatshare.ShareApiImpl;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Services of module finowechatshare by the interface they are looked up with, in the form ARouter's annotation
 * processor writes them.
 */
public class ARouter$$Providers$$finowechatshare implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    providers.put("com.syvonix.finochat.share.api.WechatShareApi", RouteMeta.build(RouteType.PROVIDER, ShareApiImpl.class, "/wechatshare/service/wechatShareApi", "wechatshare", null, -1, -2147483648));
  }
}
