/*
 * Stand-in for versionchecklib v2 (com.allenliu.versionchecklib), which no registry serves.
 * A small replacement written from this app's calls, not the library's code: holds the title,
 * content and download URL of an update.
 */
package com.allenliu.versionchecklib.v2.builder;

public class UIData {

    String title;
    String content;
    String downloadUrl;

    private UIData() {
    }

    public static UIData create() {
        return new UIData();
    }

    public UIData setTitle(String title) {
        this.title = title;
        return this;
    }

    public UIData setContent(String content) {
        this.content = content;
        return this;
    }

    public UIData setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }
}
