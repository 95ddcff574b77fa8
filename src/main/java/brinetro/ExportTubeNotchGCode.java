package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.Mesh;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.ToolPath;
import brinetro.ui.ProgressDialog;
import brinetro.ui.UIUtilities;

import buoy.widget.BButton;
import buoy.widget.BDialog;
import buoy.widget.BOutline;
import buoy.widget.FormContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Settings are held as widgets rather than plain values, because the export and G-code methods
 * read the widget text at the moment they run; a constructor or promptUI must have created these
 * fields before any export call.
 */
public class ExportTubeNotchGCode extends BDialog {
    private ADSWindow window;
    /**
     * Taken from the window in both constructors; the export methods read its name, directory and
     * scale and add debug curves to it.
     */
    private Scene scene;
    private BButton okButton;
    private BButton okButtonTest;
    private BButton cancelButton;
    private BButton inchToMMButton;
    private BButton mmToInchButton;
    /**
     * Set by the two-argument constructor; doOk runs the two arc exports when true and
     * exportTubeGCode when false.
     */
    private boolean isArc = false;
    Color lightBlue = new Color (100, 100, 255);
    /**
     * In-memory copy of ads.properties shared by load, save and getProperty. save reads the file
     * into it again before writing, so keys that other code stored in the same file since the last
     * load are kept.
     */
    private Properties prop = new Properties();
    private JCheckBox jCircumfranceCheck;
    private JTextField jUnrollDistanceField;
    private JTextField jFeedRateField;
    private JTextField jRapidRateField;
    private JTextField jEnableCodeField;
    private JTextField jPierceDelayField;
    private JTextField jDisableCodeField;
    private JCheckBox jContinousModeCheck;
    private JCheckBox jDebugMarkupCheck;
    private JTextField jStockLengthField;
    private JTextField jCncCapacityLengthField;
    private JTextField jfixtureLengthField;
    /**
     * exportArcTubeGCode switches on the selected index, not on the text, so the order of the
     * option array decides which unroll routine runs and which index gets saved.
     */
    private JComboBox<String> widthRangeComboBox;  // width window in degrees
    private JTextField jMaxLengthField;
    private JTextField jPauseBetweenCutsSeconds;
    /**
     * Becomes true only at the end of a successful load. setSelected on the circumference box and
     * setSelectedIndex on the width list inside load fire item listeners that call save, and this
     * flag stops them from writing a half-loaded state.
     */
    private boolean propertiesLoaded = false;    // check for prevent overwrite with blank property file

    // Tolerance for treating two seam parameters as the same seam
    private static final double SEAM_PARAM_EPS = 1e-3;

    /**
     * Builds the settings widgets with default text but no visible form and no load from
     * ads.properties, so the export methods, which read these widgets, have values to work with
     * without promptUI.
     */
    public ExportTubeNotchGCode(ADSWindow window) {
        this.window = window;
        scene = window.getScene();

        //--- Assign scale value ---
        ScaleSettings scaleSettings = new ScaleSettings(window);
        // Length defaults are multiplied by the export inch scale; with a scale of 2 the 240 stock
        // length becomes 480.0 and the field text reads 480.0.
        double exportInchScale = scaleSettings.getExportInchScaleValue();
        double defaultStockLength;
        double defaultCapacityLength;
        double fixtureScrapLength;
        boolean markupIsDefault = false;
        {
            //--- Assign defaults ---
            jCircumfranceCheck = new JCheckBox("");
            jUnrollDistanceField = new JTextField("5.5");
            jFeedRateField = new JTextField("50");
            jRapidRateField = new JTextField("60");
            jEnableCodeField = new JTextField("M4");
            jPierceDelayField = new JTextField("500");
            jDisableCodeField = new JTextField("M3");
            jContinousModeCheck = new JCheckBox("");
            jDebugMarkupCheck = new JCheckBox("");
            jPauseBetweenCutsSeconds = new JTextField("15");
            defaultStockLength = 240;
            defaultStockLength *= exportInchScale;
            jStockLengthField = new JTextField("" + defaultStockLength);

            defaultCapacityLength = 144;
            defaultCapacityLength *= exportInchScale;
            jCncCapacityLengthField = new JTextField("" + defaultCapacityLength);

            fixtureScrapLength = 6;
            fixtureScrapLength *= exportInchScale;
            jfixtureLengthField = new JTextField("" + fixtureScrapLength);

            // width range
            String[] options = {
                    "360",
                    "540",
                    "720",
                    "360-experimental"
            };
            widthRangeComboBox = new JComboBox<>(options);
        }

    }

    /**
     * Only license indexes other than 0 and 3 reach promptUI; those two get an information message
     * and then the account form.
     */
    public ExportTubeNotchGCode(ADSWindow window, boolean arc) {
        super(window, "ArcTube Notch GCode", true);
        this.window = window;
        scene = window.getScene();
        this.isArc = arc;

        //--- UI Check ---
        Account account = new Account();
        int currLicense = account.getLicenseIndex();
        System.out.println("currLicense: " + currLicense );

        if ((currLicense != 0) && (currLicense != 3)) {
            // show UI
            promptUI();

            // promptUI has returned by this point; if OK was pressed, doOk has already started the
            // export on its own thread, which may still be running while the rest of this branch
            // sets an empty four-by-twelve form as the dialog content.
            ScaleSettings scaleSettings = new ScaleSettings(window);
            String unitSymbol = scaleSettings.getSymbol();
            String unitLabel = scaleSettings.getLabel();
            String exportUnitLabel = scaleSettings.getExportLabel();
            double inchScale = scaleSettings.getInchScaleValue();
            double exportInchScale = scaleSettings.getExportInchScaleValue();

            FormContainer content = new FormContainer(4, 12);
            setContent(BOutline.createEmptyBorder(content, UIUtilities.getStandardDialogInsets()));
            int rowIndex = 0;
        } else {
            // Show message
            ImageIcon iconImage = new ImageIcon(this.getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
            String infoMessage = "This feature requires one of the following product license: Manufacturing 1, Manufacturing 2, Unlocked.";
            // Message type 1 is JOptionPane.INFORMATION_MESSAGE. The call blocks until the message
            // is dismissed, so the account form opens only afterwards.
            JOptionPane.showMessageDialog(null,
                    infoMessage,
                    "Account License: ",
                    1,
                    iconImage
            );
            account.displayForm();
        }
    }

    /**
     * Recreates the settings widgets on an absolute-layout panel, replacing any made earlier, and
     * wires each one to save. It then loads stored values into them and shows the panel in a modal
     * OK/Cancel pane. Only OK leads to doOk; either way, the listeners have already saved whatever
     * was typed.
     */
    public void promptUI() {
        // The grey rounded rectangle covers y 174 to 244, behind the two width rows at y 175 and
        // 210, each 30 pixels tall; moving either row or the spacing above them means moving the
        // rectangle too.
        JPanel panel = new JPanel(null) {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(new Color(225, 225, 225));
                Graphics2D g2 = (Graphics2D) g;
                g2.fillRoundRect(30, 174, 365, 70, 4, 4);
            }
        };
        panel.setSize(new Dimension(390, 32));
        panel.setLayout(null);

        //--- Assign scale value ---
        ScaleSettings scaleSettings = new ScaleSettings(window);
        // Use export-scaled samples for numeric display fields and the export label for unit text
        String unitSymbol = scaleSettings.getSymbol();
        String unitLabel = scaleSettings.getLabel();
        String exportUnitLabelString = scaleSettings.getExportLabel();
        double inchScale = scaleSettings.getInchScaleValue();
        double exportInchScale = scaleSettings.getExportInchScaleValue();

        // Layout constants (define before creating any widgets that use them)
        int labelWidth = 130;
        // Labels are right-aligned from x 35, inputs start at x 180 and units at x 297; each
        // visible row adds 35 to y, which is its 30-pixel height plus a 5-pixel gap.
        int fieldWidth = 110;
        int firstColX = 35;
        int secondColX = 180;
        int thirdColX = 297;
        int controlHeight = 30;
        int y = 15;

        // Feed
        JLabel feedRateLabel = new JLabel("Feed Rate:");
        feedRateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        feedRateLabel.setFont(new Font("Arial", Font.BOLD, 11));
        feedRateLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        panel.add(feedRateLabel);

        // Each field starts with a default that load replaces when ads.properties holds its key.
        // Every key release calls save, so once loading has succeeded the settings file is
        // rewritten on each keystroke.
        jFeedRateField = new JTextField("50"); //default 50
        jFeedRateField.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jFeedRateField);
        jFeedRateField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });

        // Rate units use the export unit label followed by /minute; the numbers typed go into the
        // G-code F words without any conversion.
        JLabel feedRateUnitsLabel = new JLabel(exportUnitLabelString + "/minute");
        feedRateUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        feedRateUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        feedRateUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(feedRateUnitsLabel);
        y += 35;

        // Travers Rate
        JLabel rapidTraverseRateLabel = new JLabel("Rapid Rate:");
        rapidTraverseRateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        rapidTraverseRateLabel.setFont(new Font("Arial", Font.BOLD, 11));
        rapidTraverseRateLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        panel.add(rapidTraverseRateLabel);

        jRapidRateField = new JTextField("60"); //default 60
        jRapidRateField.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jRapidRateField);
        jRapidRateField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });
        JLabel rapidRateUnitsLabel = new JLabel(exportUnitLabelString + "/minute");
        rapidRateUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        rapidRateUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        rapidRateUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(rapidRateUnitsLabel);
        y += 35;

        // Pierce delay
        JLabel pierceDelayLabel = new JLabel("Pierce Delay: ");
        pierceDelayLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        pierceDelayLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        pierceDelayLabel.setFont(new Font("Arial", Font.BOLD, 11));
        panel.add(pierceDelayLabel);

        // The pierce delay text is copied as-is after the enable code as its P word, for example
        // M4 P500, at each torch start.
        jPierceDelayField = new JTextField("500"); //default 500
        jPierceDelayField.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jPierceDelayField);
        jPierceDelayField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });
        JLabel delayUnitsLabel = new JLabel("milliseconds");
        delayUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        delayUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        delayUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(delayUnitsLabel);
        y += 35;

        // Pause between cuts
        JLabel pauseBetweenCutsLabel = new JLabel("Pause Between Cuts:");
        pauseBetweenCutsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        pauseBetweenCutsLabel.setFont(new Font("Arial", Font.BOLD, 11));
        pauseBetweenCutsLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        panel.add(pauseBetweenCutsLabel);

        // The pause text is written verbatim as G4 P followed by the text, before every notch
        // except the first in a tube's G-code; it is never parsed, so a non-numeric entry still
        // reaches the file.
        jPauseBetweenCutsSeconds = new JTextField("20000"); //default 20000
        jPauseBetweenCutsSeconds.setDisabledTextColor(Color.GRAY);
        jPauseBetweenCutsSeconds.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jPauseBetweenCutsSeconds);
        jPauseBetweenCutsSeconds.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });
        JLabel pauseBetweenCustsUnitsLabel = new JLabel("milliseconds");
        pauseBetweenCustsUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        pauseBetweenCustsUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        pauseBetweenCustsUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(pauseBetweenCustsUnitsLabel);
        y += 35;
        y += 20;    // extra space
        // Unroll circumfrance
        JLabel circumfranceLabel = new JLabel("Width is Circumfrance:");
        circumfranceLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        circumfranceLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        circumfranceLabel.setFont(new Font("Arial", Font.BOLD, 11));
        panel.add(circumfranceLabel);

        // Checked by default, which makes the three arc unroll routines use the tube circumference
        // instead of the fixed-length field. The selection is set before the listener is attached,
        // so no save fires here.
        jCircumfranceCheck = new JCheckBox("");
        jCircumfranceCheck.setSelected(true);
        jCircumfranceCheck.setBounds(secondColX, y, 50, controlHeight);
        panel.add(jCircumfranceCheck);
        // The listener reads jUnrollDistanceField when the box changes, so it reaches the field
        // created further down, even though that field does not exist yet when this listener is
        // attached.
        jCircumfranceCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                save();
                if (jCircumfranceCheck.isSelected()) {
                    jUnrollDistanceField.setEditable(false);
                } else {
                    jUnrollDistanceField.setEditable(true);
                }
            }

        });

        // This row's unit label shows the export length unit beside the check box.
        JLabel degreeUnitsLabel = new JLabel(exportUnitLabelString);
        degreeUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        degreeUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        degreeUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(degreeUnitsLabel);
        y += 35;


        // Unroll distance
        JLabel degreeLabel = new JLabel("Width is Fixed Length:");
        degreeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        degreeLabel.setFont(new Font("Arial", Font.BOLD, 11));
        degreeLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        panel.add(degreeLabel);
        // Only editability follows the check box. doOk still reads this text as the width, and the
        // unroll routines swap in the circumference while the box is checked. If load changes the
        // box later, its listener updates the flag.
        jUnrollDistanceField = new JTextField("5.5"); //default 5.5
        jUnrollDistanceField.setDisabledTextColor(Color.GRAY);
        if (jCircumfranceCheck.isSelected()) {
            jUnrollDistanceField.setEditable(false);
        }
        jUnrollDistanceField.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jUnrollDistanceField);
        jUnrollDistanceField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });
        JLabel unrollUnitsLabel = new JLabel("" + exportUnitLabelString);
        unrollUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        unrollUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        unrollUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(unrollUnitsLabel);
        y += 35;

        // Width range limit
        JLabel widthRangeLabel = new JLabel("Width Range Limit:");
        widthRangeLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        widthRangeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        widthRangeLabel.setFont(new Font("Arial", Font.BOLD, 11));
        panel.add(widthRangeLabel);

        // Create the combo box
        String[] options = {
                "360",
                "420",
                "540",
                "720"
        };
        // Index 0 is 360, 1 is 420, 2 is 540 and 3 is 720. exportArcTubeGCode dispatches on these
        // same indices, so reordering the strings changes which routine a saved index selects.
        widthRangeComboBox = new JComboBox<>(options);
        // Save when a new item is selected
        widthRangeComboBox.addItemListener(e -> {
            // A selection change fires a DESELECTED event for the old item and a SELECTED event
            // for the new one; saving only on SELECTED writes the file once per change.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                save();
            }
        });
        widthRangeComboBox.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(widthRangeComboBox);

        JLabel widthRangeUnitsLabel = new JLabel("degrees");
        widthRangeUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        widthRangeUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        widthRangeUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(widthRangeUnitsLabel);
        y += 35;

        // Enable Code
        JLabel enableCodeLabel = new JLabel("Torch Enable Code:");
        enableCodeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        enableCodeLabel.setFont(new Font("Arial", Font.BOLD, 11));
        enableCodeLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        panel.add(enableCodeLabel);

        // Written with the pierce delay as its P word at the start of each notch, and again after
        // any lowering move that resumes cutting.
        jEnableCodeField = new JTextField("M4"); //default M4
        jEnableCodeField.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jEnableCodeField);
        jEnableCodeField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });
        y += 35;

        // Disable code
        JLabel disableLabel = new JLabel("Torch Disable Code: ");
        disableLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        disableLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        disableLabel.setFont(new Font("Arial", Font.BOLD, 11));
        panel.add(disableLabel);

        // Written before any move that raises the path and once at the end of each notch, before
        // the closing lift.
        jDisableCodeField = new JTextField("M3"); //default M3
        jDisableCodeField.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jDisableCodeField);
        jDisableCodeField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });

        // Continuous Mode (not added to the panel)
        JLabel continousModeLabel = new JLabel("Continuous Mode:");
        // With no place on the panel, this box's state comes from its default, from load or from
        // setContinuous.
        continousModeLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        continousModeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        continousModeLabel.setFont(new Font("Arial", Font.BOLD, 11));

        jContinousModeCheck = new JCheckBox("");
        jContinousModeCheck.setSelected(true);
        jContinousModeCheck.setBounds(secondColX, y, 50, controlHeight);
        jContinousModeCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        // Because the continuous and debug rows are not shown, their y steps of 35 and 20 only
        // leave a gap: the disable-code row sits at y 315 and the stock length row at y 370.
        y += 35;

        // Debug markup (not added to the panel)
        JLabel debugMarkupLabel = new JLabel("Debug Markup:");
        debugMarkupLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        debugMarkupLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        debugMarkupLabel.setFont(new Font("Arial", Font.BOLD, 11));

        // Read by exportArcTubeGCode as debug mode; when set, the projected and unrolled notch
        // paths are added to the scene as curves named Debug, UNROLLED_360, UNROLLED_SPAN or
        // UNROLLED *.
        jDebugMarkupCheck = new JCheckBox("");
        jDebugMarkupCheck.setBounds(secondColX, y, 50, controlHeight);
        jDebugMarkupCheck.setSelected(false);
        jDebugMarkupCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        y += 20;

        // stock length
        JLabel stockLengthLabel = new JLabel("Stock Length:");
        stockLengthLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        stockLengthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        stockLengthLabel.setFont(new Font("Arial", Font.BOLD, 11));
        panel.add(stockLengthLabel);

        // Stock, capacity and scrap lengths default to 240, 144 and 6 times the export inch scale.
        // The nested export passes them to TubeNesting.nestTube as typed.
        double defaultStockLength;
        defaultStockLength = 240;
        defaultStockLength *= exportInchScale;
        jStockLengthField = new JTextField("" + defaultStockLength);
        jStockLengthField.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jStockLengthField);
        jStockLengthField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });
        JLabel stockLengthUnitsLabel = new JLabel(exportUnitLabelString);
        stockLengthUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        stockLengthUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        stockLengthUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(stockLengthUnitsLabel);
        y += 35;

        // CNC max length
        JLabel cncCapacityLengthLabel = new JLabel("CNC Capacity Length:");
        cncCapacityLengthLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        cncCapacityLengthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        cncCapacityLengthLabel.setFont(new Font("Arial", Font.BOLD, 11));
        panel.add(cncCapacityLengthLabel);

        double defaultCapacityLength;
        defaultCapacityLength = 144;
        defaultCapacityLength *= exportInchScale;
        jCncCapacityLengthField = new JTextField("" + defaultCapacityLength);
        jCncCapacityLengthField.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jCncCapacityLengthField);
        jCncCapacityLengthField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });
        JLabel cncCapacityUnitsLabel = new JLabel(exportUnitLabelString);
        cncCapacityUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        cncCapacityUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        cncCapacityUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(cncCapacityUnitsLabel);
        y += 35;

        // Fixture scrap length
        JLabel fixtureLengthLabel = new JLabel("Fixture Scrap Length:");
        fixtureLengthLabel.setBounds(firstColX, y, labelWidth, controlHeight);
        fixtureLengthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        fixtureLengthLabel.setFont(new Font("Arial", Font.BOLD, 11));
        panel.add(fixtureLengthLabel);

        double fixtureScrapLength;
        fixtureScrapLength = 6;
        fixtureScrapLength *= exportInchScale;

        jfixtureLengthField = new JTextField("" + fixtureScrapLength);
        jfixtureLengthField.setBounds(secondColX, y, fieldWidth, controlHeight);
        panel.add(jfixtureLengthField);
        jfixtureLengthField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                save();
            }
        });
        JLabel cncFixtureUnitsLabel = new JLabel(exportUnitLabelString);
        cncFixtureUnitsLabel.setBounds(thirdColX, y, 150, controlHeight);
        cncFixtureUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        cncFixtureUnitsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(cncFixtureUnitsLabel);

        //--- Set size ---
        // Resize the option pane to fit the form
        UIManager.put("OptionPane.minimumSize", new Dimension(470, 550));

        //--- Load last settings ---
        load();

        ImageIcon appIcon = new ImageIcon(this.getClass().getResource("/brinetro/Icons/favicon-32x32.png"));

        // load has just filled the widgets, which is why it runs only after all of them exist. The
        // UIManager key set above gives the pane a minimum size and stays set for every later
        // JOptionPane in the application. The null parent centres the pane on screen, and Cancel
        // or closing the window simply returns.
        int result = JOptionPane.showConfirmDialog(
                null,
                panel,
                "ArcTube Notch GCode",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null
        );
        if (result == JOptionPane.OK_OPTION) {
            doOk();
        }
    }

    /**
     * The export runs on its own thread while the progress dialog shows. In arc mode it first
     * writes one file per tube for every material, then the nested file per material. The dialog
     * and the progress close after both finish, or when the export fails.
     */
    private void doOk() {
        // The progress dialog starts on the calling thread before the worker exists. The unroll
        // distance text is parsed inside run, so a non-numeric entry throws there, the finally
        // block still tidies up, and the exception then ends the worker thread.
        ProgressDialog progress = new ProgressDialog("Processing");
        progress.start();
        Thread exportThread = new Thread() {
            public void run() {
                try {
                    if (isArc) {
                        // The first pass uses materialId -1 to take every material and writes one
                        // file per tube. The nested pass then walks the materials again with
                        // individual files turned off, recomputing the same projections.
                        exportArcTubeGCode(getDouble(jUnrollDistanceField.getText()), true, -1, progress);
                        exportArcTubeGCodeNested( getDouble(jUnrollDistanceField.getText() ), progress);
                    } else {
                        exportTubeGCode(getDouble(jUnrollDistanceField.getText()));
                    }
                } finally {
                    ExportTubeNotchGCode.this.dispose();
                    progress.close();
                }
            }
        };
        exportThread.start();
    }

    public void inchToMM() {
    }

    public void mmToInch() {
    }


    /**
     * Carries one notch through the pipeline. parent and notch are duplicates of the scene
     * objects. points first holds the notch in the tube's segment frame; after unrolling, it holds
     * x along the tube, y as cut height and z as distance around the circumference. toolSelection
     * becomes the T word written before the notch.
     */
    public class UnrolledNotch {
        public ObjectInfo parent;
        public ObjectInfo notch;
        public Vector<Vec3> points = new Vector<Vec3>();
        public String toolSelection = "T1";
    }

    /**
     * Same as the two-argument form, without progress reporting.
     */
    public void exportArcTubeGCodeNested( double width) {
        exportArcTubeGCodeNested( width, null);
    }

    /**
     * Gathers each distinct non-negative physical material id from visible arc tubes in scene
     * order, then writes one nested file per id. Tubes with a negative id end up in no nested
     * file.
     */
    public void exportArcTubeGCodeNested( double width, ProgressDialog progress) {
        Vector<ObjectInfo> sceneObjects = window.getScene().getObjects();
        Vector<Integer> materialsUsed = new Vector<>();
        for (int i = 0; i < sceneObjects.size(); i++) {
            ObjectInfo info = sceneObjects.elementAt(i);
            if ((info.getObject() instanceof ArcObject) && info.isVisible() && (!info.isChildrenHiddenWhenHidden())) {
                int material = info.getPhysicalMaterialId();
                if ((!materialsUsed.contains(material)) && (material >= 0)) {
                    materialsUsed.addElement(material);
                }
            }

        }
        for (int i = 0; i < materialsUsed.size(); i++) {
            int material = materialsUsed.elementAt(i);
            // individualFiles false makes exportArcTubeGCode skip the per-tube files and write
            // this material's nested file instead.
            exportArcTubeGCode( width, false, material, progress);
        }
    }

    /**
     * Same as the four-argument form, with no progress dialog.
     */
    public HashMap<ObjectInfo, Vector<UnrolledNotch>> exportArcTubeGCode( double width, boolean individualFiles, int materialId ) {
        return exportArcTubeGCode( width, individualFiles, materialId, null);
    }
    /**
     * Runs the arc notch pipeline for every enabled, visible arc tube that has curve children and
     * whose material matches materialId, where -1 matches all. Each tube's bent centreline is
     * unbent from its last bend back to the first, with the notch points rotated along. Notches
     * are then ordered by distance, projected so their segment lies along x, unrolled, subdivided
     * and turned into G-code. Returns the unrolled notches keyed by the tube duplicates made here.
     */
    public HashMap<ObjectInfo, Vector<UnrolledNotch>> exportArcTubeGCode( double width, boolean individualFiles, int materialId, ProgressDialog progressDialog) {
        LayoutModeling layout = new LayoutModeling();

        boolean debugMode = false;
        debugMode = (this.jDebugMarkupCheck.isSelected());

        boolean continousMarking = this.jContinousModeCheck.isSelected();
        double scale = scene.getScale();    // used to convert to inches.

        boolean radiusSpringback =  true;

        //--- Generate Nesting ---
        PhysicalMaterial materials = new PhysicalMaterial(window, window, window.getScene());
        materials.loadMaterials(); // load data

        //--- Get Size ---
        // Lengths come from the dialog fields; a blank or non-numeric entry throws from
        // getDouble and aborts the export.
        double stockLength = getDouble(jStockLengthField.getText());
        double cncCapacityLength = getDouble(jCncCapacityLengthField.getText());
        double fixtureScrapLength = getDouble(jfixtureLengthField.getText());

        // layout tube according to material.
        TubeNesting nest = new TubeNesting(window);
        // Nesting runs in both modes, but its sections are read only when individualFiles is
        // false.
        Vector<TubeNesting.TubeSection> allocation = nest.nestTube(stockLength, cncCapacityLength, fixtureScrapLength, false, materialId);
        // search allocation for x values for the object given an id.
        HashMap<Integer, String> objectGCode = new HashMap<Integer, String>();
        HashMap<Integer, Double> objectXOffset = new HashMap<Integer, Double>();
        String sceneGCode = "";

        // In nested mode each piece's x offset is the total length of the pieces before it in its
        // section: lengths 30, 45 and 20 give offsets 0, 30 and 75. A piece id that appears in
        // several sections keeps the offset from the last one.
        for (int i = 0; ( i < allocation.size() ) && ( !individualFiles ); i++) {
            TubeNesting.TubeSection section = allocation.elementAt(i);
            double xOffset = 0;
            for (int j = 0; j < section.pieces.size(); j++) {
                TubeNesting.TubePiece piece = section.pieces.elementAt(j);
                objectXOffset.put(piece.info.getId(), xOffset);
                xOffset += piece.length;
            }
        }

        ScaleSettings scaleSettings = new ScaleSettings(window);
        double exportScale = scaleSettings.getExportScaleValue();
        // Points are multiplied by this product after they have been placed along x, so with scene
        // scale 1 and export scale 2, a point 3 units from the segment start ends up 6 units out.
        scale *= exportScale;

        // Nothing in this method sets displayGCode to true, so writeUnrolledNotchGCode is not
        // asked to open the text viewer from here.
        boolean displayGCode = false;
        int[] selection = scene.getSelection();
        if ((selection.length == 1) && (individualFiles)) {
        }
        // building list of polygons and order, we need do this so we can sort them.
        int arcObjectCount = 0;     // the number of arc tubes to have notches generated for
        // Keys are the duplicates made in the loop below, not the scene's own ObjectInfo
        // instances.
        HashMap<ObjectInfo, Vector<UnrolledNotch>> objectNotchData = new HashMap<ObjectInfo, Vector<UnrolledNotch>>();   // used for dropping notch curves back into scene
        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        for (int oi = 0; oi < sceneObjects.size(); oi++) {
            // setType gives the duplicate the original's type, which the pie-cut test below reads;
            // the original is still the source of the children.
            ObjectInfo obj = sceneObjects.elementAt(oi).duplicate();     // keep the original data separate from the data sent to CNC
            ObjectInfo origionalInfo = sceneObjects.elementAt(oi);
            obj.setType(origionalInfo.getType());      // set as origional
            // Update progress for each object processed. Value is percentage (0-100).
            if (progressDialog != null) {
                // Percentage of scene objects visited so far. The float cast avoids integer
                // division, so object 3 of 12 reports 25 rather than 0.
                int progress = (int) ((float) oi / sceneObjects.size() * 100);
                progressDialog.setProgress(progress);
            }

            // Filled only for tubes that reach the G-code step, so the returned map has no entry
            // for skipped objects.
            Vector<UnrolledNotch> unrolledPolygons = new Vector<UnrolledNotch>();
            // evaluate if object is enabled and generate polygon
            boolean enabled = layout.isObjectEnabled(obj);
            radiusSpringback =  true;   // default
            boolean isPieCut = false;
            // Pie-cut tubes are measured with springback off and as uncurved, both in the segment
            // lengths and in the straight offsets below.
            if (obj.getType() == ObjectType.PIE_CUT_TUBE) {
                isPieCut = true;    // uncurved arc
                radiusSpringback = false;
            }


            boolean materialTypeOk = false;
            // materialId -1 admits every material; any other value must equal the tube's own id.
            if ((materialId == -1) || ( materialId == obj.getPhysicalMaterialId() ) ) {
                materialTypeOk = true;
            }

            boolean isSelected = false;


            CoordinateSystem arcCS = layout.getCoords(obj).duplicate();
            Mat4 mat = arcCS.duplicate().fromLocal();
            // Children are duplicated so that the CNC order renumbering and the sorted rewrite of
            // this array below touch copies, not the scene's notch objects.
            ObjectInfo[] childrenOrigional = origionalInfo.getChildren();
            ObjectInfo[] children = new ObjectInfo[childrenOrigional.length];
            for (int c = 0; c < children.length; c++) {
                children[c] = childrenOrigional[c].duplicate();
            }
            // A tube needs at least one child, must be enabled in the layout and must match the
            // material before anything is projected.
            if ((children.length > 0) && enabled && (materialTypeOk) ) {
                Object obj3d = obj.getObject();
                if ((obj3d instanceof ArcObject) && (obj.isVisible() && (!obj.isHiddenByParent()))) {     // only arc tubes
                    ArcObject arc = (ArcObject) obj3d;
                    arcObjectCount++;

                    //--- Get segment angles ---
                    Vector<Double> segmentAngles = arc.getSegmentBendAngles();

                    //--- Get segment length(this is curved from center of circle) ---
                    Vector<Double> arcSegmentLengths = arc.getArcSegmentLength( radiusSpringback, isPieCut);

                    Vector<Double> arcSegmentYLengths = new Vector<>();
                    Vector<Double> arcSegmentTanLengths = new Vector<>();

                    // Stores notches in the order they go around the object
                    Vector<UnrolledNotch> unrolledNotches = new Vector<>();

                    ObjectInfo objInfo = sceneObjects.elementAt(oi).duplicate();
                    OrderFeatures orderFeatures = new OrderFeatures();
                    orderFeatures.orderArcTube(objInfo);

                    double lenTot = 0.0d;

                    // Sum the segment lengths
                    for (int o = 0; o < arcSegmentLengths.size(); o++) {
                        double len = arcSegmentLengths.elementAt(o);
                        lenTot += len;
                    }

                    // One straight offset per segment; the projection loop subtracts entry i-1
                    // from the along-tube position of notches on segment i.
                    Vector<Double> segmentOffsetsCompensate = arc.getArcSegmentStraightOffsets( radiusSpringback, isPieCut );

                    for (int o = 0; o < segmentOffsetsCompensate.size(); o++) {
                        double compensate = segmentOffsetsCompensate.elementAt(o);
                    }
                    //--- Get Arc Vertex Points ---
                    CoordinateSystem c = layout.getCoords(obj);
                    // Both arrays are overwritten with world positions below. verts is then unbent
                    // in place, while vertsOrigional keeps separate copies of the world positions.
                    Vec3[] verts = arc.getVertexPositions();
                    Vec3[] vertsOrigional = arc.getVertexPositions();

                    //---- Get the local coords
                    double segmentLengthAccumulation = 0d;
                    double segmentLengthAccumulationPre = 0d;

                    // World position of the first centreline vertex, used as the reference for
                    // each notch's starting sort distance. It stays null for an arc with no
                    // vertices, and then no starting distances are recorded.
                    double arcStartX = 0.0f;
                    Vec3 firstArcPoint = null;
                    if (verts.length > 0) {
                        Vec3 firstVert = new Vec3(verts[0]);
                        Mat4 mat4 = c.duplicate().fromLocal();
                        mat4.transform(firstVert);
                        arcStartX = firstVert.x;
                        firstArcPoint = new Vec3( firstVert );
                    }
                    HashMap<ObjectInfo, Double> notchDistanceOrder = new HashMap<ObjectInfo, Double>();

                    // first transform the vertices into world coordinates.
                    for (int i = 0; i < verts.length; i++) {
                        Vec3 vertA = new Vec3(verts[i]);
                        Mat4 mat4 = c.duplicate().fromLocal();
                        mat4.transform(vertA);
                        verts[i] = vertA;
                        vertsOrigional[i] = new Vec3( vertA );
                    }

                    //--- Create a bounding box for each segment ---
                    Vector<BoundingBox> segmentsBound = new Vector<BoundingBox>();
                    // One box per segment, from vertex i-1 to vertex i, in the still-bent world
                    // positions. expandMargin gets half the tube diameter, so a diameter of 2
                    // gives a margin of 1, enough to take in a notch centre on the tube surface.
                    for (int i = 1; i < verts.length; i++) {
                        Vec3 vertA = new Vec3(verts[i-1]);
                        Vec3 vertB = new Vec3(verts[i-0]);
                        BoundingBox segmentBounds = new BoundingBox( vertA.x, vertB.x,   vertA.y, vertB.y,   vertA.z, vertB.z);
                        segmentBounds.expandMargin( arc.getTubeDiameter() / 2 );
                        segmentsBound.addElement(segmentBounds);
                    }

                    //--- Build table of notch XYZ verts so they may be "bent" along with the arc tube. ---
                    HashMap<ObjectInfo, Vec3[]> notchVerts = new HashMap<ObjectInfo, Vec3[]>();
                    // Each qualifying notch's points are stored here in world coordinates. The
                    // unbending pass rotates these arrays and the projection pass reads them, so
                    // both must use the same keys, the duplicated child infos.
                    for (int ci = 0; ci < children.length; ci++) {
                        ObjectInfo childNotchInfo = children[ci];
                        // A notch is a visible curve that is not a mirror plane and not hidden by
                        // its parent; each later loop repeats the same test so that all of them
                        // agree on which children count.
                        if (  (childNotchInfo.getObject() instanceof Curve)
                                && !( childNotchInfo.getObject() instanceof MirrorPlaneObject ) // need to get notch
                                &&  ( childNotchInfo.isVisible() ) && ( !childNotchInfo.isHiddenByParent()  )   )
                        {
                            Curve childCurve = (Curve) childNotchInfo.getObject().duplicate();    // get a copy, we don't want to change the shape of the curves on screen
                            CoordinateSystem childNotchCS = layout.getCoords(childNotchInfo).duplicate();
                            Vec3[] childVerts = childCurve.getVertexPositions();

                            // Shift the curve according to the kerfs. (in or out)
                            if ( childCurve instanceof ToolPath) {
                                // replace childverts
                                Vector<Vec3> kerfPoints = ((ToolPath) childCurve).getCachedKerfOffset();
                                // Without a cached kerf offset, the curve's own vertices are used.
                                if (kerfPoints != null) {
                                    childVerts = kerfPoints.toArray(new Vec3[0]);
                                }

                            }

                            for (int cv = 0; cv < childVerts.length; cv++) {
                                Vec3 childNotchVec = new Vec3(childVerts[cv]);
                                Mat4 childMat4 = childNotchCS.duplicate().fromLocal();
                                childMat4.transform(childNotchVec);
                                childVerts[cv] = childNotchVec;
                            }

                            notchVerts.put(childNotchInfo, childVerts);

                            // The first sort key is the straight distance from the arc's first
                            // vertex to the notch's scene bounds centre; the unbending pass lowers
                            // it to the distance from a bend when that is smaller.
                            if (firstArcPoint != null) {
                                BoundingBox notchCenterBounds = childNotchInfo.getTranslatedBounds();
                                Vec3 notchCenter = notchCenterBounds.getCenter();
                                // push the distance of this point to the first point of the arc, so we can sort.
                                double d = firstArcPoint.distance( notchCenter );
                                notchDistanceOrder.put( childNotchInfo, d);
                            }
                        }
                    }

                    // store the section (or arcSegmentLengths) the notch is in
                    HashMap<ObjectInfo, Integer> notchSegment = new HashMap<ObjectInfo, Integer>();

                    // Unbends the centreline one bend at a time, from the last bend back to the
                    // first. At vertex B, between A and C, vertex C and every later vertex turn
                    // about B by minus the angle between directions A-B and B-C, around the axis
                    // perpendicular to both. Working backwards means A and B are still at their
                    // scene positions in each pass, because a pass moves only vertex i and later
                    // ones. For A (0,0,0), B (1,0,0) and C (1,1,0) the bend angle is 90 degrees.
                    for (int i = (verts.length - 1); i >= 2; i--) {    // iterate backwards so we start trimming the polygon from the end closest to this segment
                        Vec3 vertA = new Vec3(verts[i-2]);
                        Vec3 vertB = new Vec3(verts[i-1]);
                        Vec3 vertC = new Vec3(verts[i-0]);

                        Vec3 segmentNormal = new Vec3(vertA);
                        segmentNormal.subtract(vertB);
                        segmentNormal.normalize();
                        Vec3 segmentNormal2 = new Vec3(vertB);
                        segmentNormal2.subtract(vertC);
                        segmentNormal2.normalize();
                        double angle = segmentNormal.getAngle(segmentNormal2);

                        Vec3 perpendicular = segmentNormal.cross(segmentNormal2);
                        perpendicular.normalize();

                        Mat4 crossMat4 = Mat4.axisRotation(perpendicular, -angle);

                        // rotate the C vertex about B
                        Vec3 newC = new Vec3(vertC);
                        newC.subtract(vertB);
                        crossMat4.transform(newC);      // rotate the point
                        newC.add(vertB);
                        // update position for rotated vert.
                        verts[i-0] = newC;

                        // Transform for the rest of the points
                        for (int ff = (i+1); ff < verts.length; ff++) {
                            Vec3 vertD = verts[ff];
                            Vec3 newD = new Vec3(vertD);
                            newD.subtract(vertB);
                            crossMat4.transform(newD);      // rotate the point
                            newD.add(vertB);
                            // update position for rotated vert.
                            verts[ff] = newD;
                        }


                        //--- Loop through all the notches positions that need projecting on this segment.
                        for (int ci = 0; ci < children.length; ci++) {
                            // Notches on the part that turns are rotated with the same matrix so
                            // they stay on the tube as it unbends. Their centre comes from the
                            // scene bounds, which matches A and B, since both are also still scene
                            // positions at this point.
                            ObjectInfo childNotchInfo = children[ci];
                            if (  (childNotchInfo.getObject() instanceof Curve)
                                    && !( childNotchInfo.getObject() instanceof MirrorPlaneObject ) // need to get notch
                                    &&  ( childNotchInfo.isVisible() ) && ( !childNotchInfo.isHiddenByParent()  )   ) {

                                Curve childCurve = ((Curve) childNotchInfo.getObject());
                                CoordinateSystem childNotchCS = layout.getCoords(childNotchInfo).duplicate();

                                Vec3[] childVerts =     notchVerts.get( childNotchInfo );

                                BoundingBox notchCenterBounds = childNotchInfo.getTranslatedBounds();
                                Vec3 notchCenter = notchCenterBounds.getCenter();

                                Vec3 closestSegmentPoint = getClosestSegmentPoint( vertA, vertB, notchCenter);
                                double closestToEndDist = closestSegmentPoint.distance( vertB );
                                double notchToEndDist = notchCenter.distance( vertB );
                                double currSegPos = segmentLengthAccumulation - closestToEndDist;

                                // Determine if notch is on this segment (Loop through segment overlaping bounding boxes)
                                boolean inBounds = false;
                                // Box i-1 spans B to C, so this loop asks whether the notch lies
                                // on BC or on any later segment, which is the part that turns at
                                // this bend. All boxes hold positions from before unbending.
                                for (int b = (i-1); b < segmentsBound.size(); b++) {
                                    BoundingBox bound = segmentsBound.elementAt(b);
                                    if (bound.contains( notchCenter)) {
                                        inBounds = true;
                                    }
                                }

                                // Determine if notch is between the segments.
                                if (inBounds) {
                                    Vec3 va = new Vec3(vertA);
                                    Vec3 vb = new Vec3(vertB);
                                    Vec3 vn = new Vec3(notchCenter);
                                    va.subtract(vb); va.normalize();
                                    vn.subtract(vb); vn.normalize();
                                    double abnAng = va.getAngle( vn );
                                    abnAng = Math.PI - abnAng;    // internal angle
                                    abnAng = Math.toDegrees(abnAng);

                                    Vec3 vc = new Vec3(vertC);
                                    vc.subtract(vb); vc.normalize();
                                    double bcnAng = vc.getAngle( vn );
                                    bcnAng = Math.toDegrees(bcnAng);
                                    double abDist = vertA.distance( vertB );
                                    double bcDist = vertB.distance( vertC );

                                    double notchADist = notchCenter.distance( vertA );
                                    double notchCDist = notchCenter.distance( vertC );

                                    // A notch near the bend stays unrotated when aSide exceeds
                                    // cSide, at least one of them is positive, and the notch lies
                                    // within 1.2 bend radii of B. With AB and BC both 10 long and
                                    // the notch 9 from A and 11 from C, aSide is 1 and cSide is
                                    // -1, so such a notch close to B is left out.
                                    double aSide = ( abDist - notchADist );
                                    double cSide = ( bcDist - notchCDist );
                                    double notchBDist = notchCenter.distance( vertB );
                                    double bendRadius = arc.getBendRadius();

                                    if (aSide > cSide) {
                                        if ((aSide > 0) || (cSide > 0)) {
                                            if (notchBDist < (bendRadius * 1.2d)) {
                                                inBounds = false;    // notch is between bend planes
                                            }
                                        }
                                    }
                                }

                                if (inBounds) {
                                    Vector<Vec3> debugCurvePoints = new Vector<Vec3>();
                                    for (int cv = 0; cv < childVerts.length; cv++) {
                                        Vec3 childNotchVec = new Vec3(childVerts[cv]);
                                        Vec3 newP = new Vec3(childNotchVec);
                                        newP.subtract( vertB );
                                        crossMat4.transform(newP);      // rotate the point
                                        newP.add(vertB);
                                        debugCurvePoints.addElement( newP );
                                    }

                                    // Replace notch vec with new rotated vectors
                                    Vec3[] updatedVecArray = new Vec3[debugCurvePoints.size()];
                                    for (int vv = 0; vv < debugCurvePoints.size(); vv++) {
                                        Vec3 vec = debugCurvePoints.elementAt(vv);
                                        updatedVecArray[vv] = vec;
                                    }
                                    // The rotated copy replaces the stored points, so a notch on a
                                    // later segment is turned once for every bend before it and
                                    // ends up in the fully unbent frame.
                                    notchVerts.put( childNotchInfo, updatedVecArray );

                                    // Because passes run backwards, the segment kept is the
                                    // highest-numbered one that matched. The projection loop
                                    // accepts the notch only on that segment index. A notch found
                                    // only in the first box gets no entry and is then placed by
                                    // the box test alone.
                                    if (notchSegment.get( childNotchInfo ) == null) {       // only associate if missing
                                        notchSegment.put( childNotchInfo, i);       // associate the notch with a particular segment of the arc.
                                    }
                                    double d = 0;

                                    // The order key becomes the smaller of this distance to B and
                                    // any earlier key; an earlier 12.0 and a new 3.5 leave 3.5.
                                    d = vertB.distance(notchCenter);
                                    if (notchDistanceOrder.containsKey(childNotchInfo) ) {
                                        double existing = notchDistanceOrder.get(childNotchInfo);
                                        if (existing < d) {
                                            d = existing;
                                        }
                                    }

                                    notchDistanceOrder.put( childNotchInfo, d );
                                }
                            }
                        }

                    }

                    //---- Sort the notches by distance ---
                    Comparator<Map.Entry<ObjectInfo, Double>> valueComparator = new Comparator<Map.Entry<ObjectInfo,Double>>() {
                        @Override
                        public int compare(Map.Entry<ObjectInfo, Double> e1, Map.Entry<ObjectInfo, Double> e2) {
                            Double v1 = e1.getValue();
                            Double v2 = e2.getValue();
                            return Double.compare( v1, v2 );
                        }
                    };

                    List<Map.Entry<ObjectInfo, Double>> listOfEntries = new ArrayList<Map.Entry<ObjectInfo, Double>>();
                    for (Map.Entry<ObjectInfo, Double> entry : notchDistanceOrder.entrySet()) {
                        listOfEntries.add(entry);
                    }
                    // After sorting by distance, the duplicated notches are renumbered in CNC
                    // order from 1 upward, nearest first. Equal distances keep the HashMap's
                    // iteration order, which is unspecified.
                    Collections.sort(listOfEntries, valueComparator);
                    LinkedHashMap<ObjectInfo, Double> sortedByValue = new LinkedHashMap<ObjectInfo, Double>(listOfEntries.size());
                    for(Map.Entry<ObjectInfo, Double> entry : listOfEntries){
                        sortedByValue.put(entry.getKey(), entry.getValue());
                    }
                    // Update CNC order based on this
                    int assignedSortedPolyOrder = 0;
                    for (Map.Entry<ObjectInfo, Double> entry : sortedByValue.entrySet()) {
                        ObjectInfo notch = entry.getKey();
                        Double dist = entry.getValue();
                        int defaultPolyOrderStart = notch.getCncPolyOrder();     // store what was the orignal cnc order
                        assignedSortedPolyOrder++;
                        notch.setCncPolyOrder(assignedSortedPolyOrder); // replace the order with the order resulting from the reordering.
                    }

                    // Ids of notches already projected. Once a notch is placed on one segment it
                    // is skipped on every later one, so a notch inside two overlapping boxes is
                    // emitted once, on the earlier segment.
                    HashMap<Integer, ObjectInfo> duplicateChildren = new HashMap<Integer, ObjectInfo>();
                    // Projection pass over the unbent centreline; segment i runs from vertex i-1
                    // to vertex i.
                    for (int i = 1; i  < verts.length; i++) {
                        Vec3 vertStart = new Vec3(verts[0]);
                        Vec3 vertA = new Vec3(verts[i-1]);
                        Vec3 vertB = new Vec3(verts[i-0]);

                        // This box is rebuilt from the unbent positions, unlike the boxes used
                        // during unbending.
                        BoundingBox segmentBounds = new BoundingBox( vertA.x, vertB.x,   vertA.y, vertB.y,   vertA.z, vertB.z);
                        segmentBounds.expandMargin( arc.getTubeDiameter() / 2 );

                        // Now determine the unroll location.
                        Vec3 segmentNormal = new Vec3(vertA);
                        // Direction from B back to A, normalised. Points are turned by the angle
                        // between it and +x, around the axis perpendicular to both.
                        segmentNormal.subtract( vertB );
                        segmentNormal.normalize();

                        Vec3 zV = new Vec3( 1, 0, 0);    // x axis
                        segmentNormal.cross( zV );
                        double segmentAngleZ = segmentNormal.getAngle( zV );

                        Vec3 segmentCenter = vertA.midPoint( vertB );
                        double segmentLength = vertA.distance( vertB );

                        // sum of segment lengths up to the current section
                        double arcSegLengths = 0.0d;
                        // The along-tube length up to the end of segment i sums the first 3*i
                        // length entries, and up to its start the first 3*(i-1), each capped at
                        // the list size. With entries 5, 1, 5, 4, 1, 4 and i = 2, these give 20
                        // and 11.
                        for ( int j = 0; ((j < (i * 3) ) && (j < arcSegmentLengths.size() ));j++) {
                            double l = arcSegmentLengths.elementAt(j);
                            arcSegLengths += l;
                        }
                        segmentLengthAccumulation  = arcSegLengths;
                        double arcSegLengthsPre = 0.0d;
                        double compensate = 0;
                        for ( int j = 0; ((j  < ((i-1) * 3) + 0 ) && (j < arcSegmentLengths.size() ));j++) {
                            double l = arcSegmentLengths.elementAt(j);
                            arcSegLengthsPre += l ; // arc
                        }
                        segmentLengthAccumulationPre  = arcSegLengthsPre;

                        // Segment i takes offset i-1; outside the list the offset stays 0.
                        if ((i <= segmentOffsetsCompensate.size()) && (i > 0)) {
                            compensate = segmentOffsetsCompensate.elementAt( i-1 );
                        }

                        // now rank them by the shortest position on the line from the start to the first notch.
                        ArrayList<ObjectInfo> orderedNotches = new ArrayList<ObjectInfo>();
                        // The front of children is rewritten for every segment in ObjectInfo's
                        // natural order over the qualifying notches. Slots past the sorted count
                        // keep their earlier entries, and the id check below keeps any notch from
                        // being placed twice.
                        for (int ci = 0; ci < children.length; ci++) {
                            ObjectInfo childNotchInfo = children[ci];

                            if (  (childNotchInfo.getObject() instanceof Curve)
                                    && !( childNotchInfo.getObject() instanceof MirrorPlaneObject ) // need to get notch
                                    &&  ( childNotchInfo.isVisible() ) && ( !childNotchInfo.isHiddenByParent()  )   ) {


                                orderedNotches.add( childNotchInfo );
                            }
                        }
                        Collections.sort(orderedNotches);
                        for (int ci = 0; ci < orderedNotches.size(); ci++) {
                            ObjectInfo coi = orderedNotches.get(ci);
                            children[ci] = coi;
                        }
                        double segmentOffsetDebug = 0;

                        for (int ci = 0; ci < children.length; ci++) {
                            ObjectInfo childNotchInfo = children[ci];
                            boolean isDuplicate = false;
                            if (duplicateChildren.containsKey( childNotchInfo.getId() )) {
                                isDuplicate = true;
                            }

                            if (  (childNotchInfo.getObject() instanceof Curve)
                                    && (!( childNotchInfo.getObject() instanceof MirrorPlaneObject )) // need to get notch
                                    && (childNotchInfo.isVisible() ) && ( !childNotchInfo.isHiddenByParent()  )
                                    && ( !isDuplicate ) ) {

                                Curve childCurve = ((Curve) childNotchInfo.getObject());
                                CoordinateSystem childNotchCS = layout.getCoords(childNotchInfo).duplicate();

                                Vec3[] childVerts = notchVerts.get(childNotchInfo);

                                // A ToolPath notch names its machine tool, giving for example T2;
                                // plain curves use T1.
                                String toolSelection = "T1";
                                if ( childCurve instanceof ToolPath) {
                                    ToolPath tp = (ToolPath) childCurve;
                                    toolSelection = "T" + tp.getMachineToolSelection();
                                } else { // circle cut in curve
                                    toolSelection = "T1";
                                }
                                Vec3 notchCenter = new Vec3();

                                // The notch centre is the middle of the bounding box of its
                                // rotated points, not their average: x values from 2 to 6 give 4,
                                // whatever the points in between.
                                Vec3[] nVecs = notchVerts.get(childNotchInfo);
                                double minX = 99999;
                                double maxX = -99999;
                                double minY = 99999;
                                double maxY = -99999;
                                double minZ = 99999;
                                double maxZ = -99999;
                                for (int nv = 0; nv < nVecs.length; nv++) {
                                    Vec3 notchVec = nVecs[nv];
                                    if (notchVec.x > maxX) {
                                        maxX = notchVec.x;
                                    }
                                    if (notchVec.x < minX) {
                                        minX = notchVec.x;
                                    }
                                    if (notchVec.y > maxY) {
                                        maxY = notchVec.y;
                                    }
                                    if (notchVec.y < minY) {
                                        minY = notchVec.y;
                                    }

                                    if (notchVec.z > maxZ) {
                                        maxZ = notchVec.z;
                                    }
                                    if (notchVec.z < minZ) {
                                        minZ = notchVec.z;
                                    }

                                }
                                notchCenter.x = (minX + ((maxX - minX) / 2.0));
                                notchCenter.y = (minY + ((maxY - minY) / 2.0));
                                notchCenter.z = (minZ + ((maxZ - minZ) / 2.0));

                                // getClosestSegmentPoint samples the segment, so the foot point is
                                // only as precise as the sample spacing.
                                Vec3 closestSegmentPoint = getClosestSegmentPoint( vertA, vertB, notchCenter);
                                double closestToEndDist = closestSegmentPoint.distance( vertB );
                                double closestToStartDist = closestSegmentPoint.distance( vertA );

                                // The position used is the length before the segment, plus the
                                // distance from A to the foot point, minus the segment's offset.
                                // With 11 before, 2.5 along and an offset of 0.5, it is 13.0.
                                double currSegPos = segmentLengthAccumulation  - closestToEndDist;
                                currSegPos = segmentLengthAccumulationPre  + closestToStartDist;
                                currSegPos -= compensate;

                                // A notch tied to another segment during unbending is rejected
                                // here even if this box contains it; a notch with no tie relies on
                                // the box alone.
                                boolean inBoundsByAngle = true;
                                Integer notchSectionId = notchSegment.get(childNotchInfo);
                                if (notchSectionId != null) {
                                    int notchSection = notchSectionId;
                                    if (notchSection != i) {
                                        inBoundsByAngle = false;
                                    }
                                }

                                // Each point is moved so the foot point is the origin, turned by
                                // the angle between B-to-A and +x around their common
                                // perpendicular, shifted in x by the along-tube position, and
                                // scaled. The result has x along the tube and y, z around its
                                // axis, which is why the unroll routines measure angles about y =
                                // 0, z = 0.
                                if ((segmentBounds.contains( notchCenter)) && (inBoundsByAngle))  {
                                    Vector<Vec3> debugCurvePoints = new Vector<Vec3>();
                                    for (int cv = 0; cv < childVerts.length; cv++) {
                                        Vec3 childNotchVec = new Vec3(childVerts[cv]);

                                        Vec3 ofx = new Vec3( closestSegmentPoint);
                                        childNotchVec.subtract( ofx );    // center notch point to center of segment.
                                        double angle = segmentNormal.getAngle(zV);

                                        // get the new normal for the rotation.
                                        Vec3 cross = segmentNormal.cross(zV);
                                        cross.normalize();
                                        Mat4 crossMat4_ = Mat4.axisRotation(cross, angle);
                                        crossMat4_.transform(childNotchVec);

                                        // now move in x
                                        childNotchVec.x -= currSegPos;
                                        childNotchVec.scale( scale );     // apply scale

                                        debugCurvePoints.addElement( childNotchVec );
                                    }

                                    // find the x range of the points
                                    double minX_ = 99999;
                                    double maxX_ = -99999;
                                    for (int r = 0; r < debugCurvePoints.size(); r++) {
                                        Vec3 v = debugCurvePoints.elementAt(r);
                                        if (v.x < minX_) {
                                            minX_ = v.x;
                                        }
                                        if (v.x > maxX_) {
                                            maxX_ = v.x;
                                        }
                                    }

                                    for (int r = 0; r < debugCurvePoints.size(); r++) {
                                        Vec3 v = debugCurvePoints.elementAt(r);
                                        v.x = -v.x;     // have -x instead of x as it looks visualy more consistant
                                    }

                                    // The container holds further duplicates, so later edits to
                                    // its points or objects do not reach the scene; the id is
                                    // recorded right after, so the notch is not placed again.
                                    UnrolledNotch notchContainer = new UnrolledNotch();
                                    notchContainer.toolSelection = toolSelection;
                                    notchContainer.parent = obj.duplicate();
                                    notchContainer.notch = childNotchInfo.duplicate();
                                    notchContainer.points = debugCurvePoints;
                                    unrolledNotches.addElement(notchContainer);
                                    duplicateChildren.put(childNotchInfo.getId(), childNotchInfo);

                                    // Debug curves use identity coordinates, so they show the
                                    // notch in the projected frame rather than on the tube.
                                    if (scene != null) {
                                        Vec3[] debugCurvePoints_ = new Vec3[debugCurvePoints.size()];
                                        float[] smoothness = new float[debugCurvePoints.size()];

                                        for (int dd = 0; dd < debugCurvePoints.size(); dd++) {
                                            debugCurvePoints_[dd] = new Vec3(debugCurvePoints.elementAt(dd));
                                            smoothness[dd] = 0;
                                        }
                                        if (debugMode) {
                                            Curve debugLine = new Curve(debugCurvePoints_, smoothness, 0, true);
                                            scene.addObject(debugLine, new CoordinateSystem(), "Debug " + i + " " + childNotchInfo.getName(), null);
                                        }
                                    }
                                }
                            }
                        }       // loop through notch

                    }       // loop through each verticies

                    /// UNROLLING THE TUBE FOR THE NOTCHES (GCODE)
                    for (int a = 0; a < unrolledNotches.size(); a++) {
                        UnrolledNotch notchContainer = unrolledNotches.elementAt(a);
                        // Cut depth is 0, so cutting happens at y 0 and every raise in the unroll
                        // routines goes to y 0.5.
                        double cutDepth = 0;
                        String notchName = notchContainer.notch.getName();

                        // Index 0 uses the seam-splitting 360 routine, indices 1 and 2 use the
                        // span routine with 420 or 540 degrees, and 3 or any other value,
                        // including -1 for no selection, uses the 720 routine. The name suffix
                        // only labels debug curves.
                        int widthRangeMode = widthRangeComboBox.getSelectedIndex();

                        // Close the path of closed curves by repeating the first point
                        Curve notchCurve = (Curve) notchContainer.notch.getObject();
                        // A closed notch gets its first point appended again as the same Vec3
                        // instance, not a copy; the three unroll routines copy their input before
                        // changing it, so the shared instance is not moved twice.
                        if (notchCurve.isClosed() && notchContainer.points.size() > 0) {
                            Vec3 first = notchContainer.points.elementAt(0);
                            notchContainer.points.addElement(first);
                        }

                        Vector<Vec3> unrolled;
                        if (widthRangeMode == 0) {
                            unrolled = unrollAlignedNotch360( notchContainer.points , width, arc.getTubeDiameter() / 2, cutDepth, "-" + oi + "_" + notchName, debugMode);
                        } else if (widthRangeMode == 1) {   // 420
                            unrolled = unrollAlignedNotchSpan( notchContainer.points , width, arc.getTubeDiameter() / 2, cutDepth, 420, "-" + oi + "_" + notchName + "_420", debugMode);
                        } else if (widthRangeMode == 2) {   // 540
                            unrolled = unrollAlignedNotchSpan( notchContainer.points , width, arc.getTubeDiameter() / 2, cutDepth, 540, "-" + oi + "_" + notchName + "_540", debugMode);
                        } else if (widthRangeMode == 3) {   // 720
                            unrolled = unrollAlignedNotch720( notchContainer.points , width, arc.getTubeDiameter() / 2, cutDepth, "-" + oi + "_" + notchName + "_720", debugMode);
                        } else {
                            unrolled = unrollAlignedNotch720( notchContainer.points , width, arc.getTubeDiameter() / 2, cutDepth, "-" + oi + "_" + notchName + "_720", debugMode);
                        }
                        notchContainer.points = unrolled;
                        unrolledPolygons.addElement(notchContainer );
                    }
                    // Zero in individual mode, where the offset map stays empty; in nested mode it
                    // places the part along its stock section.
                    double xOffset = 0;

                    if (objectXOffset.containsKey(obj.getId())) {
                        xOffset += objectXOffset.get(obj.getId());
                    }
                    // Segments longer than half the wall thickness get one midpoint each: with a
                    // wall of 0.12 the limit is 0.06, and a 0.2 cut becomes two 0.1 cuts that are
                    // not split further.
                    unrolledPolygons = subdivideUnrolledPolygons( unrolledPolygons, arc.getTubeWall() / 2 );

                    // In individual mode this call also writes the tube's own file; in nested mode
                    // only the returned string is used.
                    String gc = writeUnrolledNotchGCode( unrolledPolygons, obj.getName(), displayGCode, obj, xOffset, individualFiles );
                    objectGCode.put(obj.getId(), gc);
                    objectNotchData.put(obj, unrolledPolygons);
                }
            }
        }

        // The joined file is built only for a real material; with -1, nothing is joined or written
        // here.
        if ((!individualFiles) && (materialId > -1)) {
            // now write the file
            for (int i = 0; i < allocation.size(); i++) {
                TubeNesting.TubeSection section = allocation.elementAt(i);

                // Each section starts with its length, lists its parts in nesting order and ends
                // with M0 S120; a part with no G-code gets an error comment in its place.
                sceneGCode += "; Section: " + (i + 1) + " Length: " + window.getScene().roundThree(section.length) + " \n\n";

                double xOffset = 0;
                for (int j = 0; j < section.pieces.size(); j++) {
                    TubeNesting.TubePiece piece = section.pieces.elementAt(j);
                    sceneGCode += "; Part: " + piece.info.getName()  + "\n\n" ;
                    // The piece may not be enabled, so assume that it is not in TubePiece.
                    String objGCode = objectGCode.get(piece.info.getId());
                    if (objGCode != null ) {
                        sceneGCode += objGCode  + "\n\n";
                    } else {
                        sceneGCode +=  "; Error: Could not generate GCode for " + piece.info.getName()  + "\n\n" ;
                    }
                }
                sceneGCode += "\n";
                sceneGCode += "M0 S120 \n"; // Pause, used to reload material.
                sceneGCode += "; Pause to reload material. \n\n";
            }
            // write file
            try {
                // Everything from the first .ads onward is cut from the name: frame.ads gives
                // frame, and a.adsb.ads gives a.
                String fileName = scene.getName();
                int extensionPos = fileName.indexOf(".ads");
                if ( extensionPos != -1 ) {
                    fileName = fileName.substring(0, extensionPos);
                }

                String dir = scene.getDirectory() + System.getProperty("file.separator") + fileName;
                File d = new File(dir);
                if (!d.exists()) {
                    d.mkdir();
                }

                dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator") + "tubenesting";
                d = new File(dir);
                if (!d.exists()) {
                    d.mkdir();
                }
                dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator") + "tubenesting"  + System.getProperty("file.separator") + "parts";
                d = new File(dir);
                if (!d.exists()) {
                    d.mkdir();
                }
                // Path: <scene dir>/<name>/tubenesting/parts/<name>_<material>_<od>_<wall>.gcode.
                // The folders are made parent first, since mkdir makes one level. If writing
                // fails, no file is written and the error is printed.
                String gcodeFile = dir + System.getProperty("file.separator") + fileName + "" ;
                // The file name adds the material's name, outer diameter and wall to the scene
                // name, joined by underscores, and ends in .gcode.
                if (materialId != -1) {
                    PhysicalMaterial.MaterialContainer mc = materials.getMaterialById(materialId);
                    gcodeFile += "_" + mc.name  + "_" + mc.od + "_" + mc.wall;
                    gcodeFile += ".gcode";

                    // PrintWriter with a charset name creates or truncates the file, and println
                    // adds one line separator after the joined text.
                    PrintWriter writer = new PrintWriter(gcodeFile, "UTF-8");
                    writer.println(sceneGCode);
                    writer.close();
                    // The sound plays only after the writer has closed without error.
                    Sound.playSound("success.wav");
                }

            } catch (Exception e) {
                System.out.println("Error: " + e.toString());
            }
        }

        if (window != null) {
            window.updateImage();
            window.updateTree();
        }

        // The map is returned even when writing failed, since errors are only printed.
        return objectNotchData;
    }

    // vertA, vertB and vertC are consecutive arc points; notchCenter is the centre of the notch.
    public boolean inBoundsByAngle( Vec3 vertA, Vec3 vertB, Vec3 vertC, Vec3 notchCenter ) {
        // Same side test as the inline one in exportArcTubeGCode, but without its bend-radius
        // distance check: it returns false when aSide exceeds cSide and at least one of them is
        // positive. With AB 10, BC 8, and the notch 6 from A and 9 from C, aSide is 4 and cSide is
        // -1, so the result is false.
        boolean inBounds = true;
        Vec3 va = new Vec3(vertA);
        Vec3 vb = new Vec3(vertB);
        Vec3 vn = new Vec3(notchCenter);
        va.subtract(vb);
        va.normalize();
        vn.subtract(vb);
        vn.normalize();
        double abnAng = va.getAngle( vn );
        abnAng = Math.PI - abnAng;    // internal angle
        abnAng = Math.toDegrees(abnAng);

        Vec3 vc = new Vec3(vertC);
        vc.subtract(vb);
        vc.normalize();
        double bcnAng = vc.getAngle( vn );
        bcnAng = Math.toDegrees(bcnAng);
        double abDist = vertA.distance( vertB );
        double bcDist = vertB.distance( vertC );

        double notchADist = notchCenter.distance( vertA );
        double notchCDist = notchCenter.distance( vertC );

        double aSide = ( abDist - notchADist );
        double cSide = ( bcDist - notchCDist );

        // Prints both side values to standard output on every call.
        System.out.println("     --- aSide: " + aSide + "  -  cSide: " + cSide );

        if (aSide > cSide) {
            if ((aSide > 0) || (cSide > 0)) {
                inBounds = false;
            }
        }

        return inBounds;
    }


    /**
     * Adds a two-point curve from a to b directly to the scene under the given name, with identity
     * coordinates and no undo record.
     */
    public void addDebugLine(String name, Vec3 a, Vec3 b ) {
        Vec3[] debugCurvePoints_ = new Vec3[2];
        float[] smoothness = new float[2];

        debugCurvePoints_[0] = a;
        debugCurvePoints_[1] = b;
        smoothness[0] = 0; smoothness[1] = 0;
        Curve debugLine = new Curve(debugCurvePoints_, smoothness, 0, true);
        scene.addObject(debugLine, new CoordinateSystem(), "" + name, null );
    }


    /**
     * Java's % keeps the sign of the dividend, so -30 % 360 is -30 and needs the +360 to become
     * 330; 725 gives 5.
     */
    private double wrap360(double aDeg) {
        double a = aDeg % 360.0;
        if (a < 0) a += 360.0;
        return a;
    }

    /**
     * Unwraps angles by taking the shorter way between neighbours: 350, 10, 30 becomes 350, 370,
     * 390, and 10, 350 becomes 10, -10. A step of exactly 180 is kept as it is, and an empty list
     * gives an empty array.
     */
    private double[] unwrapDegrees(java.util.List<Double> thetaDeg) {
        double[] out = new double[thetaDeg.size()];
        if (thetaDeg.isEmpty()) return out;
        out[0] = thetaDeg.get(0);
        double prev = out[0];
        for (int i = 1; i < thetaDeg.size(); i++) {
            double t = thetaDeg.get(i);
            double d = t - prev;
            if (d > 180.0)  d -= 360.0;
            else if (d < -180.0) d += 360.0;
            prev += d;
            out[i] = prev;
        }
        return out;
    }

    /**
     * Linear blend of two points: t = 0 gives a, t = 1 gives b, and 0.5 gives the midpoint. Only
     * coordinates are set.
     */
    private Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(
                a.x + (b.x - a.x) * t,
                a.y + (b.y - a.y) * t,
                a.z + (b.z - a.z) * t
        );
    }

    /**
     * A copy that carries the feed rate and comment along with the coordinates.
     */
    private Vec3 copyOf(Vec3 v) {
        Vec3 c = new Vec3(v.x, v.y, v.z);
        c.f = v.f;
        c.comment = v.comment;
        return c;
    }

    private boolean almostEqual(double a, double b, double eps) {
        return Math.abs(a - b) <= eps;
    }

    /**
     * Component-wise comparison within eps; a null on either side gives false.
     */
    private boolean almostEqualVec(Vec3 a, Vec3 b, double eps) {
        if (a == null || b == null) return false;
        return almostEqual(a.x, b.x, eps)
                && almostEqual(a.y, b.y, eps)
                && almostEqual(a.z, b.z, eps);
    }

    /**
     * Angle of a point around the given centre, from its z and y offsets in that argument order,
     * the same order the unroll routines use.
     */
    private double angleDegFor(Vec3 v, double centreY, double centreZ) {
        return scene.getAngle(v.z - centreZ, v.y - centreY);
    }

    /**
     * Tries shifting all angles by 0, stepDeg, 2*stepDeg and so on below 360, and returns the
     * first shift whose unwrapped sequence crosses the fewest multiples of 360, stopping early at
     * zero crossings. For 350 and 10 with a 90-degree step, shift 0 gives 350, 370 and one
     * crossing, while shift 90 gives 80, 100 and none, so 90 is returned. Null or fewer than two
     * angles return 0.
     */
    private double bestSeamOffset(ArrayList<Double> thetaDeg, double stepDeg) {
        if (thetaDeg == null || thetaDeg.size() < 2) return 0.0;

        double bestOff = 0.0;
        int bestScore = Integer.MAX_VALUE;

        for (double off = 0; off < 360.0; off += stepDeg) {
            ArrayList<Double> shifted = new ArrayList<>(thetaDeg.size());
            for (double t : thetaDeg) shifted.add(wrap360(t + off));

            double[] uw = unwrapDegrees(shifted);
            int score = 0;
            int prevBand = (int) Math.floor(uw[0] / 360.0);
            for (int i = 1; i < uw.length; i++) {
                int band = (int) Math.floor(uw[i] / 360.0);
                if (band != prevBand) score++;
                prevBand = band;
            }
            if (score < bestScore) {
                bestScore = score;
                bestOff = off;
                if (bestScore == 0) break;
            }
        }
        return bestOff;
    }

    // ---- Unroll into a continuous spiral, seams handled as raise/traverse moves ----
    public Vector <Vec3> unrollAlignedNotch360( Vector <Vec3> notchPoints, double width, double radius, double cutDepth, String name, boolean debugMode) {
        // Splits the notch path wherever its unwrapped angle crosses a multiple of 360, so each
        // run maps onto the 0-to-effWidth strip without wrapping, then joins the runs with raise,
        // traverse and drop moves at 0.5 above cut depth. Output points keep x, use y for cut or
        // raise height, and use z for distance around the tube. The first point of each run
        // carries the rapid rate and the rest the feed rate. Null or empty input returns an empty
        // list.
        Vector <Vec3> result = new Vector<>();
        if (notchPoints == null || notchPoints.size() == 0) return result;

        Vec3[] verts = new Vec3[notchPoints.size()];
        for (int i = 0; i < notchPoints.size(); i++) verts[i] = new Vec3( notchPoints.elementAt(i) );
        boolean localDebug = debugMode;

        double circumference = 2.0 * Math.PI * radius;
        double effWidth = width;
        // With the box checked, the strip width is the circumference 2*pi*r, so radius 1 gives
        // 6.283; otherwise the width argument is used.
        if (jCircumfranceCheck.isSelected()) effWidth = circumference;

        // Rates are parsed from the fields on each call and truncated, so 50.9 becomes 50; a
        // non-numeric field throws before anything is unrolled.
        final int fastRate = (int) getDouble(jRapidRateField.getText());
        final int slowRate = (int) getDouble(jFeedRateField.getText());

        // Build theta (circle centre assumed at Y=0, Z=0 for this profile)
        double centreY = 0.0;
        double centreZ = 0.0;

        // A UWPoint keeps the passed Vec3 reference itself, so later changes to that vector show
        // there.
        class UWPoint { Vec3 p; double uwDeg; UWPoint(Vec3 p, double uwDeg){this.p=p;this.uwDeg=uwDeg;} }
        // These copies take only the coordinates; feed and comment from the input points are not
        // carried over.
        ArrayList<Vec3> pts = new ArrayList<>(notchPoints.size());
        for (int i = 0; i < notchPoints.size(); i++) {
            Vec3 v = notchPoints.elementAt(i);
            pts.add(new Vec3(v.x, v.y, v.z));
        }
        ArrayList<Double> theta = new ArrayList<>(pts.size());
        for (int i = 0; i < pts.size(); i++) {
            Vec3 p = pts.get(i);
            double t = scene.getAngle(p.z - centreZ, p.y - centreY); // 0..360
            theta.add(wrap360(t));
        }
        // Unwrapping makes the angle continuous along the path, so a notch crossing 0 degrees
        // reads 350 then 370 instead of 350 then 10; the split below looks for multiples of 360 in
        // these values.
        double[] unwrapped = unwrapDegrees(theta);
        ArrayList<UWPoint> uwPts = new ArrayList<>(pts.size());
        for (int i = 0; i < pts.size(); i++) uwPts.add(new UWPoint(pts.get(i), unwrapped[i]));

        // Split polyline into runs that stay within the same 360° window
        ArrayList<ArrayList<UWPoint>> runs = new ArrayList<>();
        ArrayList<UWPoint> currRun = new ArrayList<>();
        currRun.add(uwPts.get(0));
        double prevUW = uwPts.get(0).uwDeg;
        final double EPS = 1e-9;

        for (int i = 1; i < uwPts.size(); i++) {
            UWPoint a = uwPts.get(i - 1);
            UWPoint b = uwPts.get(i);
            double a0 = prevUW, a1 = b.uwDeg;

            // Points at the same unwrapped angle join the current run without any seam check.
            if (Math.abs(a1 - a0) < EPS) { currRun.add(b); prevUW = a1; continue; }

            // The first boundary is the next multiple of 360 in the direction of travel: from 350
            // going up it is 360, and from 370 going down it is also 360. The while loop moves on
            // one boundary at a time while the step still reaches it.
            int dir = (a1 > a0) ? +1 : -1; // +1 = increasing angle, -1 = decreasing
            int kBand = (int) Math.floor(a0 / 360.0);
            double boundary = (dir > 0) ? (kBand + 1) * 360.0 : (kBand) * 360.0;
            boolean crossed = false;

            while (((dir > 0) && (boundary <= a1 + EPS)) || ((dir < 0) && (boundary >= a1 - EPS))) {
                // t is where the boundary falls between the two points; from 350 to 370 it is 0.5,
                // so the seam point is the midpoint of a and b.
                double t = (boundary - a0) / (a1 - a0); if (t < 0) t = 0; else if (t > 1) t = 1;
                Vec3 seamP = lerp(a.p, b.p, t);

                // finalize before seam (just under boundary)
                double beforeAng = boundary - (dir > 0 ? 1e-6 : -1e-6);
                // The before-seam point sits 0.001 of the step back from the seam, with an angle
                // just short of the boundary, so it maps to the far edge of the strip when going
                // up and the near edge when going down. It is dropped if it coincides with the
                // run's last point.
                Vec3 beforeP = lerp(a.p, b.p, Math.max(0.0, t - 0.001));
                UWPoint beforeSeam = new UWPoint(beforeP, beforeAng);
                beforeSeam.p.comment = "BEFORE_SEAM";
                if (currRun.isEmpty() || !almostEqualVec(beforeSeam.p, currRun.get(currRun.size() - 1).p, 1e-8)) {
                    currRun.add(beforeSeam);
                }
                // The run so far is closed just before the seam, and a new one is opened on the
                // far side.
                runs.add(currRun);

                // start new run at the other side of the seam
                double afterAng = (dir > 0) ? 1e-6 : 359.999999;
                // The next run starts at the seam point itself, with an angle just past the
                // boundary, tagged by direction so the mapping below pins it to 0.01 going up or
                // to width minus 0.01 going down.
                Vec3 afterP = new Vec3(seamP);
                UWPoint afterSeam = new UWPoint(afterP, (dir > 0) ? boundary + 1e-6 : boundary - 1e-6);
                afterSeam.p.comment = (dir > 0) ? "AFTER_SEAM_UP" : "AFTER_SEAM_DOWN";
                currRun = new ArrayList<>();
                currRun.add(afterSeam);

                // advance to the next boundary
                kBand += dir; boundary += dir * 360.0; crossed = true;
            }

            currRun.add(b);
            prevUW = a1;
        }
        if (!currRun.isEmpty()) runs.add(currRun);

        // Map runs; insert a raise→traverse→drop move between runs
        Vec3 lastOut = null;
        boolean firstRun = true;
        for (int r = 0; r < runs.size(); r++) {
            ArrayList<UWPoint> run = runs.get(r);
            ArrayList<Vec3> mapped = new ArrayList<>();
            for (int i = 0; i < run.size(); i++) {
                UWPoint qp = run.get(i);
                Vec3 q = qp.p;
                double angW = wrap360(qp.uwDeg);
                // Each point's wrapped angle maps linearly onto the strip: 90 degrees on a width
                // of 6.283 gives 1.571.
                double zUnrolled = (angW / 360.0) * effWidth;
                
                // Special handling for seam points
                if ("BEFORE_SEAM".equals(q.comment)) {
                    // Check if this is a wrap-around case (point very close to seam)
                    if (Math.abs(zUnrolled - effWidth) < (effWidth * 0.1)) {
                        // Point is very close to seam, force it to be at the edge
                        zUnrolled = effWidth - 0.01;
                    }
                    // Check for the opposite case - point very close to zero
                    else if (Math.abs(zUnrolled) < (effWidth * 0.1)) {
                        zUnrolled = 0.01;
                    }
                } else if ("AFTER_SEAM_UP".equals(q.comment)) {
                    zUnrolled = 0.01;  // Make sure we're at the very beginning
                } else if ("AFTER_SEAM_DOWN".equals(q.comment)) {
                    zUnrolled = effWidth - 0.01;  // Make sure we're at the very end
                } else if ("AFTER_SEAM".equals(q.comment)) {
                    zUnrolled = 0.01;  // Default to beginning for legacy AFTER_SEAM
                }
                
                // For standard points (non-seam), ensure they're not too close to edges
                boolean isSeamLabeled = "BEFORE_SEAM".equals(q.comment) || 
                                       "AFTER_SEAM".equals(q.comment) ||
                                       "AFTER_SEAM_UP".equals(q.comment) ||
                                       "AFTER_SEAM_DOWN".equals(q.comment);
                
                // A before-seam point within 10% of either edge is set 0.01 inside it, so on a
                // width of 10, 9.5 becomes 9.99 and 0.4 becomes 0.01; untagged points move only
                // when they lie within 1e-6 of an edge.
                if (!isSeamLabeled) {
                    // For regular points, ensure they're not at the very edges
                    if (zUnrolled < 1e-6) zUnrolled = 0.01;
                    if ((effWidth - zUnrolled) < 1e-6) zUnrolled = effWidth - 0.01;
                }
                
                // Bounds check
                if (zUnrolled < 0.0) zUnrolled = 0.0;
                if (zUnrolled > effWidth) zUnrolled = effWidth;

                // Points with no comment are tagged with a dash, which the G-code writer prints
                // after the semicolon.
                Vec3 out = new Vec3(q.x, cutDepth, zUnrolled);
                out.f = (i == 0) ? fastRate : slowRate;
                out.comment = (q.comment != null) ? q.comment : "-";
                mapped.add(out);
            }

            // Between runs, if the new run starts within 20% of the width of where the last one
            // ended, its first point moves to the edge opposite the last point; on a width of 10,
            // a last z of 9.99 and a start of 9.9 make the start 0.01. Then a raise 0.5 above cut
            // depth over the last point and a traverse at that height over the new start are
            // emitted; the run's own first point is the drop.
            if (!firstRun && lastOut != null && mapped.size() > 0) {
                Vec3 firstMapped = mapped.get(0);
                double z_gap = Math.abs(lastOut.z - firstMapped.z);
                
                // If the gap is small, snap to the opposite edge
                if (z_gap < effWidth * 0.2) {
                    boolean prevNearZero = lastOut.z < (effWidth * 0.5);
                    firstMapped.z = prevNearZero ? (effWidth - 0.01) : 0.01;
                }
                
                // Create safe raise and traverse points
                Vec3 raisePoint = new Vec3(lastOut.x, cutDepth + 0.5, lastOut.z);
                raisePoint.f = fastRate;
                raisePoint.comment = "RAISE_FOR_SEAM";
                result.add(raisePoint);

                Vec3 traversePoint = new Vec3(firstMapped.x, cutDepth + 0.5, firstMapped.z);
                traversePoint.f = fastRate;
                traversePoint.comment = "TRAVERSE_SEAM";
                result.add(traversePoint);
                
                lastOut = traversePoint;  // Update lastOut to the traverse point
            }

            // Break long jumps in Z within a run with a raise and traverse
            double seamGap = effWidth * 0.6;
            // Within a run, a z jump of more than 60% of the width, 6 on a width of 10, also gets
            // a raise and a traverse. After a between-run traverse, the next point lies straight
            // below it, so the gap is 0 and no second raise is added.
            for (int i = 0; i < mapped.size(); i++) {
                Vec3 mpt = mapped.get(i);
                
                // Check for large jumps in Z that indicate we've wrapped around
                if (lastOut != null) {
                    double yGap = Math.abs(lastOut.z - mpt.z);
                    if (yGap > seamGap) {
                        // First raise from the current position
                        Vec3 raisePoint = new Vec3(lastOut.x, cutDepth + 0.5, lastOut.z);
                        raisePoint.f = fastRate; 
                        raisePoint.comment = "RAISE_FOR_SEAM";
                        result.add(raisePoint);
                        
                        // Then traverse to the new position above the target before dropping
                        Vec3 traversePoint = new Vec3(mpt.x, cutDepth + 0.5, mpt.z);
                        traversePoint.f = fastRate;
                        traversePoint.comment = "TRAVERSE_SEAM";
                        result.add(traversePoint);
                        
                        lastOut = traversePoint;  // Update position tracking
                    }
                }
                
                // Add the actual target point
                result.add(mpt);
                lastOut = mpt;
            }
            firstRun = false;
        }

        // Debug curve of final path
        if (debugMode && scene != null && result.size() > 1) {
            Vec3[] dbg = new Vec3[result.size()];
            float[] sm = new float[result.size()];
            for (int i = 0; i < result.size(); i++) { dbg[i] = new Vec3(result.elementAt(i)); sm[i] = 0; }
            Curve debugLine = new Curve(dbg, sm, 0, false);
            scene.addObject(debugLine, new CoordinateSystem(), "UNROLLED_360 " + name, null);
        }
        return result;
    }

    // Variant mapping angles into a window spanning spanDeg degrees
    public Vector <Vec3> unrollAlignedNotchSpan( Vector <Vec3> notchPoints, double width, double radius, double cutDepth, double spanDeg, String name, boolean debugMode) {
        // Maps unwrapped angles into a window spanDeg wide that starts at a multiple of 360. The
        // strip is effWidth*spanDeg/360 long, so a width of 10 with 540 degrees gives 15. When a
        // point leaves the window, the window moves in whole turns, a raise goes over the last
        // point, and the point is placed at a traverse z one width back from the last point,
        // clamped into the strip. Null or empty input returns an empty list.
        Vector <Vec3> result = new Vector<>();
        if (notchPoints == null || notchPoints.size() == 0) return result;

        ArrayList<Vec3> pts = new ArrayList<>(notchPoints.size());
        for (int i = 0; i < notchPoints.size(); i++) {
            Vec3 v = notchPoints.elementAt(i);
            pts.add(new Vec3(v.x, v.y, v.z));
        }

        double circumference = 2.0 * Math.PI * radius;
        double effWidth = width;
        // As in the 360 routine, the box swaps in 2*pi*r for the width argument.
        if (jCircumfranceCheck.isSelected()) effWidth = circumference;

        final double maxSpanDeg = spanDeg;
        final double effWidthSpan = effWidth * (maxSpanDeg / 360.0);

        final int fastRate = (int) getDouble(jRapidRateField.getText());
        final int slowRate = (int) getDouble(jFeedRateField.getText());

        // theta/unwrap
        double centreY = 0.0, centreZ = 0.0;
        ArrayList<Double> theta = new ArrayList<>(pts.size());
        for (int i = 0; i < pts.size(); i++) {
            Vec3 p = pts.get(i);
            double t = scene.getAngle(p.z - centreZ, p.y - centreY);
            theta.add(wrap360(t));
        }
        double[] uw = unwrapDegrees(theta);
        if (uw.length == 0) return result;

        // The window starts at the turn containing the first point: an unwrapped 30 starts it at
        // 0, and 400 starts it at 360.
        double windowStart = Math.floor(uw[0] / 360.0) * 360.0;

        Vec3 lastOut = null;
        boolean first = true;
        double traverseZ = 0.0;

        for (int i = 0; i < pts.size(); i++) {
            double a = uw[i];
            int windowShift = 0;
            if (a < windowStart) {
                // windowShift counts how many whole turns the window moved for this point; a point
                // at 600, with the window at 0 and a span of 540, moves it once, to 360.
                while (a < windowStart) { windowStart -= 360.0; windowShift--; }
            } else if (a > windowStart + maxSpanDeg) {
                while (a > windowStart + maxSpanDeg) { windowStart += 360.0; windowShift++; }
            }

            if (!first && windowShift != 0 && lastOut != null) {
                // The raise uses the last output point's x and z, 0.5 above cut depth, at the
                // rapid rate.
                Vec3 raisePoint = new Vec3(lastOut.x, cutDepth + 0.5, lastOut.z);
                raisePoint.f = fastRate;
                raisePoint.comment = "RAISE_FOR_SEAM";
                result.add(raisePoint);

                // traverseZ is one full width back from the last point in the direction of the
                // shift, then clamped; a last z of 14.9 with width 10 and strip 15 gives 4.9 going
                // up.
                traverseZ = lastOut.z + (windowShift > 0 ? -effWidth : effWidth);
                if (traverseZ < 0.01) traverseZ = 0.01;
                if (traverseZ > (effWidthSpan - 0.01)) traverseZ = effWidthSpan - 0.01;
            }

            Vec3 src = pts.get(i);
            double rel = a - windowStart;
            if (rel < 0) rel = 0; if (rel > maxSpanDeg) rel = maxSpanDeg;
            // The position inside the window, clamped to the span, maps linearly: 240 degrees of a
            // 540 window on a 15 strip gives 6.667. Points within 1e-6 of an edge move 0.01
            // inside.
            double zUnrolled = (rel / maxSpanDeg) * effWidthSpan;
            if (zUnrolled < 1e-6) zUnrolled = 0.01;
            if ((effWidthSpan - zUnrolled) < 1e-6) zUnrolled = effWidthSpan - 0.01;

            double mappedZ = zUnrolled;
            // A shifted point is placed at traverseZ, the same x and z as its traverse point, so
            // the drop is straight down.
            if (!first && windowShift != 0 && lastOut != null) {
                mappedZ = traverseZ;
            }

            Vec3 out = new Vec3(src.x, cutDepth, mappedZ);
            out.f = (i == 0) ? fastRate : slowRate;
            // Shifted points are tagged AFTER_SEAM_UP or AFTER_SEAM_DOWN, which stops
            // subdivideUnrolledPolygons from splitting the segments on either side of them.
            out.comment = (windowShift > 0) ? "AFTER_SEAM_UP" : (windowShift < 0 ? "AFTER_SEAM_DOWN" : "-");

            // For each shift the order is the raise, then the traverse, then the point itself at
            // cut depth.
            if (!first && windowShift != 0) {
                Vec3 traversePoint = new Vec3(out.x, cutDepth + 0.5, traverseZ);
                traversePoint.f = fastRate;
                traversePoint.comment = "TRAVERSE_SEAM";
                result.add(traversePoint);
            }

            result.add(out);
            lastOut = out;
            first = false;
        }

        if (debugMode && scene != null && result.size() > 1) {
            Vec3[] dbg = new Vec3[result.size()];
            float[] sm = new float[result.size()];
            for (int i = 0; i < result.size(); i++) { dbg[i] = new Vec3(result.elementAt(i)); sm[i] = 0; }
            Curve line = new Curve(dbg, sm, 0, true);
            scene.addObject(line, new CoordinateSystem(), "UNROLLED_SPAN " + name, null);
        }
        return result;
    }



    /**
     * Maps each point's angle straight to z = angle/360*width and counts whole turns: a jump of
     * more than 180 degrees between neighbours counts one turn up when it lands below 180 and one
     * turn down when it lands above. Points after the first move by one width when the count is
     * exactly 1 or -1. The output is a raised point and a cut-depth point over the first input,
     * then every later point, then a point raised 0.5 over the last.
     */
    public Vector <Vec3> unrollAlignedNotch720( Vector <Vec3> notchPoints, double width, double radius, double cutDepth, String name, boolean debugMode) {

        Vec3[] verts = new Vec3[notchPoints.size()];
        for (int i = 0; i < notchPoints.size(); i++) {
            verts[i] = new Vec3( notchPoints.elementAt(i) );
        }

        // Track revolutions, caused by the angle rolling over from 359 to 0.
        boolean localDebug = true;
        double circumference = 2.0 * Math.PI * radius;
        // Override width with the circumference
        if (jCircumfranceCheck.isSelected()) {
            // The width argument is replaced by the circumference while the box is checked, as in
            // the other unroll routines.
            width = circumference;
        }

        double centreX = 0.0;
        double centreY = 0.0;
        double centreZ = 0.0;
        double scale = 1.0f;
        final int fastRate = (int) getDouble(jRapidRateField.getText());
        final int slowRate = (int) getDouble(jFeedRateField.getText());
        boolean drillLowered = false;
        double drillLowerDistance = 0;

        Vec3 vec0 = null;
        Vec3 vec1 = null;

        // Poly is the notch points, but we are adding the drill movements to it.
        Vector <Vec3>polygon = new Vector<>();

        int revolution = 0;
        double prevAngle = -1;
        double rotationChange;
        int v = 0;
        for (Vec3 vert : verts) {
            // get the angle of rotation.
            double angle = scene.getAngle(vert.z - centreZ, vert.y - centreY);
           // An angle of 90 on a width of 6.283 gives z 1.571; y becomes the cut depth.
           vert.z = (angle / 360.0d) * width;     // convert to gcode (rotation becomes linear strip)
           vert.y = cutDepth;
           if (v > 0) {
               rotationChange = Math.abs(angle - prevAngle);
               // We are trying to detect an incursion across the scale
               if (rotationChange > 180d) {
                   // From 350 to 10 the change is 340 and the new angle is under 180, so the count
                   // rises to 1 and the point lands 10/360 of a width into the next strip length.
                   if ( angle > 180d) {
                       revolution--;
                   }
                   if ( angle < 180d) {
                       revolution++;
                   }
               }
           }
           prevAngle = angle;
           vert.x *= scale;
           vert.y *= scale;
           vert.z *= scale;
           vert.f = slowRate;
           if (v == 0) {
               vert.f = fastRate;
           }

                // The first input point itself is not emitted; two points at its position take its
                // place, one 0.5 above cut depth at the feed rate tagged with the name, then one
                // at cut depth tagged activate.
                if (v == 0) {
                    drillLowered = true;
                    drillLowerDistance = 0.5d;
                    double y = cutDepth * scale;
                    Vec3 vertInsert = new Vec3(vert.x, y + drillLowerDistance, vert.z);
                    vertInsert.f = slowRate;
                    vertInsert.comment = "  " + name;
                    polygon.addElement(vertInsert);

                    vec0 = vert;
                    vec1 = vertInsert;
                    drillLowerDistance = 0.0d;
                    Vec3 vertInsertLow = new Vec3(vert.x, y + drillLowerDistance, vert.z);
                    vertInsertLow.comment = " activate ";
                    polygon.addElement(vertInsertLow);

                }

            if (v != 0) {
                Vec3 previousVert = verts[v - 1];

                if (revolution == 1) {
                    vert.z += width;
                }
                if (revolution == -1) {
                    vert.z -= width;
                }

                vert.comment = "- " + v;
                polygon.addElement(vert);
                // The shifted vector is stored back, so verts holds the output positions.
                verts[v] = vert;    // replace

            }

            // After the last point, a point 0.5 above it, tagged done, ends the path.
            if (v == verts.length - 1) {
                double y = cutDepth * scale;
                vert = verts[v];

                // apply a rise
                drillLowerDistance = 0.5d;
                Vec3 vertInsert = new Vec3( vert.x, y + drillLowerDistance, vert.z);
                vertInsert.comment = " done ";
                polygon.addElement(vertInsert);

            }
            v++;
        }
        Vec3[] debugCurvePoints_ = new Vec3[polygon.size()];
        float[] smoothness = new float[polygon.size()];

        for (int dd = 0; dd < polygon.size(); dd++) {
            debugCurvePoints_[dd] = polygon.elementAt(dd);
            smoothness[dd] = 0;
        }

        // The debug curve is built on every call but added to the scene only in debug mode.
        Curve debugLine = new Curve(debugCurvePoints_, smoothness, 0, true);
        if (debugMode) {
            scene.addObject(debugLine, new CoordinateSystem(), "UNROLLED * " + name, null);
        }

        int insertAtPos = 0;
        boolean insertAtEnd = false;

        return polygon;
    }


    /**
     * Shifts every notch in z by the first point of the first notch, and in x by the smallest x of
     * the first notch, so that point lands at z 0 and that notch starts at x 0. With a first z of
     * 3 and a minimum x of -4, a point at x -1, z 5 moves to x 3, z 2. An empty list is returned
     * unchanged, and if the first notch has no points nothing moves.
     */
    public Vector <UnrolledNotch> zeroXYUnrolledPolygons( Vector <UnrolledNotch> unrolledPolygons ) {
        double widthScale = 1.0f;
        double firstNotchFirstYValue = 0;
        double lowestFirstNotchXValue = 0;
        double minX = 9999999.0;
        boolean foundMinX = false;



        // use the first point of the first notch as the z anchor and find its minimum x.
        if (unrolledPolygons.size() > 0) {
            UnrolledNotch notchContainer = unrolledPolygons.elementAt(0);
            Vector<Vec3> polygon = notchContainer.points;

            if (polygon.size() > 0) {
                Vec3 point = polygon.elementAt(0);
                firstNotchFirstYValue = point.z * widthScale;


            }
            // now find the min X
            for (int pt = 0; pt < polygon.size(); pt++) {
                Vec3 point = polygon.elementAt(pt);
                if (point.x < minX) {
                    minX = point.x;
                    lowestFirstNotchXValue = point.x;
                    foundMinX = true;
                }
            }
        }

        for (int i = 0; i < unrolledPolygons.size(); i++) {
            UnrolledNotch notchContainer = unrolledPolygons.elementAt(i);
            Vector<Vec3> polygon = notchContainer.points;

            for (int pt = 0; pt < polygon.size(); pt++) {
                Vec3 point = polygon.elementAt(pt);
                point.z += -firstNotchFirstYValue;
                // Shift so that the lowest x of the first notch starts at 0
                if (foundMinX) {
                    point.x = point.x - minX;
                }
            }

        }

        return unrolledPolygons;
    }


    /**
     * For each notch, drops the first and last points, wraps z below 0 up by pi*diameter and moves
     * those points to the end, and wraps z above that down and moves them to the front. It then
     * sets every remaining point to the original second point's y and, if more than three remain,
     * adds new end points at the original first point's y. With diameter 2 the range is 0 to
     * 6.283, and a z of -1 becomes 5.283. Each notch needs at least two points, or elementAt(1)
     * throws.
     */
    public Vector <UnrolledNotch> centreYUnrolledPolygons( Vector <UnrolledNotch> unrolledPolygons, double tubeDiameter ) {

        for (int i = 0; i < unrolledPolygons.size(); i++) {
            UnrolledNotch notchContainer = unrolledPolygons.elementAt(i);
            Vector<Vec3> polygon = notchContainer.points;
            double tubeCircumfrance = Math.PI * tubeDiameter;
            // Prints the notch name, diameter and z range to standard output for every notch.
            System.out.println("Notch: " + notchContainer.notch.getName() + "   tubeDiameter: " + tubeDiameter + " Range (0-" + tubeCircumfrance + ") ");

            Vec3 firstVec = polygon.elementAt(0);
            Vec3 secondVec = polygon.elementAt(1);

            // remove the outer points
            polygon.removeElementAt(0);
            polygon.removeElementAt(polygon.size() - 1);

            // the cutting height.
            double firstY = firstVec.y;
            double secondY = secondVec.y;

            for (int pt = 0; pt < polygon.size(); pt++) {
                Vec3 point = polygon.elementAt(pt);
                if (point.z < 0) {
                    point.z += tubeCircumfrance;
                    // The moved point goes to the end and pt steps back, so the element that slid
                    // into this index is checked next.
                    polygon.removeElementAt(pt);
                    polygon.insertElementAt(point, polygon.size() - 0);
                    pt--;

                }
            }

            for (int pt = (polygon.size() - 1); pt >= 0; pt--) {
                Vec3 point = polygon.elementAt(pt);
                if (point.z > tubeCircumfrance) {
                    point.z -= tubeCircumfrance;
                    polygon.removeElementAt(pt);
                    // The moved point goes to the front, and pt++ cancels the loop's decrement, so
                    // the element that shifted into this index is checked next.
                    polygon.insertElementAt(point, 0);
                    pt++;
                }

            }

            // set all to the same Y
            for (int pt = 0; pt < polygon.size(); pt++) {
                Vec3 point = polygon.elementAt(pt);
                point.y = secondY;

            }

            if (polygon.size() > 3) {
                Vec3 first = polygon.elementAt(0);
                Vec3 last = polygon.elementAt(polygon.size() - 1);

                Vec3 insertFirst = new Vec3(first.x, firstY, first.z);
                polygon.insertElementAt(insertFirst, 0);
                Vec3 insertLast = new Vec3(last.x, firstY, last.z);
                polygon.insertElementAt(insertLast, polygon.size());
            }

        }
        return unrolledPolygons;
    }

    // Subdivide long cutting segments by inserting midpoints
    public Vector <UnrolledNotch> subdivideUnrolledPolygons( Vector <UnrolledNotch> unrolledPolygons, double minLength ) {
        // Use a tiny epsilon for Y comparisons and treat ANY segment with a nonzero Y delta
        // as a vertical lift. Also protect raise-for-seam traverses.
        final double EPS_Z = 1e-9;

        // Works in place on each notch's list and returns the same list. Each long segment gets
        // exactly one midpoint per call: after the insert, pt skips past the new point, so a 0.2
        // segment with a 0.06 limit becomes two 0.1 segments and stays that way.
        for (int i = 0; i < unrolledPolygons.size(); i++) {
            UnrolledNotch notchContainer = unrolledPolygons.elementAt(i);
            Vector<Vec3> polygon = notchContainer.points;

            for (int pt = 1; pt < polygon.size(); pt++) {
                Vec3 pointA = polygon.elementAt(pt - 1);
                Vec3 pointB = polygon.elementAt(pt);

                // Skip segments already no longer than minLength
                double length = pointA.distance(pointB);
                if (length <= minLength) continue;

                // Do NOT subdivide any segment that changes Y (lift/lower)
                boolean isLiftSeg = Math.abs(pointA.y - pointB.y) > EPS_Z;

                // Do NOT subdivide seam-related traverses/boundaries
                boolean isSeamTraverse = "RAISE_FOR_SEAM".equals(pointA.comment) ||
                        "RAISE_FOR_SEAM".equals(pointB.comment) ||
                        "TRAVERSE_SEAM".equals(pointA.comment) ||
                        "TRAVERSE_SEAM".equals(pointB.comment);

                boolean isSeamBoundary = "BEFORE_SEAM".equals(pointA.comment) ||
                        "BEFORE_SEAM".equals(pointB.comment) ||
                        "AFTER_SEAM".equals(pointA.comment) ||
                        "AFTER_SEAM".equals(pointB.comment) ||
                        "AFTER_SEAM_UP".equals(pointA.comment) ||
                        "AFTER_SEAM_UP".equals(pointB.comment) ||
                        "AFTER_SEAM_DOWN".equals(pointA.comment) ||
                        "AFTER_SEAM_DOWN".equals(pointB.comment) ||
                        "SEAM_BOUNDARY".equals(pointA.comment) ||
                        "SEAM_BOUNDARY".equals(pointB.comment);

                // Protect any segment that contains a legacy seam raise marker
                boolean hasLegacyRaise = "SEAM_BREAK_RAISE".equals(pointA.comment) ||
                        "SEAM_BREAK_RAISE".equals(pointB.comment);

                if (isLiftSeg || isSeamTraverse || isSeamBoundary || hasLegacyRaise) {
                    continue;
                }

                // If none of the protections apply, insert a midpoint
                Vec3 mid = pointA.midPoint(pointB);
                mid.y = pointA.y; // safe: segment has no Y delta in this branch
                mid.comment = "-";
                // The midpoint goes between A and B in the same list, so B moves up one index.
                polygon.insertElementAt(mid, pt);
                pt++; // Skip over the inserted midpoint in the next iteration
            }
        }
        return unrolledPolygons;
    }

    /**
     * Builds the G-code text for one tube from its unrolled notches: a header of comments, then
     * for each notch its T word, a pause after the first, a rapid move above the first point, a
     * plunge at feed, the enable code with pierce delay, the cutting moves, the disable code and a
     * rapid lift. Output axes are X = x + xOffset, Y = z*widthScale, where widthScale is 1 here,
     * and Z = y. For a named scene, folders are made on every call, but the file is written only
     * when individualFiles is set.
     */
    public String writeUnrolledNotchGCode (Vector<UnrolledNotch> unrolledPolygons, String name, boolean displayGCode, ObjectInfo arcOI, double xOffset, boolean individualFiles) {
        String gcode = "";
        boolean writeFile = true;
        double widthScale = 1.0f;
        double centreX = 0.0;
        double centreY = 0.0;
        double centreZ = 0.0;
        double boundsMinX = 9999;
        double boundsMaxX = -9999;
        double boundsMinY = 9999;
        double boundsMaxY = -9999;
        double boundsMinZ = 9999;
        double boundsMaxZ = -9999;
        double minX = 9999;
        double minY = 9999;
        double minZ = 9999;
        double maxX = -9999;
        double maxY = -9999;
        double maxZ = -9999;
        String enableCode = jEnableCodeField.getText();
        String pierceDelayString = jPierceDelayField.getText();
        String pauseBetweenCutsString = jPauseBetweenCutsSeconds.getText();
        String disableCode = jDisableCodeField.getText();
        // Feed and rapid rates are doubles, so they print with a decimal part, for example F50.0.
        double feedRate = getDouble(jFeedRateField.getText());
        double speedRate = getDouble(jRapidRateField.getText());
        // The date uses day, month and year with an unpadded month.
        SimpleDateFormat sdf = new SimpleDateFormat( "dd/M/yyyy" );
        String date = sdf.format(new Date() );
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        ScaleSettings scaleSettings = new ScaleSettings(window);
        String unitSymbol = scaleSettings.getSymbol();

        gcode += "; Example Tubeworks\n";
        gcode += "; Arc Tube Notcher\n";
        gcode += "; File Name: " + scene.getName() + "\n";
        gcode += "; Part: " + name + "\n";
        gcode += "; Date: " + date + "\n";
        gcode += "; Time " + dtf.format(now) + "\n";
        // Tube details are printed only when the object holds an ArcObject; the unit symbol comes
        // from the scale settings.
        if ( arcOI.getObject() instanceof ArcObject) {
            ArcObject arc = (ArcObject) arcOI.getObject();
            gcode += "; Outer Diameter: " + window.getScene().roundThree(arc.getTubeDiameter()) + unitSymbol + "\n";
            gcode += "; Wall Thickness: " + window.getScene().roundThree(arc.getTubeWall()) + unitSymbol + "\n";

            // Calculate circumference in the same units as the arc (unitSymbol)
            double circPrint = Math.PI * arc.getTubeDiameter();

            // read the configured machine width
            double machineWidth = getDouble(jUnrollDistanceField.getText());

            // tolerance to consider configured width equal to circumference
            double tolSnap = 0.02; // in the chosen unitSymbol

            // The header shows the field's width when the box is unchecked, or when it is checked
            // and the width is within 0.02 of pi*diameter; otherwise it shows pi*diameter. A 1.75
            // diameter gives 5.498, so a field of 5.5 is printed as 5.5, while the unroll routines
            // use the exact circumference whenever the box is checked.
            double unrolledLength = machineWidth;
            if (jCircumfranceCheck.isSelected()) {
                if (Math.abs(circPrint - machineWidth) > tolSnap) {
                    unrolledLength = circPrint;
                } else {
                    unrolledLength = machineWidth;
                }
            }

            gcode += "; Unrolled Width: " + window.getScene().roundThree(unrolledLength) + unitSymbol + "\n";

            boolean isPieCut = false;
            if (arcOI.getType() == ObjectType.PIE_CUT_TUBE) {
                isPieCut = true;    // uncurved arc
            }
            // Pie-cut tubes pass false then true to getLength; other tubes pass true then false.
            gcode += "; Total Length: " + window.getScene().roundThree(arc.getLength(!isPieCut, isPieCut)) + unitSymbol + "  \n";
        }

        gcode += "G1;\n";
        // With minX and minZ set to 0, the per-point shifts in the loop below leave points where
        // they are.
        minX = 0;
        minZ = 0;
        // Loop 2, write the Gcode

        for (int i = 0; i < unrolledPolygons.size(); i++) {
            UnrolledNotch notchContainer = unrolledPolygons.elementAt(i);
            Vector<Vec3> polygon = notchContainer.points;
            boolean drillLowered = false;
            double drillLowerDistance = 0;

            gcode += "\n";
            gcode += "; Notch Polygon \n";
            // The T word stands on its own line before any motion of the notch.
            gcode += notchContainer.toolSelection + "\n";

            if (i > 0) {
                // A field holding 15000 gives G4 P15000 between consecutive notches.
                gcode += "G4 P" + pauseBetweenCutsString +"; Pause \n";
            }

            boolean lowered = false;
            double prevHeight = -1;

            // Emit initial move/lower/enable at polygon start (speedrate/feedrate for travel/plunge)
            boolean skipFirstPoint = false;
            Vec3 firstPoint = null;
            if (polygon != null && polygon.size() > 0) {
                // The first point is emitted as three lines: a rapid move to a spot 0.5 above it,
                // a feed-rate plunge to its height, then the enable code with the pierce delay;
                // the loop below then skips index 0.
                Vec3 start = polygon.elementAt(0);

                // Lift height above the first point
                double liftZ = start.y + 0.5;

                // Travel to first point at cruise Z using rapid speed
                gcode += "G1 X" + scene.roundThree(start.x + xOffset) +
                        " Y" + scene.roundThree(start.z * widthScale) +
                        " Z" + scene.roundThree(liftZ) +
                        " F" + speedRate + "; MOVE_TO_POLY_START \n";

                // Lower to pierce height with cutting feed
                gcode += "G1 X" + scene.roundThree(start.x + xOffset) +
                        " Y" + scene.roundThree(start.z * widthScale) +
                        " Z" + scene.roundThree(start.y) +
                        " F" + feedRate + "; LOWER_FOR_POLY_START \n";

                // Enable torch and pierce
                gcode += enableCode + " P" + pierceDelayString + "; enable start\n";

                // lowered is true after the start block, so the moves that follow use the feed
                // rate until a raise.
                lowered = true;
                prevHeight = start.y;
                firstPoint = start;
                skipFirstPoint = true;
            }

            for (int pt = 0; pt < polygon.size(); pt++) {
                Vec3 point = polygon.elementAt(pt);
                if (pt == 0 && skipFirstPoint) {
                    // First point already handled above (initial lower/enable).
                    continue;
                }

                point.x += -minX;
                point.z += -minZ;
                boolean splitPoly = false;

                // Treat only true Y-lift segments as raises; use tiny epsilon
                final double Z_EPS = 1e-9;
                // Height changes steer the torch: a move upward is preceded by the disable code
                // and runs at the rapid rate, and a move downward is followed by the enable code
                // with pierce delay. Across a seam, a cut at y 0, a RAISE_FOR_SEAM at 0.5, a
                // TRAVERSE_SEAM at 0.5 and the next cut at 0 give a disable, two rapid moves, a
                // rapid drop, then an enable.
                boolean isRaised = prevHeight > -1 && point.y > prevHeight + Z_EPS;
                boolean willLower = prevHeight > -1 && point.y < prevHeight - Z_EPS;  // detect upcoming plunge

                if (isRaised) {
                    gcode += disableCode + "; disable reposition\n";
                    lowered = false;
                }

                gcode += "G1 X" + scene.roundThree(point.x + xOffset)+ " Y" + scene.roundThree(point.z * widthScale) + " Z" + scene.roundThree(point.y);
                if (lowered) {
                    gcode += " F" + feedRate + "";
                } else {
                    gcode += " F" + speedRate + "";
                }
                // Always write a comment
                gcode += "; " + point.comment + " \n";

                // If we lowered this segment, enable AFTER issuing the lowering move
                if (willLower) {
                    gcode += enableCode + " P" + pierceDelayString + "; enable resume\n";
                    lowered = true;
                }

                // prevHeight holds the last written height, which is compared with the next point
                // to spot raises and drops.
                prevHeight = point.y;
            }
            // Disable torch at end of polygon
            gcode += disableCode + "; disable end\n";

            // Withdraw to cruise Z at MACHINE speed after disable
            if (polygon != null && polygon.size() > 0) {
                // The closing lift mirrors the start: 0.5 above the last point at the rapid rate.
                Vec3 lastPoint = polygon.elementAt(polygon.size()-1);
                double liftZ = lastPoint.y + 0.5; // match startup lift height
                gcode += "G1 X" + scene.roundThree(lastPoint.x + xOffset) +
                        " Y" + scene.roundThree(lastPoint.z * widthScale) +
                        " Z" + scene.roundThree(liftZ) +
                        " F" + speedRate + "; RAISED_ON_COMPLETE \n";
            }

        }

        // After all notches, Y returns to 0 and M2 ends the program.
        gcode += "Y0;\n";
        gcode += "M2;\n";



        // make folder if one does not exist yet.

        String fileName = scene.getName();

        // An unsaved scene returns an empty string before any folder or file work, so callers get
        // no G-code text for it.
        if (fileName == null) {
            // Program file not saved yet
            return "";
        }
        int extensionPos = fileName.indexOf(".ads");
        if ( extensionPos != -1 ) {
            fileName = fileName.substring(0, extensionPos);
        }

        // Folders are created one level at a time, parent first, because mkdir does not create
        // missing parents.
        String dir = scene.getDirectory() + System.getProperty("file.separator") + fileName;
        File d = new File(dir);
        if (!d.exists()) {
            d.mkdir();
        }

        dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator") + "tubenotches";
        d = new File(dir);
        if (!d.exists()) {
            d.mkdir();
        }

        // writeFile is true throughout, so individualFiles alone decides whether a file is
        // written.
        if (writeFile && individualFiles) {
            // write the file
            try {
                dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator") + "tubenotches" + System.getProperty("file.separator") + "parts";
                d = new File(dir);
                if (!d.exists()) {
                    d.mkdir();
                }

                // The part name is the file name, so two tubes with the same name write to the
                // same file and the later one remains.
                String gcodeFile = dir + System.getProperty("file.separator") + name + ".gcode";
                PrintWriter writer = new PrintWriter(gcodeFile, "UTF-8");
                writer.println(gcode);
                writer.close();
            } catch (Exception e) {
                System.out.println("Error: " + e.toString());
            }
        }
        if (displayGCode) {
            TextViewer textViewer = new TextViewer();
            textViewer.setText(gcode);
            textViewer.setAlwaysOnTop(true);
            textViewer.toFront();
            textViewer.repaint();
        }

        return gcode;
    }


    // call with end1 and end2 of the current segment.
    public Vec3 getClosestSegmentPoint(Vec3 a, Vec3 b, Vec3 targetPoint) {
        // Returns the sample nearest to targetPoint out of 2049 samples: both ends plus 2047
        // midpoints from a binary split eleven levels deep, spaced |ab|/2048 apart, so a segment
        // of length 8 is sampled every 0.0039. Ties keep the earlier sample, and when an end wins,
        // the returned vector is that same instance.
        Vector <Vec3> segmentPoints = new Vector<>();

        // now we need to subdivide the segment till we get the the closest point. 
        segmentPoints.addElement( a );
        segmentPoints.addElement( b );
        segmentPoints = subdivideSegment( segmentPoints, a, b, 0 );


        double closestDistance = Double.MAX_VALUE;
        Vec3 closestVec = new Vec3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        int closestIndex = -1;

        for (int i = 0; i < segmentPoints.size(); i++) {
            Vec3 currVec = segmentPoints.elementAt(i);
            double dist = currVec.distance( targetPoint );
            if (dist < closestDistance) {
                closestDistance = dist;
                closestVec = currVec;
                closestIndex = i;
            }
        }


        return closestVec;
    }

    /**
     * Adds the midpoint of a and b, then recurses on each half until depth passes 10. Points are
     * appended depth-first, not in order along the segment, and the same list is returned.
     */
    public Vector <Vec3> subdivideSegment( Vector <Vec3> points,  Vec3 a, Vec3 b, int depth ) {

        // every section gets added.
        if (depth > 10) {
            return points;
        }
        Vec3 mid = a.midPoint(b);

        points.addElement(mid);

        points = subdivideSegment( points, a, mid, depth + 1);
        points = subdivideSegment( points, mid, b, depth + 1);

        return points;
    }



    /**
     * Non-arc export. For each enabled object with children whose clone is a visible mesh, it
     * finds a y-z centre and radius from the bounds of the object's world vertices. Each visible,
     * enabled child that is both a Mesh and a Curve becomes one polygon of unrolled points, and
     * all polygons are written to the scene name plus _notch folder as the object name plus
     * .gcode. Torch on and off are the fixed M4 and M5 here rather than the configured codes, and
     * the width argument only scales Y.
     */
    public void exportTubeGCode( double width) {
        LayoutModeling layout = new LayoutModeling();

        System.out.println("Export tube width: " + width);
        int fastRate = (int) getDouble(jRapidRateField.getText());
        int slowRate = (int) getDouble(jFeedRateField.getText());
        String dir = scene.getDirectory() + System.getProperty("file.separator") + scene.getName() + "_notch";
        File d = new File(dir);
        if (!d.exists()) {
            d.mkdir();
        }
        double scale =  scene.getScale();

        try {
            Properties prop = new Properties();
            InputStream input = null;
            OutputStream output = null;
            // export_scale in <scene dir>/<scene name>_layout_data/scale.properties overrides
            // the scene scale. The file is created empty if missing, which leaves the scene scale.
            String dir2 = scene.getDirectory() + System.getProperty("file.separator") + scene.getName() + "_layout_data";
            File d2 = new File(dir2);
            if (!d2.exists()) {
                d2.mkdir();
            }
            dir2 = dir2 + System.getProperty("file.separator") + "scale.properties";
            d2 = new File(dir2);
            if (!d2.exists()) {
                d2.getParentFile().mkdirs();
                d2.createNewFile();
            }
            input = new FileInputStream(dir2);
            // load a properties file
            prop.load(input);
            input.close();
            String v = prop.getProperty("export_scale");
            if (v != null) {
                // A value that is not a number throws here and is printed, leaving the scene scale
                // in place.
                scale = Double.parseDouble(v);
            }
        } catch (Exception e) {
            System.out.println("Error " + e);
            e.printStackTrace();
        }
        // Objects without children, or not enabled in the layout, are passed over.
        for (ObjectInfo obj : scene.getObjects()) {
            boolean enabled = layout.isObjectEnabled(obj);
            // get children
            ObjectInfo[] children = obj.getChildren();
            // if no children, skip
            if ( children.length > 0 && enabled) {

                System.out.println("   --- Object: " + obj.getName() + " count: " + children.length );
                try {
                    boolean writeFile = false;
                    String gcode = "";
                    gcode += "; Example Tubeworks\n";
                    gcode += "; Tube Notcher\n";
                    gcode += "; File: " + scene.getName() + " \n";
                    gcode += "; Part: " + obj.getName() + "\n";
                    gcode += "G1;\n";
                    Vector polygons = new Vector();
                    double centreX = 0.0;
                    double centreY = 0.0;
                    double centreZ = 0.0;
                    double boundsMinX = 9999;
                    double boundsMaxX = -9999;
                    double boundsMinY = 9999;
                    double boundsMaxY = -9999;
                    double boundsMinZ = 9999;
                    double boundsMaxZ = -9999;
                    double minX = 9999;
                    double minY = 9999;
                    double minZ = 9999;
                    double maxX = -9999;
                    double maxY = -9999;
                    double maxZ = -9999;

                    HashMap<Vector, Integer> polygonOrder = new HashMap<Vector, Integer>();

                    double widthScale = 1.0f;
                    ObjectInfo objClone = obj.duplicate();
                    objClone.setLayoutView(false);

                    Object co = objClone.getObject();
                    // Only a visible mesh object starts polygon building; for other objects the
                    // header is built, but writeFile stays false and no file follows.
                    if ((co instanceof Mesh) && (objClone.isVisible())) {
                        CoordinateSystem c = layout.getCoords( objClone  );
                        objClone.setCoords( c );
                        Mesh mesh = (Mesh) objClone.getObject();
                        Vec3[] verts = mesh.getVertexPositions();
                        for (Vec3 vert : verts) {

                            Mat4 mat4 = c.duplicate().fromLocal();
                            mat4.transform(vert);

                            if ( vert.x > boundsMaxX) {
                                boundsMaxX = vert.x;
                            }
                            if ( vert.x < boundsMinX) {
                                boundsMinX = vert.x;
                            }
                            if ( vert.y > boundsMaxY) {
                                boundsMaxY = vert.y;
                            }
                            if ( vert.y < boundsMinY) {
                                boundsMinY = vert.y;
                            }
                            if ( vert.z > boundsMaxZ) {
                                boundsMaxZ = vert.z;
                            }
                            if ( vert.z < boundsMinZ) {
                                boundsMinZ = vert.z;
                            }
                        }
                        // Centre and radius come from the bounding box: z from -1 to 1 gives
                        // radius 1 and circumference 6.283, and a width of 5.5 then gives a Y
                        // scale of 0.875.
                        centreY = boundsMinY + ((boundsMaxY - boundsMinY) / 2);
                        centreZ = boundsMinZ + ((boundsMaxZ - boundsMinZ) / 2);
                        double radius = ((boundsMaxZ - boundsMinZ) / 2);
                        double circumference = 2.0 * Math.PI * radius;
                        widthScale = width / circumference;

                        for (ObjectInfo child : children) {
                            ObjectInfo childClone = child.duplicate();
                            childClone.setLayoutView(false);
                            co = childClone.getObject();
                            boolean child_enabled = layout.isObjectEnabled(child);

                            // Only curves
                            if (( ( co instanceof Mesh) && (child.isVisible())) && ( co instanceof Curve) && (child_enabled)) {
                                writeFile = true;
                                Vector<Vec3> polygon = new Vector<Vec3>();
                                c = layout.getCoords( childClone );
                                childClone.setCoords( c );
                                // The layout's cut depth becomes each point's y before scaling, so
                                // the 0.5 start lift is scaled with it: with a scale of 2 and a
                                // depth of 0, the first point sits at 1.0.
                                double cutDepth = layout.getPolyDepth( child );
                                mesh = (Mesh) childClone.getObject();
                                verts = mesh.getVertexPositions();
                                // Step lengths between consecutive child vertices, taken before
                                // any transform, serve as the yardstick for spotting wrap-around
                                // jumps after unrolling.
                                double vertDistances[] = new double[verts.length];
                                for (int v = 0; v < verts.length - 1; v++) {
                                    Vec3 vertA = verts[v];
                                    Vec3 vertB = verts[v + 1];
                                    // get distance
                                    double distance = Math.sqrt(Math.pow(vertA.x - vertB.x, 2) + Math.pow(vertA.y - vertB.y, 2)  + Math.pow(vertA.z - vertB.z, 2));
                                    vertDistances[v] = distance;
                                }
                                boolean drillLowered = false;
                                double drillLowerDistance = 0;
                                Vec3 vec0 = null;
                                Vec3 vec1 = null;
                                int v = 0;
                                for (Vec3 vert : verts) {

                                    Mat4 mat4 = c.duplicate().fromLocal();
                                    mat4.transform(vert);

                                    double angle = scene.getAngle(vert.z - centreZ, vert.y - centreY);

                                    // Each child vertex has already been transformed in place to
                                    // world space; z now becomes its angle around the centre as a
                                    // distance around the circumference, and y becomes the cut
                                    // depth.
                                    vert.z = (angle / 360.0f) * circumference;
                                    vert.y = cutDepth;

                                    if (!drillLowered) {
                                        drillLowerDistance = 0.5;
                                    }
                                    if (v == 0) {
                                        drillLowerDistance = 0.5;
                                        vert.y += drillLowerDistance;
                                    }
                                    vert.x *= scale;
                                    vert.y *= scale;
                                    vert.z *= scale;
                                    vert.f = slowRate;
                                    if (v == 0) {
                                        vert.f = fastRate;
                                    }

                                    boolean splitPoly = false;
                                    if (v > 0) {
                                        // Detect gaps and alert the drill to turn off.
                                        Vec3 previousVert = verts[v-1];
                                        Vec3 currVert = verts[v];
                                        Vec3 secondPrevVert = null;
                                        if (v > 1) {
                                            secondPrevVert = verts[v-2];
                                        }
                                        double distance = Math.sqrt(Math.pow(currVert.x - previousVert.x, 2) + Math.pow(currVert.y - previousVert.y, 2)  + Math.pow(currVert.z - previousVert.z, 2));
                                        double unrolledDistance = vertDistances[v - 1];
                                        // A step more than eight times its original length is
                                        // taken as a wrap across the strip edge, so going from 0.1
                                        // apart to 5.9 apart counts. The jump is bridged with
                                        // connector points, then a raise over the previous point
                                        // and a raised move over the current point come before the
                                        // current point itself at cut depth.
                                        if (distance > (8 * unrolledDistance)) {
                                            if (vert.z > previousVert.z) { // going up
                                                Vec3 connectSplitInsert = new Vec3(vert.x, vert.y - 0, -circumference + vert.z);
                                                connectSplitInsert.f = 40;
                                                polygon.addElement(connectSplitInsert);
                                            } else {
                                                // add connecter from last polygon point
                                                Vec3 connectSecondInsert = new Vec3(previousVert.x, previousVert.y - 0, previousVert.z);
                                                polygon.addElement(connectSecondInsert);

                                                double split = 0;

                                                split = circumference - vert.z;

                                                Vec3 connectSplitInsert = new Vec3(vert.x, vert.y - 0, vert.z + split);
                                                polygon.addElement(connectSplitInsert);
                                            }
                                            drillLowered = false;
                                            drillLowerDistance = 0.5;
                                            splitPoly = true;
                                            Vec3 vertInsert = new Vec3(previousVert.x, previousVert.y + drillLowerDistance, previousVert.z);
                                            vertInsert.f = fastRate;
                                            polygon.addElement(vertInsert);

                                            // disable laser
                                            drillLowered = false;
                                            drillLowerDistance = 0.5;
                                            Vec3 vertInsertUp = new Vec3(vert.x, vert.y + drillLowerDistance, vert.z);
                                            vertInsertUp.f = fastRate;
                                            polygon.addElement(vertInsertUp);

                                            drillLowered = true;
                                            drillLowerDistance = 0;
                                        }
                                    }
                                    polygon.addElement(vert);   // Add current vertex

                                    // After the lifted first vertex comes a copy at cut depth
                                    // times scale, which is the plunge; vec0 and vec1 keep the two
                                    // for closing the path.
                                    if (v == 0) {
                                        drillLowered = true;
                                        drillLowerDistance = 0;
                                        double y = cutDepth * scale;
                                        Vec3 vertInsert = new Vec3(vert.x, y + drillLowerDistance, vert.z);
                                        vertInsert.f = slowRate;
                                        polygon.addElement(vertInsert);
                                        vec0 = vert;
                                        vec1 = vertInsert;
                                    }

                                    // Close the polygon back to the start point
                                    if (v == (verts.length - 1)) {
                                        Vec3 currVert = vert;
                                        Vec3 previousVert = verts[v - 1];
                                        double distance = Math.sqrt(Math.pow(currVert.x - previousVert.x, 2) + Math.pow(currVert.y - previousVert.y, 2)  + Math.pow(currVert.z - previousVert.z, 2));
                                        distance = Math.sqrt(Math.pow(vec1.x - currVert.x, 2) + Math.pow(vec1.y - currVert.y, 2)  + Math.pow(vec1.z - currVert.z, 2));
                                        double unrolledDistance = vertDistances[v - 1];

                                        if (distance > (4 * unrolledDistance)) {
                                            drillLowered = false;
                                            drillLowerDistance = 0.5;
                                            splitPoly = true;
                                            // insert position to go up
                                            Vec3 vertInsert = new Vec3(currVert.x, currVert.y + drillLowerDistance, currVert.z);
                                            vertInsert.f = fastRate;
                                            polygon.addElement(vertInsert);
                                            System.out.println(" ^ ");

                                            polygon.addElement(new Vec3( vec0.x, vec0.y , vec0.z , fastRate));
                                        } else {
                                            System.out.println(" | ");
                                            polygon.addElement(new Vec3( vec1.x, vec1.y , vec1.z, slowRate));
                                        }
                                        polygon.addElement(new Vec3( vec0.x, vec0.y , vec0.z , fastRate));
                                    }

                                    // Minimums come from the input vertices only, not the inserted
                                    // points, and are subtracted from every point before writing.
                                    double x = vert.x;
                                    double y = vert.y;
                                    double z = vert.z;
                                    if ( x < minX ) {
                                        minX = x;
                                    }
                                    if ( x > maxX ) {
                                        maxX = x;
                                    }
                                    if ( y < minY ) {
                                        minY = y;
                                    }
                                    if ( y > maxY ) {
                                        maxY = y;
                                    }
                                    if ( z < minZ ) {
                                        minZ = z;
                                    }
                                    if ( z > maxZ ) {
                                        maxZ = z;
                                    }
                                    v++;
                                }

                                // A layout flag of 1 for this child reverses the whole polygon,
                                // inserted points included.
                                if (layout.getReverseOrder(child.getId() + "") == 1) {
                                    Collections.reverse(polygon);
                                }

                                // Rotate polygon around start point by the configured point offset
                                int start_offset = child.getCncPointOffset();

                                // The configured point offset is wrapped into range and the
                                // polygon rotated left by it: offset 7 on 5 points gives 2, and -1
                                // gives 4, so the point at that index is written first.
                                while (start_offset > polygon.size() - 1) {
                                    start_offset -= polygon.size();
                                }
                                while (start_offset < 0) {
                                    start_offset += polygon.size();
                                }
                                if (start_offset != 0) {
                                    if (polygon.size() > 0) {
                                        for (int i = 0; i < start_offset; i++) {
                                            Vec3 vert = polygon.elementAt(0);
                                            polygon.remove(0);
                                            polygon.add(vert);
                                        }
                                    }
                                }

                                int polyOrder = child.getCncPolyOrder();        // the polygon cutting order
                                int defaultPolyOrder = child.getDefaultPolyOrder();
                                polygonOrder.put(polygon, polyOrder);

                                System.out.println("  ****  " + child.getId() + "  polyOrder: " + polyOrder + " default order: " + defaultPolyOrder);

                                int insertAtPos = 0;
                                boolean insertAtEnd = false;
                                // Polygons are kept sorted by CNC order: a new one goes before the
                                // first existing polygon with a higher order, or is appended when
                                // its order is above the last one's. With orders 1 and 3 present,
                                // 2 is inserted between them and 5 at the end; the first polygon
                                // goes in at index 0.
                                for (int pos = 0; pos < polygons.size(); pos++ ) {
                                    Vector poly = (Vector) polygons.elementAt(pos);
                                    if ((poly != null) && (polygonOrder != null)) {
                                        Object currPolyPos = polygonOrder.get(poly);
                                        if (currPolyPos != null) {
                                            int currPolyPosInt = (Integer) currPolyPos;

                                            if (polyOrder < currPolyPosInt) {
                                                insertAtPos = pos - 0;
                                                pos = polygons.size() + 1;
                                            }
                                        }
                                    }
                                }

                                if (polygons.size() > 0) {
                                    Vector lastPoly = (Vector) polygons.elementAt(polygons.size() - 1);
                                    Object lastPolyPos = polygonOrder.get(lastPoly);
                                    if (lastPolyPos != null) {
                                        int lastPolyPosInt = (Integer) lastPolyPos;
                                        if (polyOrder > lastPolyPosInt) {
                                            insertAtEnd = true;
                                        }
                                    }
                                }


                                if (insertAtEnd) {
                                    polygons.addElement(polygon);
                                } else { // need to insert in order
                                    polygons.insertElementAt(polygon, insertAtPos);
                                }
                            }
                        }
                    }

                    // M4 precedes a move to y 0 when the height changed, M5 follows a move to a
                    // height above 0 when the height changed, and F is added only for points with
                    // a positive feed. prevHeight starts at 99, so a first point at 0 still gets
                    // M4, and Y is z times widthScale after the minimum is subtracted.
                    for (int p = 0; p < polygons.size(); p++) {
                        gcode += "; Polygon \n";
                        gcode += "; T1 ";
                        gcode += "";
                        Vector polygon = (Vector) polygons.elementAt(p);
                        boolean lowered = false;
                        double prevHeight = 99;
                        Vec3 firstPoint = null;

                        for (int pt = 0; pt < polygon.size(); pt++) {
                            Vec3 point = (Vec3) polygon.elementAt(pt);
                            point.x += -minX;
                            point.z += -minZ;
                            if ( point.y == 0) {

                                if (prevHeight != point.y) {
                                    gcode += "M4;\n";   // we have a new segment, enable laser
                                }

                            }

                            gcode += "G1 X" + scene.roundThree(point.x)+ " Y" + scene.roundThree(point.z * widthScale) + " Z" + scene.roundThree(point.y);
                            if (point.f > 0) {
                                gcode += " F" + point.f + "";
                            }
                            gcode += ";\n";
                            if ( point.y > 0) {
                                if (prevHeight != point.y) {

                                    gcode += "M5;\n"; // we have new segment, disable laser
                                }
                            }
                            if (!lowered) {
                                lowered = true;
                                firstPoint = point;
                            }

                            polygon.setElementAt(point, pt);
                            prevHeight = point.y;
                        }
                        // Each polygon ends with M5.
                        gcode += "M5;\n";
                    }

                    // The file is written only if at least one child became a polygon; any failure
                    // is printed and the loop moves on to the next object.
                    if (writeFile) {
                        try {
                            String gcodeFile = dir + System.getProperty("file.separator") + obj.getName() + ".gcode";
                            PrintWriter writer = new PrintWriter(gcodeFile, "UTF-8");
                            writer.println(gcode);
                            writer.close();
                        } catch (Exception e) {
                            System.out.println("Error: " + e.toString());
                        }

                    }
                } catch (Exception e) {
                    System.out.println("Error: " + e);
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Sets the continuous-mode box, which has no place on the panel. setSelected fires no action
     * event, so this does not trigger save.
     */
    public void setContinuous( boolean c ) {
        this.jContinousModeCheck.setSelected( c );
    }

    /**
     * Double.parseDouble ignores surrounding whitespace, so " 50 " gives 50.0; blank or
     * non-numeric text throws NumberFormatException to the caller.
     */
    public double getDouble(String value) {
        return Double.parseDouble(value);
    }

    /**
     * Reads ads.properties from the settings folder into prop and copies each known key into its
     * widget; absent keys leave the widget as it was. If the file cannot be opened or read, the
     * error is printed and propertiesLoaded stays false, so save writes nothing for the rest of
     * this dialog.
     */
    public void load() {
        try {
            String path = FileSystem.getSettingsPath();
            String propertyFileName = path + System.getProperty("file.separator") + "ads.properties";
            InputStream input = new FileInputStream(propertyFileName);
            prop.load(input);
            input.close();

            setBooleanProperty( prop, jContinousModeCheck, "ads.export_tube_notch_continous");
            setBooleanProperty( prop, jDebugMarkupCheck, "ads.export_tube_notch_debug");
            setStringProperty( prop, jUnrollDistanceField, "ads.export_tube_notch_unroll_distance");
            setStringProperty( prop, jFeedRateField, "ads.export_tube_notch_feed_rate");
            setStringProperty( prop, jRapidRateField, "ads.export_tube_notch_rapid_rate");
            setStringProperty( prop, jEnableCodeField, "ads.export_tube_notch_enable_code");
            setStringProperty( prop, jPierceDelayField, "ads.export_tube_notch_pierce_delay");
            setStringProperty( prop, jDisableCodeField, "ads.export_tube_notch_disable_code");

            setStringProperty( prop, jStockLengthField, "ads.export_tube_notch_stock_length");
            setStringProperty( prop, jCncCapacityLengthField, "ads.export_tube_notch_cnc_capacity_length");
            setStringProperty( prop, jfixtureLengthField, "ads.export_tube_notch_fixture_length");
            setComboBoxProperty( prop, widthRangeComboBox, "ads.export_tube_notch_width_range");
            setStringProperty( prop, jPauseBetweenCutsSeconds, "ads.export_tube_notch_pause_between_cuts_seconds");
            setBooleanProperty( prop, jCircumfranceCheck, "ads.export_tube_notch_width_is_circumference");

            propertiesLoaded = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stored value is an index. Text that is not an integer throws NumberFormatException,
     * which load's IOException handler does not catch, and an index outside the list makes
     * setSelectedIndex throw.
     */
    public void setComboBoxProperty(Properties prop, JComboBox field, String property) {
        String value = prop.getProperty(property);
        if ( (value != null) && (field != null)) {
            int index = Integer.parseInt(value);
            field.setSelectedIndex(index);
        }

    }

    public void setStringProperty( Properties prop, JTextField field, String property) {
        String value = prop.getProperty(property);
        if ( (value != null) && (field != null)) {
            field.setText(value);
        }
    }

    /**
     * Only the exact strings true and false change the box; anything else leaves it as it is.
     */
    public void setBooleanProperty(Properties prop, JCheckBox field, String property) {
        String value = prop.getProperty(property);
        if ( (value != null) && (field != null)) {
            if (value.equals("false")) {
                field.setSelected(false);
            }
            if (value.equals("true")) {
                field.setSelected(true);
            }
        }
    }
    /**
     * Reads from the in-memory copy, which reflects the file as of the last load or save.
     */
    public String getProperty( String property) {
        return prop.getProperty( property);
    }

    /**
     * Does nothing until load has succeeded. Otherwise it reloads the file into prop, keeping keys
     * stored by other code, then rewrites the file with every setting of this dialog; a failed
     * reload is printed and the write still goes ahead with whatever prop holds.
     */
    public void save() {
        if (propertiesLoaded == false) {
            // will over write with a blank file
            return;
        }
        try {
            String path = FileSystem.getSettingsPath();
            String propertyFileName = path +  System.getProperty("file.separator") + "ads.properties";

            InputStream input = new FileInputStream(propertyFileName);
            prop.load(input);
            input.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            String path = FileSystem.getSettingsPath();
            String propertyFileName = path +  System.getProperty("file.separator") + "ads.properties";
            // Opening the output stream truncates the file, so every key is set and stored
            // straight afterwards.
            OutputStream output = new FileOutputStream(propertyFileName);

            prop.setProperty("ads.export_tube_notch_continous", "" + jContinousModeCheck.isSelected());
            prop.setProperty("ads.export_tube_notch_debug", "" + jDebugMarkupCheck.isSelected());
            prop.setProperty("ads.export_tube_notch_unroll_distance", "" + jUnrollDistanceField.getText());
            prop.setProperty("ads.export_tube_notch_feed_rate", "" + jFeedRateField.getText());

            prop.setProperty("ads.export_tube_notch_rapid_rate", "" + jRapidRateField.getText());
            prop.setProperty("ads.export_tube_notch_enable_code", "" + jEnableCodeField.getText());
            prop.setProperty("ads.export_tube_notch_pierce_delay", "" + jPierceDelayField.getText());
            prop.setProperty("ads.export_tube_notch_disable_code", "" + jDisableCodeField.getText());

            prop.setProperty("ads.export_tube_notch_stock_length", "" + jStockLengthField.getText());
            prop.setProperty("ads.export_tube_notch_cnc_capacity_length", "" + jCncCapacityLengthField.getText());
            prop.setProperty("ads.export_tube_notch_fixture_length", "" + jfixtureLengthField.getText());
            // The width range is saved as its index, which setComboBoxProperty reads back as an
            // int.
            prop.setProperty("ads.export_tube_notch_width_range", "" + widthRangeComboBox.getSelectedIndex());
            prop.setProperty("ads.export_tube_notch_pause_between_cuts_seconds", "" + jPauseBetweenCutsSeconds.getText());
            prop.setProperty("ads.export_tube_notch_width_is_circumference", "" + jCircumfranceCheck.isSelected());

            prop.store(output, null);
            output.close();
        } catch (IOException io) {
            io.printStackTrace();

        }
    }

    /**
     * Adds a two-point curve from start to end through the window with an undo record, unlike the
     * debug curves, which go straight into the scene.
     */
    public void addCurve( Vec3 start, Vec3 end,  String name) {
        float[] s_ = new float[2];
        for (int i = 0; i < 2; i++) {
            s_[i] = 0f;
        }
        // Markup is a line marking
        Vec3[] vertex = new Vec3[2];
        vertex[0] = start;
        vertex[1] = end;

        Curve theCurve = new Curve(vertex, s_, 0, false);
        CoordinateSystem coords = new CoordinateSystem();
        ObjectInfo info = new ObjectInfo(theCurve, coords, name);
        UndoRecord undo = new UndoRecord(window, false);
        window.addObject(info, undo);
    }

}
