/*
 * Stand-in for the JxBrowser engine (a browser engine no registry serves): it keeps the URL and
 * the page's window object and tells listeners of each new page context. No page is fetched or
 * rendered.
 */
package com.teamdev.jxbrowser.chromium;

public enum BrowserType {
    /**
     * Only LIGHTWEIGHT here; JxBrowser also has HEAVYWEIGHT.
     */
    LIGHTWEIGHT
}
