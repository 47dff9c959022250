/*
 * Keeps one process-wide client that owns a single licence service. getInstance creates the client
 * lazily with double-checked locking, and finoLicenseService always returns that same service
 * object.
 */
package com.syvonix.finochat.finsdkcore.client;

import com.syvonix.finochat.sdkcore.services.FinoLicenseServiceImpl;

/**
 * Holds the SDK core's services.
 */
public class FinoChatSDKCoreClient {

    /**
     * volatile lets the unlocked first check see a fully built instance.
     */
    private static volatile FinoChatSDKCoreClient _instance = null;

    private final IFinoLicenseService finoLicenseService = new FinoLicenseServiceImpl();

    private FinoChatSDKCoreClient() {
    }

    public static FinoChatSDKCoreClient getInstance() {
        if (_instance == null) {
            synchronized (FinoChatSDKCoreClient.class) {
                if (_instance == null) {
                    _instance = new FinoChatSDKCoreClient();
                }
            }
        }
        return _instance;
    }

    public IFinoLicenseService finoLicenseService() {
        return finoLicenseService;
    }
}
