package tr.com.lormelix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds and answers the program's dialogs, as a user at the display would. */
public final class Dialogs {

    private Dialogs() {
    }

    /** Waits up to a minute for a shown dialog holding a JOptionPane and gives back the pane. */
    public static JOptionPane optionPane() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && find(window, JOptionPane.class) != null) {
                    return find(window, JOptionPane.class);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    /** Closes the pane's dialog with the given option, as its button would. */
    public static void answer(JOptionPane pane, int option) throws Exception {
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
    }

    public static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
