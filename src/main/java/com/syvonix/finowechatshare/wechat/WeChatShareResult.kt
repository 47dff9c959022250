package com.syvonix.finowechatshare.wechat

/**
 * What a mini program share reports back as JSON: code 0 when WeChat took the request, -1 when not,
 * and the share action it was for.
 */
class WeChatShareResult(val code: Int, val action: String)
