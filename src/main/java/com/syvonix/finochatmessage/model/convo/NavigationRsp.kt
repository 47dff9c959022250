package com.syvonix.finochatmessage.model.convo

/**
 * The navigation menu of a bot (GET fc/bot/navigation/{botId}); the keyboard's
 * initNavigationMenu takes it whole.
 */
class NavigationRsp
