/*
 * Builds the "finonetdisk" route table: one service provider, three fragments and six activities.
 * The provider's path is indexed again by interface in ARouter$$Providers$$finonetdisk, so that
 * string and this key have to stay identical. Several keys are shorter than their class names, so
 * none can be assumed from the class.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finochat.netdisk.FileSpaceActivity;
import com.syvonix.finochat.netdisk.FileSpaceFragment;
import com.syvonix.finochat.netdisk.PrivateFileSpaceFragment;
import com.syvonix.finochat.netdisk.TabFileSpaceFragment;
import com.syvonix.finochat.netdisk.detail.SpaceDetailActivity;
import com.syvonix.finochat.netdisk.impl.NetDiskApiImpl;
import com.syvonix.finochat.netdisk.securityWall.SpaceForwardActivity;
import com.syvonix.finochat.netdisk.securityWall.SpaceSendSettingActivity;
import com.syvonix.finochat.netdisk.shareddisk.SharedDetailActivity;
import com.syvonix.finochat.netdisk.shareddisk.SharedDiskActivity;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "finonetdisk" (module finonetdisk), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$finonetdisk implements IRouteGroup {
  /**
   * Adds ten distinct keys to the given map. A key already present is overwritten under the Map
   * contract, and other entries are left alone.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/finonetdisk/service/netDiskApi", RouteMeta.build(RouteType.PROVIDER, NetDiskApiImpl.class, "/finonetdisk/service/netDiskApi", "finonetdisk", null, -1, -2147483648));
    // The three FRAGMENT routes return fresh fragment instances on navigation and leave placement
    // to the caller.
    atlas.put("/finonetdisk/fileSpaceFragment", RouteMeta.build(RouteType.FRAGMENT, FileSpaceFragment.class, "/finonetdisk/fileSpaceFragment", "finonetdisk", null, -1, -2147483648));
    atlas.put("/finonetdisk/privateFileSpaceFragment", RouteMeta.build(RouteType.FRAGMENT, PrivateFileSpaceFragment.class, "/finonetdisk/privateFileSpaceFragment", "finonetdisk", null, -1, -2147483648));
    atlas.put("/finonetdisk/tabFileSpaceFragment", RouteMeta.build(RouteType.FRAGMENT, TabFileSpaceFragment.class, "/finonetdisk/tabFileSpaceFragment", "finonetdisk", null, -1, -2147483648));
    // FileSpaceActivity is reached through "/finonetdisk/space", not through a path built from its
    // class name.
    atlas.put("/finonetdisk/space", RouteMeta.build(RouteType.ACTIVITY, FileSpaceActivity.class, "/finonetdisk/space", "finonetdisk", null, -1, -2147483648));
    // The path "spacedetail" is all lower case. Lookups are case-sensitive, so "spaceDetail" would
    // not match.
    atlas.put("/finonetdisk/spacedetail", RouteMeta.build(RouteType.ACTIVITY, SpaceDetailActivity.class, "/finonetdisk/spacedetail", "finonetdisk", null, -1, -2147483648));
    atlas.put("/finonetdisk/sharedDisk", RouteMeta.build(RouteType.ACTIVITY, SharedDiskActivity.class, "/finonetdisk/sharedDisk", "finonetdisk", null, -1, -2147483648));
    // SharedDetailActivity is keyed by "sharedDiskDetail", so the class name and the path differ.
    atlas.put("/finonetdisk/sharedDiskDetail", RouteMeta.build(RouteType.ACTIVITY, SharedDetailActivity.class, "/finonetdisk/sharedDiskDetail", "finonetdisk", null, -1, -2147483648));
    atlas.put("/finonetdisk/spaceForwardActivity", RouteMeta.build(RouteType.ACTIVITY, SpaceForwardActivity.class, "/finonetdisk/spaceForwardActivity", "finonetdisk", null, -1, -2147483648));
    atlas.put("/finonetdisk/spaceSendSettingActivity", RouteMeta.build(RouteType.ACTIVITY, SpaceSendSettingActivity.class, "/finonetdisk/spaceSendSettingActivity", "finonetdisk", null, -1, -2147483648));
  }
}
