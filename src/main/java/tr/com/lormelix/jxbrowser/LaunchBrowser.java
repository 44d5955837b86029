/*
 * Starts a Swing window around an embedded Chromium browser that loads a card-management portal.
 * Startup runs in a fixed order: the driver and smart-card checks must pass, then the browser is
 * built, then the portal URL is read from config and its origin stored. Only after that is the
 * first page loaded. Whenever a page's script context is created, a Token object is attached as
 * window.smartcard, but only if the page shares the stored portal origin.
 */
package tr.com.lormelix.jxbrowser;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import tr.com.lormelix.blo.DownloadInstallBLO;
import tr.com.lormelix.blo.ReadConfigBLO;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.BaseUtil;

public class LaunchBrowser {

  /** scheme://host[:port] of the portal's URL: only its pages get the card bridge. */
  private static String portalOrigin;

  public static void main(String[] args) {
    

	  // Localizes the option-pane buttons to OK/Cancel in Turkish before any dialog can appear,
	  // including the driver-check dialogs below.
	  UIManager.put("OptionPane.okButtonText", "Tamam");
     UIManager.put("OptionPane.cancelButtonText", "\u0130ptal");
	
    // Blocks until the driver check passes or the user closes an error dialog, which ends the
    // process.
    beforeLaunchControls();
	
	BrowserPreferences.setChromiumSwitches("--disable-gpu");

    final Browser browser = new Browser(BrowserType.LIGHTWEIGHT); 
    
    browser.addScriptContextListener(new ScriptContextAdapter() {
      @Override
      public void onScriptContextCreated(ScriptContextEvent event) {
    	
        Browser browser = event.getBrowser();
        // A URL that cannot be parsed gives a null origin, which never equals portalOrigin, so
        // such pages get no bridge; while portalOrigin is still null, no page gets it.
        if (portalOrigin == null || !portalOrigin.equals(getOrigin(browser.getURL()))) {
          return;
        }
        JSValue window = browser.executeJavaScriptAndReturnValue("window");
        // expose the card bridge to page scripts
        window.asObject().setProperty("smartcard", new Token());
      }
    });
    
    

    final BrowserView view = new BrowserView(browser);
    BrowserPreferences preferences = browser.getPreferences();
    preferences.setTransparentBackground(false);
    browser.setPreferences(preferences);
    
    final Browser devBrowser = new Browser();
    new BrowserView(devBrowser);

    ReadConfigBLO readConfigBLO = new ReadConfigBLO();
    // read indexURL from config
    String indexUrl = readConfigBLO.getIndexUrl();
    // An empty or missing config value falls back to the built-in portal address.
    if (indexUrl == null || indexUrl.equals("")) {
      indexUrl = "https://cm.cardportal.example/pages/login-page";
    }
    BaseUtil.printLog(LogType.INFO, "IndexUrl: " + indexUrl);
    portalOrigin = getOrigin(indexUrl);

    // Creating the browser address bar.
    final JTextField addressBar = new JTextField(indexUrl);
    
    addressBar.setVisible(false);
    
    addressBar.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Loading the URL specified in the address bar.
        browser.loadURL(addressBar.getText());
      }
    });

    // Creating panel at the top.
    final JPanel addressPane = new JPanel(new BorderLayout());
    addressPane.add(new JLabel(""), BorderLayout.WEST);
    addressPane.add(addressBar, BorderLayout.CENTER);

    // Put the browser in the center of the app's frame.
    JFrame frame = new JFrame("Example Card Manager");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // Runs before EXIT_ON_CLOSE ends the JVM, so the browser cache is cleared on every normal
    // window close.
    frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
        	BaseUtil.printLog(LogType.INFO,"cash clearing");
            browser.getCacheStorage().clearCache();
        }
    });

    frame.setBackground(Color.WHITE);

    frame.add(addressPane, BorderLayout.NORTH);
    frame.add(view, BorderLayout.CENTER);
    frame.setSize(800, 600);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);

    browser.loadURL(addressBar.getText());
    // Registers the visible main frame as the parent component in the shared context.
    EtugramContext.setParentComponent(frame);

    browser.getRemoteDebuggingURL();
  }
  /**
   * Retries by recursion: each failed check shows its message, then runs the check again; there is
   * no attempt limit, so the loop ends only when the check passes or the dialog is closed.
   */
  private static void beforeLaunchControls() {
	  DownloadInstallBLO blo = new DownloadInstallBLO();
	// driver kontrolü
	  try {
		  blo.controlDriversAndSmartCards();
	  } catch (EtugramCardException e) {
		showDialog(e.getMessage());
		beforeLaunchControls();
	  }
  }
  
  /**
   * DEFAULT_OPTION offers only the OK button, so pressing it returns to the caller for a retry,
   * while closing the dialog exits the application.
   */
  private static void showDialog(String errorMsg) {
	 
	  // The hidden, always-on-top frame is the dialog's owner, which keeps the dialog above other
	  // windows even before the main window exists.
	  JFrame frame = new JFrame("Uyar\u0131");
	  frame.setAlwaysOnTop(true);
	  int input = JOptionPane.showConfirmDialog(  frame,
			  										errorMsg,
			  										"",
			  										JOptionPane.DEFAULT_OPTION
			  										);
	  frame.dispose();
	  
	  // dialog closed without choosing an option
	  if(input == JOptionPane.CLOSED_OPTION) {
		  System.exit(0);
	  }
	  
  }
  
  
  private static String getOrigin(String url) {
	  try {
		  URI uri = new URI(url);
		  return uri.getScheme() + "://" + uri.getRawAuthority();
	  } catch (Exception ex) {
		  return null;
	  }
  }

  /**
   * Drops the first three characters, so "E01Card not found" becomes "Card not found"; input
   * shorter than three characters throws StringIndexOutOfBoundsException.
   */
  public static String getErrorMessage(String responseMessage) {
	  return responseMessage.substring(3, responseMessage.length());
  }
  /**
   * Returns the first three characters, "E01" for the example above; it is the counterpart of
   * getErrorMessage.
   */
  public String getErrorCode(String responseMessage) {
	  return responseMessage.substring(0, 3);
  }
  
}
