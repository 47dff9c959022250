package com.syvonix.lib.applet.rest.model

/**
 * A grey-release rule the host gives for an applet; the host here gives none, so it has no
 * fields yet.
 */
class GrayAppletVersionConfig
