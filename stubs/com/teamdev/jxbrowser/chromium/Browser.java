/*
 * Stand-in for the JxBrowser engine (a browser engine no registry serves): it keeps the URL and
 * the page's window object and tells listeners of each new page context. No page is fetched or
 * rendered.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextListener;

public class Browser {

    private final List<ScriptContextListener> scriptContextListeners = new CopyOnWriteArrayList<>();
    private final CacheStorage cacheStorage = new CacheStorage();
    private BrowserPreferences preferences = new BrowserPreferences();
    private volatile JSObject window = new JSObject();
    private volatile String url = "about:blank";

    public Browser() {
        this(BrowserType.LIGHTWEIGHT);
    }

    /**
     * The type is ignored here.
     */
    public Browser(BrowserType type) {
    }

    public void addScriptContextListener(ScriptContextListener listener) {
        scriptContextListeners.add(listener);
    }

    /** Keeps the URL and, as a page load does, gives the page a new window and tells the listeners. */
    public void loadURL(String url) {
        this.url = url;
        this.window = new JSObject();
        ScriptContextEvent event = new ScriptContextEvent(this);
        // Listeners run before loadURL returns, on its thread; JxBrowser loads asynchronously.
        for (ScriptContextListener listener : scriptContextListeners) {
            listener.onScriptContextCreated(event);
        }
    }

    public String getURL() {
        return url;
    }

    /** Runs no script: the one expression it answers is "window", the page's window object. */
    public JSValue executeJavaScriptAndReturnValue(String javaScript) {
        if (!"window".equals(javaScript.trim())) {
            throw new UnsupportedOperationException("The browser stand-in runs no script: " + javaScript);
        }
        return window;
    }

    public BrowserPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(BrowserPreferences preferences) {
        this.preferences = preferences;
    }

    public CacheStorage getCacheStorage() {
        return cacheStorage;
    }

    /** No remote debugging port is opened. */
    public String getRemoteDebuggingURL() {
        return null;
    }
}
