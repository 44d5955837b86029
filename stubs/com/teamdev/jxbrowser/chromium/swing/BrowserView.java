/*
 * Stand-in for the JxBrowser engine (a browser engine no registry serves): it keeps the URL and
 * the page's window object and tells listeners of each new page context. No page is fetched or
 * rendered.
 */
package com.teamdev.jxbrowser.chromium.swing;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.teamdev.jxbrowser.chromium.Browser;

/** Shows the URL the browser has loaded. */
public class BrowserView extends JPanel {

    private final Browser browser;
    private final JLabel urlLabel = new JLabel("", SwingConstants.CENTER);

    public BrowserView(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        add(urlLabel, BorderLayout.CENTER);
        browser.addScriptContextListener(event -> urlLabel.setText(event.getBrowser().getURL()));
    }

    public Browser getBrowser() {
        return browser;
    }
}
