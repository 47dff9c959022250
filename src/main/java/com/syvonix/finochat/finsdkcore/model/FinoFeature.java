/*
 * Holds a licence's feature switches, app id, key id and runtime config. The fields have getters
 * but no setters or constructor, so only a reflective mapper such as a JSON parser fills them.
 * Feature flags missing from the source stay false, which means the feature is off, and config
 * stays null.
 */
package com.syvonix.finochat.finsdkcore.model;

/**
 * The features a licence grants, as the licence server describes them.
 */
public class FinoFeature {

    // 包名的正则
    private String app_id;

    private String key_id;

    /**
     * This is a primitive, so a feature the licence leaves out reads as false.
     */
    private boolean swan;

    private boolean netDisk;

    private boolean voiceMessage;

    private boolean videoMessage;

    private boolean locationMessage;

    private boolean URLMessage;

    private boolean extensionPlugins;

    private boolean keyboardStockPlugin;

    private boolean knowledgeBase;

    private boolean takeScreen;

    private boolean e2eEncryption;

    private boolean groupOperation;

    private boolean applet;

    private boolean readStatus;

    private Config config;

    public String getApp_id() {
        return app_id;
    }

    public String getKey_id() {
        return key_id;
    }

    public boolean isSwan() {
        return swan;
    }

    public boolean isNetDisk() {
        return netDisk;
    }

    public boolean isVoiceMessage() {
        return voiceMessage;
    }

    public boolean isVideoMessage() {
        return videoMessage;
    }

    public boolean isLocationMessage() {
        return locationMessage;
    }

    public boolean isURLMessage() {
        return URLMessage;
    }

    public boolean isExtensionPlugins() {
        return extensionPlugins;
    }

    public boolean isKeyboardStockPlugin() {
        return keyboardStockPlugin;
    }

    public boolean isKnowledgeBase() {
        return knowledgeBase;
    }

    public boolean isTakeScreen() {
        return takeScreen;
    }

    public boolean isE2EEncryption() {
        return e2eEncryption;
    }

    public boolean isGroupOperation() {
        return groupOperation;
    }

    public boolean isApplet() {
        return applet;
    }

    public boolean isReadStatus() {
        return readStatus;
    }

    /** The licence's runtime settings, null when the licence gives none. */
    public Config getConfig() {
        return config;
    }

    /**
     * The licence's settings for the applet runtime's common APM report: whether it is on and where it goes.
     */
    public static class Config {

        /**
         * This is a boxed Boolean, so getOpenCommonAPM returns null when the licence leaves it
         * unset, and unboxing that value straight into a boolean throws.
         */
        private Boolean openCommonAPM;

        private String commonAPMUrl;

        public Boolean getOpenCommonAPM() {
            return openCommonAPM;
        }

        public String getCommonAPMUrl() {
            return commonAPMUrl;
        }
    }
}
