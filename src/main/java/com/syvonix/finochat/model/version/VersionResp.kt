package com.syvonix.finochat.model.version

/**
 * Answer of the app-update query; no caller reads it yet.
 */
class VersionResp
