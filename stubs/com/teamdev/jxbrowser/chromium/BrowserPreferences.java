/*
 * Stand-in for the JxBrowser engine (a browser engine no registry serves): it keeps the URL and
 * the page's window object and tells listeners of each new page context. No page is fetched or
 * rendered.
 */
package com.teamdev.jxbrowser.chromium;

public class BrowserPreferences {

    /** No engine runs here to take the switches. */
    public static void setChromiumSwitches(String... switches) {
    }

    /** Nothing is rendered, so there is no background to draw. */
    public void setTransparentBackground(boolean transparentBackground) {
    }
}
