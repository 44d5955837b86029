/*
 * Stand-in for the JxBrowser engine (a browser engine no registry serves): it keeps the URL and
 * the page's window object and tells listeners of each new page context. No page is fetched or
 * rendered.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An object of the page's script context, with its properties by name. */
public class JSObject extends JSValue {

    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public boolean setProperty(String name, Object value) {
        properties.put(name, value);
        return true;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
