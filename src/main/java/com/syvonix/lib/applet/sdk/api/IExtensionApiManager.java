package com.syvonix.lib.applet.sdk.api;

import com.syvonix.lib.applet.api.BaseApi;

import java.util.List;

/**
 * The host app's own JS APIs for applets, routed like the runtime's.
 */
public interface IExtensionApiManager {

    void registerApis(List<? extends BaseApi> apis);
}
