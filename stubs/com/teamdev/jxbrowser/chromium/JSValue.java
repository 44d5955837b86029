/*
 * Stand-in for the JxBrowser engine (a browser engine no registry serves): it keeps the URL and
 * the page's window object and tells listeners of each new page context. No page is fetched or
 * rendered.
 */
package com.teamdev.jxbrowser.chromium;

/** A value of the page's script context. */
public class JSValue {

    public JSObject asObject() {
        return (JSObject) this;
    }
}
