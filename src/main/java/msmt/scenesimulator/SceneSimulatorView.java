/*
 * Builds and runs the simulator's main window: a scenario tree on the left, a project-directory
 * bar on top, a scrolling column of per-run task panels in the centre, and menus, a toolbar and a
 * status bar around them. Opening a scenario only publishes a load request on the EventBus. The
 * view learns which scenario is loaded when a SCENARIO_CHANGE event comes back through onEvent,
 * which stores it in scene and rebuilds the tree. The simulation actions build Starbuck subclasses
 * from scene, wrap each in a TaskListRenderer and insert it just before the vertical glue that the
 * constructor puts at the end of listPanel, and stop requests go to those panels' close methods. A
 * TaskMonitor feeds task events into the status bar's animation, message and progress bar.
 */
package msmt.scenesimulator;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import msmt.model.Mode;
import msmt.model.Platform;
import msmt.model.Scenario;
import msmt.model.ScenarioInTopic;
import msmt.model.ScenarioOutTopic;
import msmt.model.SimArea;
import msmt.model.Source;
import msmt.prefs.BasicInfo;
import msmt.simulator.Starbuck;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventTopicSubscriber;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskMonitor;
import org.jdesktop.application.TaskService;

import rangeware.util.ConfigurableFileFilter;

/**
 * The application's main frame.
 */
public class SceneSimulatorView extends FrameView implements EventTopicSubscriber {

    /**
     * Field initializers such as stree and busyIcons run after super(app) and before this body, so
     * initComponents can already hand stree to the tree.
     */
    public SceneSimulatorView(SingleFrameApplication app) {
        super(app);

        initComponents();

        // The glue must stay the last child of listPanel. addNewTaskPanel inserts before it and
        // stopLastAction looks just before it, so adding other components here would shift both.
        listPanel.add(Box.createVerticalGlue());

        // Sim areas are loaded from the data directory before any scenario can arrive, and the
        // invisible tree root is labelled with the project name.
        BasicInfo info = new BasicInfo();
        SimArea.loadSimAreas(info.getDataDir());
        workingDirectory.setText(info.getProjectDir());
        stree.setRoot(new DefaultMutableTreeNode(info.getProjectName()));

        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // messageTimer is one-shot, so it blanks the status text once, messageTimeout milliseconds
        // after the last restart. Each new message calls restart, which pushes the blanking back.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // The loop count is busyIcons.length (15), so the resources need entries
        // StatusBar.busyIcons[0] through StatusBar.busyIcons[14].
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Steps through the icons in a ring: at index 14 the next tick gives (14 + 1) % 15
                // = 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        // At rest the label shows the idle icon and the progress bar is hidden until a task
        // reports.
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // Drives the status bar from task state: "started" begins the animation and an
        // indeterminate bar, "done" resets both, "message" shows text and restarts the clear
        // timer, and "progress" switches the bar to determinate with the new value.
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // The running check keeps a second start from resetting the animation of one
                    // that is already cycling.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    // The value is zeroed so the next determinate run does not briefly show the
                    // old percentage.
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    String text = (String) (evt.getNewValue());
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // The new value is unboxed straight to int, so a "progress" event must carry
                    // an Integer.
                    int value = (Integer) (evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });

        // Takes the toggle's state at startup so isRandomized matches the UI before randomAction
        // has ever run.
        isRandomized = randomToggle.isSelected();
    }

    /**
     * Internal method to set an initial scene from the command line
     *
     * @param inputScene String name of scene file
     */
    public void setInitialScene(String inputScene) {

        // A null or empty name means no scene was given, so the window opens with nothing loaded.
        if (inputScene == null || inputScene.isEmpty()) {
            return;
        }

        BasicInfo info = new BasicInfo();
        File sceneFile;

        // A name containing the platform separator is used as a path as given, and
        // projectDirChanged is called. A bare name is resolved against the project directory:
        // "demo.nemo" becomes projectDir/demo.nemo.
        if (inputScene.contains(File.separator)) {
            sceneFile = new File(inputScene);
            // Project Directory Folder change.
            SceneSimulatorApp.getApplication().projectDirChanged();
        } else {
            sceneFile = new File(info.getProjectDir(), inputScene);
        }
        // A file that does not exist is skipped silently, with no dialog and no title change.
        if (sceneFile.exists()) {
            EventBus.publish(ScenarioInTopic.SCENARIO_LOAD.toString(), sceneFile);
            //Feedback statements
            ResourceMap resourceMap = getResourceMap();
            // The title is set as soon as the load request is published, before any
            // SCENARIO_CHANGE confirms that the scenario loaded.
            getFrame().setTitle(resourceMap.getString("Application.title") + " - " + sceneFile.getName());
        }

    }

    // Menu Implementations
    @Action
    public void showAboutBox() {
        // The about box is built once, on first use, and the same dialog is shown on later calls.
        if (aboutBox == null) {
            JFrame mainFrame = SceneSimulatorApp.getApplication().getMainFrame();
            aboutBox = new SceneSimulatorAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        SceneSimulatorApp.getApplication().show(aboutBox);
    }

    /**
     * Posts to the event queue so it can be called from any thread. A null message shows as "Null
     * Message", and each call restarts messageTimer so the text stays its full timeout.
     */
    private void statusMessage(String msg) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                statusMessageLabel.setText(msg == null ? "Null Message" : msg);
                messageTimer.restart();
            }
        });
    }

    /**
     * Interface method from EventTopicSubscriber<br.
     * take an event from the BUS and do something
     *
     * @param topic EventBus Topic
     * @param data additional data from EventBus
     */
    @Override
    public void onEvent(String topic, Object data) {
        // All handling runs on the Swing event thread, because EventBus callers may publish from
        // other threads and the handlers touch components and show dialogs.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The topic string must be the exact name of a ScenarioOutTopic constant, since
                // valueOf throws IllegalArgumentException otherwise. Constants not listed here
                // fall through with no effect.
                switch (ScenarioOutTopic.valueOf(topic)) {
                    case SCENARIO_CHANGE:
                        if (data instanceof Scenario) {
                            // scene is replaced before the ops-limit check, so a scenario whose
                            // area lacks ops limits is still the one the start actions will run.
                            // Only the tree refresh is withheld, and a warning dialog plus a
                            // status message are shown.
                            scene = (Scenario) data;
                            SimArea area = scene.getOperationalArea();
                            if (!area.checkOpsLimitsFound()) {
                                JOptionPane.showMessageDialog(getComponent(), "Ops limit file not loaded for this SimArea (SimArea.csv)", "Error", JOptionPane.WARNING_MESSAGE);
                                statusMessage("Ops Limit not found for area " + area.getAreaName());
                            } else {
                                // The tree rebuild is queued as a further event rather than done
                                // inline, so it runs after the current event finishes.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateScenarioTree();
                                    }
                                });
                            }
                        }
                        break;
                    case PROJECTDIR_CHANGE:
                        // A fresh BasicInfo is read so the text field shows the project directory
                        // as it is stored now.
                        BasicInfo info = new BasicInfo();
                        workingDirectory.setText(info.getProjectDir());
                        break;
                    case ERROR_SHOW:
                        // The dialog is shown only when the payload is a String; other payloads
                        // for this topic are dropped.
                        if (data instanceof String) {
                            JOptionPane.showMessageDialog(getComponent(), (String) data, "Error", JOptionPane.WARNING_MESSAGE);
                        }
                        break;
                }
            }
        });

    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // bindingGroup collects the two selection bindings made below, and none of them take
        // effect until bind() at the end of this method.
        bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

        mainPanel = new javax.swing.JPanel();
        scenePanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTree1 = new javax.swing.JTree();
        controlPanel = new javax.swing.JPanel();
        workingDirectory = new javax.swing.JTextField();
        directoryBrowseButton = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        listPanel = new javax.swing.JPanel();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        jMenuItem6 = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItem7 = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        simMenu = new javax.swing.JMenu();
        randomMenuCheck = new javax.swing.JCheckBoxMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        startMenuItem = new javax.swing.JMenuItem();
        stopMenuItem = new javax.swing.JMenuItem();
        startMCMenuItem = new javax.swing.JMenuItem();
        stopAllMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        csvSnapMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusPanelSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        mainToolbar = new javax.swing.JToolBar();
        openToolButton = new javax.swing.JButton();
        startToolButton = new javax.swing.JButton();
        stopToolButton = new javax.swing.JButton();
        startManyToolButton = new javax.swing.JButton();
        stopAllToolButton = new javax.swing.JButton();
        randomToggle = new javax.swing.JToggleButton();

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setLayout(new java.awt.BorderLayout());

        scenePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        scenePanel.setName("scenePanel"); // NOI18N
        scenePanel.setPreferredSize(new java.awt.Dimension(270, 254));

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // stree is already built by its field initializer. Its root is hidden, so the scenario
        // node appears as the top level.
        jTree1.setModel(stree);
        jTree1.setName("jTree1"); // NOI18N
        jTree1.setRootVisible(false);
        jScrollPane1.setViewportView(jTree1);

        javax.swing.GroupLayout scenePanelLayout = new javax.swing.GroupLayout(scenePanel);
        scenePanel.setLayout(scenePanelLayout);
        scenePanelLayout.setHorizontalGroup(
            scenePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
        );
        scenePanelLayout.setVerticalGroup(
            scenePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
        );

        mainPanel.add(scenePanel, java.awt.BorderLayout.WEST);

        // Text for menus and buttons comes from the ResourceMap of this class, looked up by keys
        // such as "fileMenu.text".
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(msmt.scenesimulator.SceneSimulatorApp.class).getContext().getResourceMap(SceneSimulatorView.class);
        controlPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("controlPanel.border.title"), javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.ABOVE_TOP)); // NOI18N
        controlPanel.setMaximumSize(new java.awt.Dimension(815, 61));
        controlPanel.setMinimumSize(new java.awt.Dimension(60, 60));
        controlPanel.setName("controlPanel"); // NOI18N

        workingDirectory.setEditable(false);
        workingDirectory.setMaximumSize(new java.awt.Dimension(800, 35));
        workingDirectory.setName("workingDirectory"); // NOI18N

        // Each actionMap key must match the name of an @Action method in this class, for example
        // "goAction" or "stopLastAction". A menu item and a toolbar button that share a key share
        // one action object, including its enabled state.
        org.jdesktop.application.ApplicationActionMap actionMap = org.jdesktop.application.Application.getInstance(msmt.scenesimulator.SceneSimulatorApp.class).getContext().getActionMap(SceneSimulatorView.class, this);
        directoryBrowseButton.setAction(actionMap.get("setProjectDirAction")); // NOI18N
        directoryBrowseButton.setText(resourceMap.getString("directoryBrowseButton.text")); // NOI18N
        directoryBrowseButton.setToolTipText(resourceMap.getString("directoryBrowseButton.toolTipText")); // NOI18N
        directoryBrowseButton.setName("directoryBrowseButton"); // NOI18N

        javax.swing.GroupLayout controlPanelLayout = new javax.swing.GroupLayout(controlPanel);
        controlPanel.setLayout(controlPanelLayout);
        controlPanelLayout.setHorizontalGroup(
            controlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(controlPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(workingDirectory, javax.swing.GroupLayout.DEFAULT_SIZE, 748, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(directoryBrowseButton, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        controlPanelLayout.setVerticalGroup(
            controlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(controlPanelLayout.createSequentialGroup()
                .addGroup(controlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(workingDirectory, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(directoryBrowseButton, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        mainPanel.add(controlPanel, java.awt.BorderLayout.NORTH);

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        listPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        listPanel.setMaximumSize(new java.awt.Dimension(800, 400));
        listPanel.setMinimumSize(new java.awt.Dimension(800, 50));
        listPanel.setName("listPanel"); // NOI18N
        listPanel.setLayout(new javax.swing.BoxLayout(listPanel, javax.swing.BoxLayout.PAGE_AXIS));
        jScrollPane2.setViewportView(listPanel);

        mainPanel.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        // The "Open" menu item and openToolButton both use the openScenario action.
        jMenuItem6.setAction(actionMap.get("openScenario")); // NOI18N
        jMenuItem6.setText(resourceMap.getString("jMenuItem6.text")); // NOI18N
        jMenuItem6.setName("jMenuItem6"); // NOI18N
        fileMenu.add(jMenuItem6);

        jSeparator3.setName("jSeparator3"); // NOI18N
        fileMenu.add(jSeparator3);

        jMenuItem7.setAction(actionMap.get("setDataDirAction")); // NOI18N
        jMenuItem7.setText(resourceMap.getString("jMenuItem7.text")); // NOI18N
        jMenuItem7.setName("jMenuItem7"); // NOI18N
        fileMenu.add(jMenuItem7);

        jSeparator2.setName("jSeparator2"); // NOI18N
        fileMenu.add(jSeparator2);

        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        simMenu.setText(resourceMap.getString("simMenu.text")); // NOI18N
        simMenu.setName("simMenu"); // NOI18N

        randomMenuCheck.setAction(actionMap.get("randomAction")); // NOI18N
        randomMenuCheck.setText(resourceMap.getString("randomMenuCheck.text")); // NOI18N
        randomMenuCheck.setName("randomMenuCheck"); // NOI18N

        // READ_WRITE binding from randomToggle's selected to randomMenuCheck's selected. Together
        // with the reverse binding added later, it keeps the toolbar toggle and the menu check
        // item showing the same state.
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, randomToggle, org.jdesktop.beansbinding.ELProperty.create("${selected}"), randomMenuCheck, org.jdesktop.beansbinding.BeanProperty.create("selected"));
        bindingGroup.addBinding(binding);

        simMenu.add(randomMenuCheck);

        jSeparator4.setName("jSeparator4"); // NOI18N
        simMenu.add(jSeparator4);

        startMenuItem.setAction(actionMap.get("goAction")); // NOI18N
        startMenuItem.setText(resourceMap.getString("startMenuItem.text")); // NOI18N
        startMenuItem.setName("startMenuItem"); // NOI18N
        simMenu.add(startMenuItem);

        stopMenuItem.setAction(actionMap.get("stopLastAction")); // NOI18N
        stopMenuItem.setText(resourceMap.getString("stopMenuItem.text")); // NOI18N
        stopMenuItem.setName("stopMenuItem"); // NOI18N
        simMenu.add(stopMenuItem);

        startMCMenuItem.setAction(actionMap.get("startMCAction")); // NOI18N
        startMCMenuItem.setText(resourceMap.getString("startMCMenuItem.text")); // NOI18N
        startMCMenuItem.setName("startMCMenuItem"); // NOI18N
        simMenu.add(startMCMenuItem);

        stopAllMenuItem.setAction(actionMap.get("stopAllAction")); // NOI18N
        stopAllMenuItem.setText(resourceMap.getString("stopAllMenuItem.text")); // NOI18N
        stopAllMenuItem.setName("stopAllMenuItem"); // NOI18N
        simMenu.add(stopAllMenuItem);

        jSeparator1.setName("jSeparator1"); // NOI18N
        simMenu.add(jSeparator1);

        csvSnapMenuItem.setAction(actionMap.get("actionSnapCSV")); // NOI18N
        csvSnapMenuItem.setText(resourceMap.getString("csvSnapMenuItem.text")); // NOI18N
        csvSnapMenuItem.setName("csvSnapMenuItem"); // NOI18N
        simMenu.add(csvSnapMenuItem);

        menuBar.add(simMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(statusPanelSeparator, javax.swing.GroupLayout.DEFAULT_SIZE, 827, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 659, Short.MAX_VALUE)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(statusMessageLabel)
                    .addComponent(statusAnimationLabel)
                    .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );

        mainToolbar.setRollover(true);
        mainToolbar.setMaximumSize(new java.awt.Dimension(195, 32769));
        mainToolbar.setMinimumSize(new java.awt.Dimension(195, 33));
        mainToolbar.setName("mainToolbar"); // NOI18N
        mainToolbar.setPreferredSize(new java.awt.Dimension(195, 33));

        openToolButton.setAction(actionMap.get("openScenario")); // NOI18N
        openToolButton.setText(resourceMap.getString("openToolButton.text")); // NOI18N
        openToolButton.setFocusable(false);
        openToolButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        openToolButton.setName("openToolButton"); // NOI18N
        openToolButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        mainToolbar.add(openToolButton);

        startToolButton.setAction(actionMap.get("goAction")); // NOI18N
        startToolButton.setText(resourceMap.getString("startToolButton.text")); // NOI18N
        startToolButton.setFocusable(false);
        startToolButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        startToolButton.setName("startToolButton"); // NOI18N
        startToolButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        mainToolbar.add(startToolButton);

        stopToolButton.setAction(actionMap.get("stopLastAction")); // NOI18N
        stopToolButton.setText(resourceMap.getString("stopToolButton.text")); // NOI18N
        stopToolButton.setFocusable(false);
        stopToolButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        stopToolButton.setName("stopToolButton"); // NOI18N
        stopToolButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        mainToolbar.add(stopToolButton);

        startManyToolButton.setAction(actionMap.get("startMCAction")); // NOI18N
        startManyToolButton.setText(resourceMap.getString("startManyToolButton.text")); // NOI18N
        startManyToolButton.setFocusable(false);
        startManyToolButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        startManyToolButton.setName("startManyToolButton"); // NOI18N
        startManyToolButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        mainToolbar.add(startManyToolButton);

        stopAllToolButton.setAction(actionMap.get("stopAllAction")); // NOI18N
        stopAllToolButton.setText(resourceMap.getString("stopAllToolButton.text")); // NOI18N
        stopAllToolButton.setFocusable(false);
        stopAllToolButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        stopAllToolButton.setName("stopAllToolButton"); // NOI18N
        stopAllToolButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        mainToolbar.add(stopAllToolButton);

        // The toggle and the menu check both fire randomAction. That method reads only the toggle,
        // and the bindings keep the check item in step with it.
        randomToggle.setAction(actionMap.get("randomAction")); // NOI18N
        randomToggle.setText(resourceMap.getString("randomToggle.text")); // NOI18N
        randomToggle.setFocusable(false);
        randomToggle.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        randomToggle.setName("randomToggle"); // NOI18N
        randomToggle.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, randomMenuCheck, org.jdesktop.beansbinding.ELProperty.create("${selected}"), randomToggle, org.jdesktop.beansbinding.BeanProperty.create("selected"));
        bindingGroup.addBinding(binding);

        mainToolbar.add(randomToggle);

        // Registers the panels with FrameView, which places them in the frame as body, menu bar,
        // status bar and toolbar.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
        setToolBar(mainToolbar);

        // Activates both selection bindings, so from here on a change to either control is copied
        // to the other.
        bindingGroup.bind();
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel controlPanel;
    private javax.swing.JMenuItem csvSnapMenuItem;
    private javax.swing.JButton directoryBrowseButton;
    private javax.swing.JMenuItem jMenuItem6;
    private javax.swing.JMenuItem jMenuItem7;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;
    private javax.swing.JTree jTree1;
    private javax.swing.JPanel listPanel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JToolBar mainToolbar;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JButton openToolButton;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JCheckBoxMenuItem randomMenuCheck;
    private javax.swing.JToggleButton randomToggle;
    private javax.swing.JPanel scenePanel;
    private javax.swing.JMenu simMenu;
    private javax.swing.JMenuItem startMCMenuItem;
    private javax.swing.JMenuItem startMenuItem;
    private javax.swing.JButton startManyToolButton;
    private javax.swing.JButton startToolButton;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JMenuItem stopAllMenuItem;
    private javax.swing.JButton stopAllToolButton;
    private javax.swing.JMenuItem stopMenuItem;
    private javax.swing.JButton stopToolButton;
    private javax.swing.JTextField workingDirectory;
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;
    // End of variables declaration//GEN-END:variables
    private final Timer messageTimer;
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * Fixed at 15 entries, filled from resources in the constructor and cycled by busyIconTimer.
     */
    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;
    private JDialog aboutBox;
    /**
     * Holds the task built by the last goAction call. startMCAction tasks are not stored here.
     */
    private Task<Object, Void> goTask;
    /**
     * Read only when goAction builds a task, so changing it does not affect runs already created.
     */
    private boolean isRandomized = false;
    /**
     * Built with no root; the constructor sets a root named after the project, and
     * updateScenarioTree hangs the scenario under it.
     */
    private final DefaultTreeModel stree = new DefaultTreeModel(null);
    /**
     * Null until the first SCENARIO_CHANGE event. goAction and startMCAction do nothing while it
     * is null.
     */
    private Scenario scene;
    private static final Logger logger = LogManager.getLogger(SceneSimulatorView.class);

    /**
     * Set the Project Directory to use
     */
    @Action
    public void setProjectDirAction() {
        BasicInfo info = new BasicInfo();
        JFileChooser fileBox;
        // The chooser opens in the current project directory and allows only folders to be picked.
        fileBox = new JFileChooser(info.getProjectDir());

        fileBox.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileBox.setFileFilter(null);
        int returnVal = fileBox.showOpenDialog(getComponent());

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileBox.getSelectedFile();
            // projectDirChanged is called after this block whether setProjectDir succeeded or
            // threw, so the rest of the application is notified even when folder creation failed.
            try {
                info.setProjectDir(file);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(getFrame(),
                        "Unable to create project directory folders\n" + ex.getMessage(),
                        "Project Directory Error", JOptionPane.ERROR_MESSAGE);
            }
            // Project Directory Folder change.
            SceneSimulatorApp.getApplication().projectDirChanged();
        }
    }

    /**
     * Set the current PSM Data Directory
     */
    @Action
    public void setDataDirAction() {
        // The user picks the PSM.csv file itself, and its parent folder becomes the data
        // directory: picking /data/run1/PSM.csv sets /data/run1.
        BasicInfo info = new BasicInfo();
        JFileChooser dlg = new JFileChooser();
        dlg.setDialogTitle("Set Data Directory");
        // The filter is given "psm.csv", the lowercased name, along with its label.
        dlg.setFileFilter(new ConfigurableFileFilter("PSM.csv".toLowerCase(), "PSM File (PSM.csv)"));
        dlg.setCurrentDirectory(new File(info.getDataDir()));
        dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int status = dlg.showOpenDialog(getFrame());
        if (status == JFileChooser.APPROVE_OPTION) {
            // The new directory is stored before it is validated, so an invalid choice is still
            // kept in BasicInfo, and the method returns before sim areas are loaded.
            info.setDataDir(dlg.getSelectedFile().getParent());
            if (!info.validateDataDir()) {
                JOptionPane.showMessageDialog(getFrame(), "Data Directory still invalid!");
                return;
            }
            // A false result from loadSimAreas is reported both in a dialog and in the log.
            if (!SimArea.loadSimAreas(info.getDataDir())) {
                String msg = "SimArea file path not found at " + info.getDataDir();
                JOptionPane.showMessageDialog(getFrame(), msg, "New Data Directory Initialization", JOptionPane.ERROR_MESSAGE);
                logger.warn(msg);
            }
        }
    }

    /**
     * Open a Scenario for Simulation
     */
    @Action
    public void openScenario() {
        BasicInfo info = new BasicInfo();
        // The .nemo filter is added as a choosable filter alongside the chooser's default one, and
        // browsing starts in the project directory.
        JFileChooser fileBox = new JFileChooser(info.getProjectDir());
        fileBox.addChoosableFileFilter(new ConfigurableFileFilter(".nemo", "NEMO Scenarios"));

        fileBox.setCurrentDirectory(new File(info.getProjectDir()));
        int returnVal = fileBox.showOpenDialog(getComponent());

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileBox.getSelectedFile();
            // Only publishes a SCENARIO_LOAD request carrying the chosen File; scene and the tree
            // change later, when SCENARIO_CHANGE arrives in onEvent. Cancelling the dialog does
            // nothing.
            EventBus.publish(ScenarioInTopic.SCENARIO_LOAD.toString(), file);
            //Feedback statements
            ResourceMap resourceMap = getResourceMap();
            getFrame().setTitle(resourceMap.getString("Application.title") + " - " + file.getName());
        }
    }

    //
    // Simulation Actions
    //
    private void updateScenarioTree() {

        // Old children are cleared first, so each rebuild starts from an empty root.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) stree.getRoot();
        if (root != null) {
            root.removeAllChildren();
        }

        // No events nothing to do
        if (scene.getEventName().isEmpty()) {
            // reload makes the JTree drop its cached view, so the tree shows empty when the
            // scenario has an empty event name.
            stree.reload();
            return;
        }

        // The hierarchy is scenario, then platforms, then sources, then modes. One platform with
        // two sources of three modes each adds 1 + 1 + 2 + 6 = 10 nodes under the root.
        DefaultMutableTreeNode sceneNode = new DefaultMutableTreeNode(scene);
        root.add(sceneNode);

        for (Platform p : scene.getPlatformsRaw()) {
            DefaultMutableTreeNode pnode = new DefaultMutableTreeNode(p);
            sceneNode.add(pnode);
            for (Source s : p.getSourcesRaw()) {
                DefaultMutableTreeNode snode = new DefaultMutableTreeNode(s);
                pnode.add(snode);
                for (Mode m : s.getModesRaw()) {
                    DefaultMutableTreeNode mnode = new DefaultMutableTreeNode(m);
                    snode.add(mnode);
                }
            }
        }
        // A single reload after all the adds lets the JTree redraw the whole new structure at
        // once.
        stree.reload();
    }

    @Action
    public Task<Object, Void> goAction() {
        // With no scenario, null is returned, so the framework has no task to run.
        if (scene == null) {
            return null;
        }
        // Uses the current isRandomized flag and a fresh BasicInfo, so each run picks up the
        // project and data directories as they are set now.
        goTask = new GoActionTask(SceneSimulatorApp.getApplication(), isRandomized, new BasicInfo());

        // The panel is added before the task is returned, and the returned Task is what the
        // @Action framework executes.
        addNewTaskPanel(goTask);
        return goTask;
    }

    /**
     * Insertion is queued on the event thread, so actions called elsewhere can add panels too.
     */
    private void addNewTaskPanel(Task<Object,Void> t) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                int cnt = listPanel.getComponentCount();
                TaskListRenderer tR = new TaskListRenderer(t);
                // Inserts at cnt - 1, just before the trailing glue. With only the glue present,
                // cnt is 1 and the panel goes to index 0, pushing the glue to index 1.
                listPanel.add(tR, cnt - 1);
                listPanel.revalidate();
            }
        });
    }

    @Action
    public void stopLastAction() {
        int cnt = listPanel.getComponentCount();
        // Only the trailing glue is present, so there is no task to stop
        if (cnt < 2) {
            return;
        }
        // Because new panels go in just before the glue, index cnt - 2 holds the most recently
        // added panel. With a task panel and the glue, cnt is 2 and index 0 is chosen.
        Component c = listPanel.getComponent(cnt - 2);
        if (c instanceof TaskListRenderer) {
            final TaskListRenderer tR = (TaskListRenderer) c;
            // close is posted to the event queue rather than called here.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    tR.close();
                }
            });
        }
    }

    @Action
    public void startMCAction() {
        // No scenario means no runs are created.
        if (scene == null) {
            return;
        }
        
        TaskService service = SceneSimulatorApp.getApplication().getContext().getTaskService();
        // Creates 15 runs per call, each with randomization forced on whatever the toggle shows.
        for (int count = 0; count < 15; count++) {

            GoActionTask task = new GoActionTask(SceneSimulatorApp.getApplication(), true, new BasicInfo());
            logger.debug("MAKING Starbucks " + task.toString());
            addNewTaskPanel(task);
            // Since this action returns void, the framework does not run anything itself, so each
            // task is handed to the application's TaskService directly, right after its panel is
            // queued.
            service.execute(task);
            // The loop pauses 1 ms between runs; any exception from the sleep, including
            // interruption, is ignored and the loop goes on.
            try {
                Thread.sleep(1);
            } catch (Exception ignore) {
                
            }
        }
    }

    @Action
    public void stopAllAction() {
        int cnt = listPanel.getComponentCount();
        // The glue and any other non-task child fail the instanceof check and are skipped. Each
        // close is posted for later, so the whole child list is read before any close runs.
        for (int i = 0; i < cnt; i++) {
            final Component c = listPanel.getComponent(i);
            if (c instanceof TaskListRenderer) {
                final TaskListRenderer tR = (TaskListRenderer) c;
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        tR.close();
                    }
                });
            }
        }
    }

    /**
     * Being an inner class, it reads the view's scene field while it is constructed, so scene must
     * be non-null when one is built. goAction and startMCAction check this first.
     */
    private class GoActionTask extends Starbuck {

        private boolean monteFlag = false;

        GoActionTask(SingleFrameApplication app, boolean isRand, BasicInfo info) {
            // The Starbuck constructor gets the project and data directories, the result of
            // scene.deepCopy() and the randomization flag. Logging is turned on and CSV output
            // off.
            super(app, info.getProjectDir(), info.getDataDir(), scene.deepCopy(), isRand);
            doLogOutput(true);
            doCSVOutput(false);
            // Kept only so the failure message can say whether the run was randomized.
            monteFlag = isRand;

        }

        @Override
        protected void failed(Throwable cause) {
            // Builds text such as "Monte Carlo Sim Alpha Failed!  Reason boom" for a randomized
            // run, or "Sim Alpha Failed!  Reason boom" otherwise, and shows it in a dialog.
            StringBuilder mess = new StringBuilder();
            if (monteFlag) {
                mess.append("Monte Carlo ");
            }
            mess.append("Sim ");
            mess.append(this.getEventName());
            mess.append(" Failed!  Reason ");
            mess.append(cause.getMessage());
            JOptionPane.showMessageDialog(getFrame(), mess.toString());
        }
    }

    @Action
    public Task<Object, Void> actionSnapCSV() {
        // Returns a task for the framework to execute. Unlike the start actions, this does not
        // check scene first and adds no task panel, so the snapshot runs without a row in the
        // list.
        return new ActionSnapCSVTask(SceneSimulatorApp.getApplication(), new BasicInfo());
    }

    private class ActionSnapCSVTask extends Starbuck {

        ActionSnapCSVTask(SingleFrameApplication app, BasicInfo info) {
            // Like GoActionTask, the snapshot runs on a copy, so its moves leave the loaded scene
            // where the file puts it. It never randomizes.
            super(app, info.getProjectDir(), info.getDataDir(), scene.deepCopy(), false);
            // Sets the output opposite to GoActionTask: CSV on, logging off, and date output off.
            doLogOutput(false);
            doCSVOutput(true);
            doDateOutput(false);
        }

        @Override
        protected void failed(Throwable cause) {
            // Shows, for example, "Snapshot Alpha Failed!  Reason boom"; there is no Monte Carlo
            // prefix because the snapshot is never randomized.
            StringBuilder mess = new StringBuilder();
            mess.append("Snapshot ");
            mess.append(getEventName());
            mess.append(" Failed!  Reason ");
            mess.append(cause.getMessage());
            JOptionPane.showMessageDialog(getFrame(), mess.toString());
        }

        /**
         * Overrides the success hook with an empty body, so nothing further happens here when the
         * snapshot finishes.
         */
        @Override
        protected void succeeded(Object result) {
            // No thing
        }
    }

    @Action
    public void randomAction() {
        // Only the toggle is read, since the bindings keep the menu check item matching it. The
        // new value is used by later goAction calls; startMCAction ignores it.
        isRandomized = randomToggle.isSelected();
    }
}
