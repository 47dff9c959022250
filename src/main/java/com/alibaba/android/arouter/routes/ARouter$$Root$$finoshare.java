package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.e_2;
import com.alibaba.android.arouter.facade.template.f_2;

import java.util.Map;

public class ARouter$$Root$$finoshare implements f_2 {

  @Override
  public void loadInto(Map<String, Class<? extends e_2>> routes) {
    // Registers group "share"; a later put under "share" replaces this class.
    routes.put("share", ARouter$$Group$$share.class);
  }
}
