/*
 * Static store that AccountService.refreshState and showPrompt fill through update, and that any
 * instance's getters read.
 */
package org.jalsaro.tulingx.model;

/**
 * The app state the server last gave: the active and prompt flags and the update's address and
 * checksum. Every instance reads the same values.
 */
public class AppSettings {
    /**
     * The flags are null until the first update, while the address and checksum start as "".
     */
    private static String activeFlag;
    private static String promptFlag;
    private static String updateUrl = "";
    private static String checksum = "";

    static synchronized void update(String active, String prompt, String url, String sum) {
        activeFlag = active;
        promptFlag = prompt;
        updateUrl = url;
        checksum = sum;
    }

    public String getActiveFlag() {
        return activeFlag;
    }

    public String getPromptFlag() {
        return promptFlag;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getChecksum() {
        return checksum;
    }
}
