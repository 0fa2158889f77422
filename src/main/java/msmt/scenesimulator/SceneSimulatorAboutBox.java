/*
 * Builds a modal, non-resizable about dialog whose text all comes from the Application Framework
 * resource map of this class. A bold title sits on top, a two-column grid of label and value pairs
 * for version, vendor and home page sits in the middle, and the description and close button sit
 * at the bottom. The close button is bound to the closeAboutBox action, which is looked up by name
 * in the context's action map, so the button's text and behaviour come from that action and its
 * resources.
 */
package msmt.scenesimulator;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

/**
 * The about box: the application's title, version, vendor, home page and description.
 */
public class SceneSimulatorAboutBox extends JDialog {

    public SceneSimulatorAboutBox(JFrame parent) {
        super(parent);
        // Resources come from the context of the SceneSimulatorApp singleton, not from the parent
        // frame.
        ApplicationContext context = Application.getInstance(SceneSimulatorApp.class).getContext();
        ResourceMap resourceMap = context.getResourceMap(SceneSimulatorAboutBox.class);
        setTitle(resourceMap.getString("title"));
        setModal(true);
        setResizable(false);

        JLabel appTitleLabel = new JLabel(resourceMap.getString("Application.title"));
        appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(Font.BOLD, 16f));
        // Zero rows and two columns make the grid add one row for each label and value pair, with
        // 10 px between columns and 4 px between rows; the six adds below give three rows.
        JPanel fields = new JPanel(new GridLayout(0, 2, 10, 4));
        fields.add(new JLabel(resourceMap.getString("versionLabel.text")));
        fields.add(new JLabel(resourceMap.getString("Application.version")));
        fields.add(new JLabel(resourceMap.getString("vendorLabel.text")));
        fields.add(new JLabel(resourceMap.getString("Application.vendor")));
        fields.add(new JLabel(resourceMap.getString("homepageLabel.text")));
        fields.add(new JLabel(resourceMap.getString("Application.homepage")));
        // The html prefix makes the JLabel render the description as HTML, so markup in the
        // resource takes effect.
        JLabel appDescLabel = new JLabel("<html>" + resourceMap.getString("Application.description"));
        // The key must match the @Action method closeAboutBox below; the map returns null for an
        // unknown name, and the button would then get no action.
        closeButton = new JButton(context.getActionMap(SceneSimulatorAboutBox.class, this).get("closeAboutBox"));

        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(appTitleLabel, BorderLayout.NORTH);
        content.add(fields, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(10, 10));
        bottom.add(appDescLabel, BorderLayout.CENTER);
        bottom.add(closeButton, BorderLayout.SOUTH);
        content.add(bottom, BorderLayout.SOUTH);
        setContentPane(content);
        // As the default button, it lets Enter close the dialog.
        getRootPane().setDefaultButton(closeButton);
        pack();
    }

    @Action
    public void closeAboutBox() {
        // Disposing closes only this dialog and frees its native resources; the application keeps
        // running.
        dispose();
    }

    private final JButton closeButton;
    private static final long serialVersionUID = 1L;
}
