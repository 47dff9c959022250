package com.syvonix.finoapplet.model

/**
 * The answer to installing a web app (POST finstore/ownership/install); the app only waits for
 * it and reads none of its fields.
 */
class InstallAppResp
