package msmt.scenesimulator;

import static msmt.scenesimulator.Gui.*;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;

/**
 * Test helper run in a child JVM: starts the program with the given arguments, then works it as a
 * user would. "exit" chooses File › Exit; "tray" shows and hides the status frame from the tray
 * menu, printing what it saw, then shuts down from it.
 */
public final class Driver
{
  public static void main(String[] args) throws Exception
  {
    SceneSimulatorApp.main(Arrays.copyOfRange(args, 1, args.length));
    if ("exit".equals(args[0]))
    {
      waitFor("main window", () -> SceneSimulatorApp.getApplication().getMainFrame().isShowing());
      click(Gui.<AbstractButton>named(SceneSimulatorApp.getApplication().getMainFrame(), "exitMenuItem"));
      return;
    }
    waitFor("tray icon", () -> SystemTray.getSystemTray().getTrayIcons().length == 1);
    PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
    choose(menu, "Show simulation status");
    Frame[] status = new Frame[1];
    waitFor("status frame", () -> {
      for (Frame f : Frame.getFrames())
      {
        if ("Simulation Status".equals(f.getTitle()) && f.isShowing())
        {
          status[0] = f;
        }
      }
      return status[0] != null && all(status[0]).stream().filter(c -> c instanceof TaskListRenderer).count() == 2;
    });
    System.out.println("shown with 2 rows");
    choose(menu, "Hide simulation status");
    waitFor("hidden", () -> !status[0].isShowing());
    System.out.println("hidden");
    choose(menu, "Shutdown simulation");
  }

  private static void choose(PopupMenu menu, String label) throws Exception
  {
    edt(() -> {
      for (int i = 0; i < menu.getItemCount(); i++)
      {
        MenuItem item = menu.getItem(i);
        if (label.equals(item.getLabel()))
        {
          item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
        }
      }
      return null;
    });
  }
}
