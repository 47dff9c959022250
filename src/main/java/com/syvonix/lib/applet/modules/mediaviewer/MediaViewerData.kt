package com.syvonix.lib.applet.modules.mediaviewer

import java.io.Serializable

/** One image (type 1) or video (type 2) an applet shows; url is a local path or a web address. */
class MediaViewerData(val type: Int, val url: String) : Serializable
