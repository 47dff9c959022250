/*
 * Each FuncItem shown on the panel carries one of these constants as its type, which tells callers
 * which function a tapped cell stands for.
 */
package com.syvonix.finochat.widget

/**
 * The functions of the input bar's "+" panel.
 */
enum class FuncType {
    ALBUM,
    CAMERA,
    CAMERA_VIDEO,
    FILE,
    LOCATION,
    BUSINESS_CARD,
    NET_DISK,
    SHARE_DISK,
    STOCK,
    PORTFOLIO,
    QUOTE,
    CALL,
    HOTLINE,
    VIRTUAL_PHONE,
    INVITE,
    PRODUCTS_RECOMMEND,
    REQUEST_EVALUATE,
    TRANS_ORDER,
    LEAVE_MSG,
    QUICK_REPLY,
    APPLET,
    TODO,
    TASK,
    PLUGIN,
    TEST
}
