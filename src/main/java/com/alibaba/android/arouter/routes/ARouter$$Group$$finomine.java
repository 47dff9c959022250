/*
 * Registers group "finomine": one fragment route and two activity routes, keyed by full path.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finochat.mine.view.MineFragment;
import com.syvonix.finochat.mine.view.PasswordActivity;
import com.syvonix.finochat.mine.view.QRCodeActivity;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "finomine" (module finomine), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$finomine implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The key here is "/finomine/fragment". It cannot be derived from the class name, so callers
    // must use it verbatim.
    atlas.put("/finomine/fragment", RouteMeta.build(RouteType.FRAGMENT, MineFragment.class, "/finomine/fragment", "finomine", null, -1, -2147483648));
    // ACTIVITY routes open their screen on navigation, whereas the fragment route above is
    // returned to the caller.
    atlas.put("/finomine/passwordActivity", RouteMeta.build(RouteType.ACTIVITY, PasswordActivity.class, "/finomine/passwordActivity", "finomine", null, -1, -2147483648));
    atlas.put("/finomine/qrCodeActivity", RouteMeta.build(RouteType.ACTIVITY, QRCodeActivity.class, "/finomine/qrCodeActivity", "finomine", null, -1, -2147483648));
  }
}
