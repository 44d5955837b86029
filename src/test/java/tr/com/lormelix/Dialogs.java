package tr.com.lormelix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds and answers the program's dialogs, as a user at the display would. */
public final class Dialogs {

    private Dialogs() {
    }

    /** Waits up to a minute for a shown dialog holding an unanswered JOptionPane and gives back the pane. */
    public static JOptionPane optionPane() throws InterruptedException {
        // 600 tries with 100 ms sleeps is about 60 s, the minute, plus scan time.
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = find(window, JOptionPane.class);
                // The unanswered-value check skips panes already answered whose dialog is still
                // closing.
                if (window instanceof JDialog && window.isShowing() && pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                    return pane;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    /** Runs a call that opens dialogs on another thread, so the caller can answer them. */
    public static <T> CompletableFuture<T> inBackground(Callable<T> call) {
        // Checked exceptions are wrapped so the future completes exceptionally; get then throws
        // ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** Closes the pane's dialog with the given option, as its button would. */
    public static void answer(JOptionPane pane, int option) throws Exception {
        // the dialog clears the value when its shown event comes in, which may follow an early answer
        Window dialog = SwingUtilities.getWindowAncestor(pane);
        // At most 50 tries, 100 ms apart (about 5 s). If the dialog still shows after that, this
        // returns without an error.
        for (int i = 0; i < 50 && dialog.isShowing(); i++) {
            SwingUtilities.invokeAndWait(() -> pane.setValue(option));
            Thread.sleep(100);
        }
    }

    public static <T> T find(Component component, Class<T> type) {
        List<T> found = findAll(component, type);
        // The first in pre-order, which is the component itself when it matches.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The components of that type in the tree, in the order they were added. */
    public static <T> List<T> findAll(Component component, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root counts too, so find(pane, JOptionPane.class) gives the pane itself.
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }
}
