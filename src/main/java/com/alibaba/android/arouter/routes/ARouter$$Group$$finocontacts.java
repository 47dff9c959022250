/*
 * Fills the "finocontacts" route table with three service providers, one fragment and six
 * activities. The three providers are also indexed by interface name in
 * ARouter$$Providers$$finocontacts with the same paths and group. A lookup by interface resolves
 * through the entries here, so renaming one of these paths without the other would break that
 * lookup.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finochat.finocontacts.contact.adviser.AdviserSpaceActivity;
import com.syvonix.finochat.finocontacts.contact.contacts.views.ContactsFragment;
import com.syvonix.finochat.finocontacts.contact.impl.SelectorServiceImpl;
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationActivity;
import com.syvonix.finochat.finocontacts.contact.relationship.adding.views.FriendAddingCategory;
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BotInfoActivity;
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity;
import com.syvonix.finochat.finocontacts.contact.service.ForwardManagerImpl;
import com.syvonix.finochat.finocontacts.contact.service.FriendInfoManager;
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.views.TagsTypesActivity;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "finocontacts" (module finocontacts), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$finocontacts implements IRouteGroup {
  /**
   * Only puts into the given map and returns. The ten keys are distinct, so insertion order has no
   * effect on the result.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/finocontacts/service/selectorService", RouteMeta.build(RouteType.PROVIDER, SelectorServiceImpl.class, "/finocontacts/service/selectorService", "finocontacts", null, -1, -2147483648));
    atlas.put("/finocontacts/service/forwardManager", RouteMeta.build(RouteType.PROVIDER, ForwardManagerImpl.class, "/finocontacts/service/forwardManager", "finocontacts", null, -1, -2147483648));
    // FriendInfoManager has no Impl suffix yet is registered the same way as its neighbours. The
    // route type, not the class name, makes it a provider.
    atlas.put("/finocontacts/service/friendInfoManager", RouteMeta.build(RouteType.PROVIDER, FriendInfoManager.class, "/finocontacts/service/friendInfoManager", "finocontacts", null, -1, -2147483648));
    // Navigating to a FRAGMENT route returns a new instance of the fragment instead of starting a
    // screen. The caller must place it in its own layout.
    atlas.put("/finocontacts/contactsFragment", RouteMeta.build(RouteType.FRAGMENT, ContactsFragment.class, "/finocontacts/contactsFragment", "finocontacts", null, -1, -2147483648));
    // Keys are matched as exact strings, so anyone navigating here must use the capital O in this
    // path as written.
    atlas.put("/finocontacts/OrganizationActivity", RouteMeta.build(RouteType.ACTIVITY, OrganizationActivity.class, "/finocontacts/OrganizationActivity", "finocontacts", null, -1, -2147483648));
    atlas.put("/finocontacts/adviserSpaceActivity", RouteMeta.build(RouteType.ACTIVITY, AdviserSpaceActivity.class, "/finocontacts/adviserSpaceActivity", "finocontacts", null, -1, -2147483648));
    atlas.put("/finocontacts/botInfoActivity", RouteMeta.build(RouteType.ACTIVITY, BotInfoActivity.class, "/finocontacts/botInfoActivity", "finocontacts", null, -1, -2147483648));
    atlas.put("/finocontacts/friendAddingCategory", RouteMeta.build(RouteType.ACTIVITY, FriendAddingCategory.class, "/finocontacts/friendAddingCategory", "finocontacts", null, -1, -2147483648));
    // This path drops the "Activity" suffix that the neighbouring keys carry. Navigation must use
    // "/finocontacts/friendInfo" exactly.
    atlas.put("/finocontacts/friendInfo", RouteMeta.build(RouteType.ACTIVITY, FriendInfoActivity.class, "/finocontacts/friendInfo", "finocontacts", null, -1, -2147483648));
    atlas.put("/finocontacts/tagsTypesActivity", RouteMeta.build(RouteType.ACTIVITY, TagsTypesActivity.class, "/finocontacts/tagsTypesActivity", "finocontacts", null, -1, -2147483648));
  }
}
