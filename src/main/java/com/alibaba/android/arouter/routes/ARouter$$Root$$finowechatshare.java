package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.e_2;
import com.alibaba.android.arouter.facade.template.f_2;

import java.util.Map;

public class ARouter$$Root$$finowechatshare implements f_2 {

  @Override
  public void loadInto(Map<String, Class<? extends e_2>> routes) {
    // Registers group "wechatshare"; any other put with this key overwrites the earlier entry.
    routes.put("wechatshare", ARouter$$Group$$wechatshare.class);
  }
}
