/*
 * Shows one background task as a fixed-height Swing row: its name, its latest message, a progress
 * meter with elapsed and remaining time, and Cancel and close buttons. The constructor sizes each
 * child, lays them out left to right, wires both buttons and subscribes a listener to the task's
 * property changes. The listener moves every task event onto the event dispatch thread before
 * touching components. Cancel and close both use the parent container, so the row must be added to
 * one before either button is pressed.
 */
package msmt.scenesimulator;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.MeterProgressBar;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Task;

public class TaskListRenderer extends JPanel {
	
    /**
     * Set once in the constructor and read by the buttons and by the listener on every event.
     */
    private Task<?,?> task;
    /** Creates a renderer row for the given task. */
    public TaskListRenderer(Task<?,?> taskToRender) {
        super();
        
        this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        setBorder(BorderFactory.createTitledBorder((String) null));
        
        // A Short.MAX_VALUE width lets the row stretch horizontally while its height stays 50.
        this.setMaximumSize(new Dimension(Short.MAX_VALUE, 50));
        this.setPreferredSize(new Dimension(1200, 50));
        this.setMinimumSize(new Dimension(1200, 50));
        
        name.setMaximumSize(new Dimension(280, 35));
        name.setPreferredSize(new Dimension(280, 35));
        name.setMinimumSize(new Dimension(280, 35));
        
        state.setMaximumSize(new Dimension(550, 35));
        state.setPreferredSize(new Dimension(550, 35));
        // The status label may shrink from 550 to 350 wide when space runs short; name and
        // progress labels keep fixed widths.
        state.setMinimumSize(new Dimension(350, 35));
        
        progressBar.setMaximumSize(new Dimension(600, 25));
        progressBar.setPreferredSize(new Dimension(400, 25));
        progressBar.setMinimumSize(new Dimension(200, 25));

        progLabel.setMaximumSize(new Dimension(200, 35));
        progLabel.setPreferredSize(new Dimension(200, 35));
        progLabel.setMinimumSize(new Dimension(200, 35));

        
        closeButton.setMaximumSize(new Dimension(35, 35));
        closeButton.setPreferredSize(new Dimension(35, 35));
        closeButton.setMinimumSize(new Dimension(35, 35));

        // Order matters: the glue before Cancel takes all spare width, pushing Cancel and close to
        // the right edge.
        add(Box.createHorizontalStrut(5));
        add(name);
        add(Box.createHorizontalStrut(10));
        add(state);
        add(Box.createHorizontalStrut(10));
        add(progressBar);
        add(Box.createHorizontalStrut(5));
        add(progLabel);
        add(Box.createHorizontalGlue());
        add(cancelButton);
        add(Box.createHorizontalStrut(10));
        add(closeButton);
        add(Box.createHorizontalStrut(5));
        
        task = taskToRender;
        name.setText(task.toString());
        
        // Add handlers.
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancel();
            }

        });
        
        closeButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        closeButton.setFont(closeButton.getFont().deriveFont(Font.BOLD));
        closeButton.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                close();
            }
            
        });
        
        // The listener gets the state label so that "message" events can write into it.
        task.addPropertyChangeListener(
            new RendererTaskPropertyListener(state));
    }

    /**
     * Passing true lets a running task be interrupted; the row is darkened again on each call, and
     * a null parent would throw here.
     */
    public void cancel() {
            System.out.println("Task " + task.toString() + " Cancelled!");
            task.cancel(true);
            cancelButton.setEnabled(false);
            setBackground(getBackground().darker());
            Container p = getParent();
            p.invalidate();
            p.repaint();            
    }

    public void close() {
        // Cancel is requested unless the task is both done and cancelled; cancelling a finished
        // Future has no effect.
        if (!task.isDone() || !task.isCancelled()) {
            task.cancel(true);
        }
        Container p = getParent();
        // Revalidating after removal lets the remaining rows be laid out again to close the gap.
        p.remove(this);
        p.revalidate();
        p.repaint();        
    }

    private class RendererTaskPropertyListener implements PropertyChangeListener {
    private final JLabel status;

    public RendererTaskPropertyListener(JLabel statusMessage) {
        status = statusMessage;
    }

    public void propertyChange(final PropertyChangeEvent evt) {
        final String propertyName = evt.getPropertyName();
        
        // Task events may be fired off the event dispatch thread, so all component updates are
        // queued onto it.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if ("started".equals(propertyName)) {
                    progressBar.setVisible(true);
                    // The bar stays indeterminate until the first progress event gives a real
                    // percentage.
                    progressBar.setIndeterminate(true);
                    progLabel.setText("Started");
                } else if ("done".equals(propertyName)) {
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                    // "done" fires for both normal and cancelled ends, so the cancelled flag picks
                    // the label.
                    if (task.isCancelled()) {
                        progLabel.setText("Cancelled!");
                    } else {
                        progLabel.setText("Completed!");                        
                    }
                } else if ("message".equals(propertyName)) {
                    final String text = (String) (evt.getNewValue());
                    // A null message clears the status label instead of showing "null".
                    status.setText((text == null) ? "" : text);
                } else if ("progress".equals(propertyName) && !task.isDone()) {
                    // Progress events are coalesced and delivered late, so the last one can
                    // arrive after "done"; it must not overwrite the final label.
                    final int value = (Integer) (evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                    // Example: progress 25 after 30 seconds gives 0.25, a projected total of 120
                    // seconds and 90 remaining, shown as "00:30, 01:30 remaining".
                    double pctComplete = value/100.0;
                    long duration = task.getExecutionDuration(TimeUnit.SECONDS);
                    long curr_mins = duration/60;
                    // Holds total elapsed seconds; the format call subtracts whole minutes to
                    // print seconds within the minute.
                    long curr_secs = duration;
                    // Remaining time is the projected total duration minus the elapsed time.
                    long remain_secs = (long) (0.5 + duration/pctComplete) - curr_secs;
                    long remain_mins = remain_secs/60;
                    String s = String.format("%02d:%02d, %02d:%02d remaining", curr_mins, curr_secs - (curr_mins*60), remain_mins, remain_secs - (remain_mins*60));
                    
                    progLabel.setText(s);
                }
            }
        });
    }
}


    
    
    /**
     * These initializers run after super() and before the constructor body, so the components
     * exist when it sizes them.
     */
    private JLabel name = new JLabel();
    private JLabel progLabel = new JLabel();
    private JLabel state = new JLabel();
    private MeterProgressBar progressBar = new MeterProgressBar();
    private JButton cancelButton = new JButton("Cancel");
    private JideButton closeButton = new JideButton("X");
    private static final long serialVersionUID = 1L;
}
