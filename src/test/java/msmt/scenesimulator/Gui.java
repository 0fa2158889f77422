/*
 * Drives the Swing program from a test thread. edt runs a call on the event dispatch thread and
 * hands back its result or exception, waitFor polls a condition there until it holds, and all
 * walks component trees, menu contents included, so named and inDialog can find controls by name
 * or type. message and approve build on these to read and dismiss option panes and to answer file
 * choosers.
 */
package msmt.scenesimulator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helper: finds the program's windows and controls and answers its dialogs. */
final class Gui
{
  private Gui()
  {
  }

  static <T> T edt(Callable<T> call) throws Exception
  {
    FutureTask<T> task = new FutureTask<>(call);
    // invokeAndWait blocks until the task has run; get then returns the result or throws an
    // ExecutionException wrapping what the call threw.
    SwingUtilities.invokeAndWait(task);
    return task.get();
  }

  static void waitFor(String what, BooleanSupplier done) throws Exception
  {
    // Polls every 50 ms for at most 30 s, evaluating the condition on the event thread, where
    // Swing state may be read.
    long end = System.currentTimeMillis() + 30000;
    while (!edt(done::getAsBoolean))
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }

  /** Every component below c, menu items included. */
  static List<Component> all(Component c)
  {
    List<Component> list = new ArrayList<>();
    list.add(c);
    // A JMenu keeps its items in its popup menu rather than as child components, so
    // getMenuComponents is used for it; components that are not containers end the recursion.
    Component[] kids = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents()
        : (c instanceof Container) ? ((Container) c).getComponents() : new Component[0];
    for (Component k : kids)
    {
      list.addAll(all(k));
    }
    return list;
  }

  @SuppressWarnings("unchecked")
  static <T extends Component> T named(Container root, String name) throws Exception
  {
    return edt(() -> {
      for (Component c : all(root))
      {
        if (name.equals(c.getName()))
        {
          // The first match in depth-first order wins; the cast is unchecked, so a wrong T fails
          // only where the caller uses the result.
          return (T) c;
        }
      }
      throw new AssertionError("no component " + name);
    });
  }

  /** Clicks later on the event thread, so a modal dialog it opens does not block the test. */
  static void click(AbstractButton b)
  {
    SwingUtilities.invokeLater(b::doClick);
  }

  static <T extends Component> T inDialog(Class<T> type) throws Exception
  {
    // The one-element array carries the match out of the lambda, which can only capture
    // effectively final locals.
    Object[] found = new Object[1];
    waitFor("a dialog with " + type.getSimpleName(), () -> {
      for (Window w : Window.getWindows())
      {
        if (w instanceof JDialog && w.isShowing())
        {
          for (Component c : all(w))
          {
            if (type.isInstance(c))
            {
              found[0] = c;
              return true;
            }
          }
        }
      }
      return false;
    });
    return type.cast(found[0]);
  }

  /** Closes the next message dialog and returns its title and message as "title: message". */
  static String message() throws Exception
  {
    JOptionPane pane = inDialog(JOptionPane.class);
    return edt(() -> {
      String text = ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle() + ": "
          + pane.getMessage();
      // Setting the value closes the pane's dialog as if OK had been pressed.
      pane.setValue(JOptionPane.OK_OPTION);
      return text;
    });
  }

  /** Answers an open file chooser with the file. */
  static void approve(JFileChooser chooser, File file) throws Exception
  {
    edt(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
      return null;
    });
  }
}
