/*
 * Registers one service provider and one fragment under group "finoconversation". The provider's
 * path is repeated in ARouter$$Providers$$finoconversation, so lookups by interface land on this
 * entry.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.syvonix.finochat.conversation.service.impl.ConversationServiceImpl;
import com.syvonix.finochat.conversation.view.InvitedConversationsFragment;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * Routes of group "finoconversation" (module finoconversation), in the form ARouter's annotation processor writes them.
 */
public class ARouter$$Group$$finoconversation implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/finoconversation/conversationService", RouteMeta.build(RouteType.PROVIDER, ConversationServiceImpl.class, "/finoconversation/conversationService", "finoconversation", null, -1, -2147483648));
    // Navigating to this FRAGMENT route hands back a fragment instance, which the caller embeds
    // itself.
    atlas.put("/finoconversation/invitedConversationsFragment", RouteMeta.build(RouteType.FRAGMENT, InvitedConversationsFragment.class, "/finoconversation/invitedConversationsFragment", "finoconversation", null, -1, -2147483648));
  }
}
