package example;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import tr.com.lormelix.jxbrowser.LaunchBrowser;

/**
 * Plays the portal page: starts the program as LaunchBrowser does, takes window.smartcard from the
 * browser the program created, calls the bridge methods named on the command line with their
 * arguments (calls are separated by "+"), prints the JSON each gives back and ends the program.
 * <p>
 * Example: {@code stubs/run.sh example.PortalPage getCertInfo + login 12345}
 */
public class PortalPage {

    public static void main(String[] args) throws Exception {
        // The frames are searched once this returns, so the browser window has to exist by then.
        LaunchBrowser.main(new String[0]);
        BrowserView view = null;
        for (Frame frame : Frame.getFrames()) {
            // Keeps the first view found and skips the search for later frames; if no frame holds
            // one, view stays null and the next line throws NullPointerException.
            view = view != null ? view : find(frame);
        }
        Object smartcard = view.getBrowser().executeJavaScriptAndReturnValue("window").asObject().getProperty("smartcard");

        List<String> call = new ArrayList<>();
        for (String arg : args) {
            if (!arg.equals("+")) {
                call.add(arg);
                continue;
            }
            // Each "+" ends a call. A leading or doubled "+" passes an empty call, and invoke then
            // throws on call.get(0).
            invoke(smartcard, call);
            call.clear();
        }
        // The last call has no "+" after it. With no arguments at all, this call is empty and
        // throws.
        invoke(smartcard, call);
        // The program's open windows would keep the JVM running, so it is ended here.
        System.exit(0);
    }

    private static void invoke(Object smartcard, List<String> call) throws Exception {
        for (Method method : smartcard.getClass().getMethods()) {
            // Matches by name and argument count only, since every argument is a String. Among
            // overloads with the same count, the one picked depends on getMethods order, which is
            // unspecified.
            if (method.getName().equals(call.get(0)) && method.getParameterCount() == call.size() - 1) {
                Object[] arguments = call.subList(1, call.size()).toArray();
                System.out.println(call.get(0) + " -> " + method.invoke(smartcard, arguments));
                return;
            }
        }
        throw new NoSuchMethodException("window.smartcard." + call.get(0) + " with " + (call.size() - 1) + " arguments");
    }

    private static BrowserView find(Component component) {
        if (component instanceof BrowserView) {
            return (BrowserView) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                BrowserView view = find(child);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }
}
