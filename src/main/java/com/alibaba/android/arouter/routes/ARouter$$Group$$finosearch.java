/*
 * Registers the single activity route of group "finosearch". As in every entry, the key and the
 * path argument are the same string, which lets ARouter find the route from its path.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finochat.finosearch.ui.SearchActivity;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "finosearch" (module finosearch), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$finosearch implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/finosearch/searchActivity", RouteMeta.build(RouteType.ACTIVITY, SearchActivity.class, "/finosearch/searchActivity", "finosearch", null, -1, -2147483648));
  }
}
