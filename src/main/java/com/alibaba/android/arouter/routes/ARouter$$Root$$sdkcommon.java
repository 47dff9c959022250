package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.e_2;
import com.alibaba.android.arouter.facade.template.f_2;

import java.util.Map;

public class ARouter$$Root$$sdkcommon implements f_2 {

  @Override
  public void loadInto(Map<String, Class<? extends e_2>> routes) {
    // Key "common" maps to its group class; a duplicate key overwrites.
    routes.put("common", ARouter$$Group$$common.class);
  }
}
