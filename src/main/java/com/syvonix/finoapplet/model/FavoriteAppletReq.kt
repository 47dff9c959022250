package com.syvonix.finoapplet.model

/**
 * Named only by a declared call of the API that nothing calls, so it has no fields yet.
 */
class FavoriteAppletReq
