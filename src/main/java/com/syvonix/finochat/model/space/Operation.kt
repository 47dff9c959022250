package com.syvonix.finochat.model.space

/**
 * The operations recorded in a file's trace, sent by name; color marks them in the trace list and
 * desc completes "在 <room> <desc>文件".
 */
enum class Operation(val color: String, val desc: String) {
    VIEW("#4285F4", "查看"),
    VIEWDONE("#34A853", "查看完"),
    DOWNLOAD("#FBBC05", "下载"),
    FORWARD("#9C27B0", "转发"),
    FAVORITE("#FF9800", "收藏"),
    SCREENSHOT("#EA4335", "截屏")
}
