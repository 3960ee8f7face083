/*
 * Runs a modal SWT dialog that edits a Bronco device configuration and moves it between the
 * on-screen form, the device link, .bwt files and NFC cards. createContents builds the form from
 * one XML layout through ConfigBuilder, wires cross-field listeners in applySpecialSettings, adds
 * two rows of operation buttons, and then lets applySecuritySettings hide buttons by the system
 * config setting. The two save buttons stay disabled until a retrieve or a file load fills the
 * form. Saving to the device, saving to a file and NFC writing all merge the name/value pairs of
 * every ConfigBuilder in controls and drop the serial number, firmware and hardware version keys
 * first. Display-unit dropdowns rescale alarm and calibration limits through
 * performUnitConversion, and the ASP log imports run the uploader between two short device link
 * sessions and can decode the downloaded data log to CSV.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.BroncoDataRetrieverImpl;
import com.raldavo.fm.device.BroncoDockConfigConverter;
import com.raldavo.fm.device.ConfigFileManager;
import com.raldavo.fm.device.CvtProcRunner;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.device.SoftTools;
import com.raldavo.fm.device.communication.BroncoCommandConstants;
import com.raldavo.fm.device.communication.WVRCommandConstants;
import com.raldavo.fm.device.communication.encryption.BroncoEncrypter;
import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.listener.NoneO2LowHighAlarmSwapListenerForBronco;
import com.raldavo.fm.gui.listener.O2LowHighAlarmSwapListenerForBronco;
import com.raldavo.fm.gui.tableview.dialogs.BroncoTimeConfirmationDialog;
import com.raldavo.fm.gui.tableview.dialogs.ICAPCmdDialog;
import com.raldavo.fm.gui.tableview.dialogs.ICAPDeviceBootloaderDialog;
import com.raldavo.fm.gui.tableview.dialogs.SensorCompensationFactorDialog;
import com.raldavo.fm.gui.widgets.WidgetElements;
import com.raldavo.fm.gui.xmlconfig.ConfigBuilder;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.gui.xmlconfig.widgets.DeviceConfigLabelledNumTextBox;
import com.raldavo.fm.gui.xmlconfig.widgets.MCConfigComposite;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBox;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledDropDown;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitForBronco;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledTimeZone;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.NFCHelper;
import com.raldavo.fm.util.Util;
import com.raldavo.parser.BroncoConfigParser;
import com.raldavo.parser.value.ICAPCmdEntity;
import com.raldavo.parser.value.IValueParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends SWT Dialog directly; open() creates its own shell and blocks in an event loop until that
 * shell is disposed, so a caller resumes only after Exit or the window close box.
 */
public class BroncoDirectDeviceConfigDialog extends Dialog {

  Logger log = Logger.getLogger("BroncoDirectDeviceConfigDialog");
  protected Object result;
  protected Shell shell;
  /**
   * xmlFiles and tabNames are parallel arrays: createConfigurationPart builds one tab per index
   * and takes that tab's label key from tabNames at the same index, so both arrays must keep the
   * same length.
   */
  private String[] xmlFiles = { "com/raldavo/fm/gui/xmlconfig/BRDirectConfigGui.xml" };
  private String[] tabNames = { "user_options" };

  /**
   * Holds the default name/value pairs that initConfigGui returned for the tab built last;
   * createConfigurationPart replaces the whole map on each loop pass.
   */
  private Map<String, String> values;
  /**
   * Values last read from the device or from a file; each ConfigBuilder's setNVPValues receives
   * this map and the map it returns replaces it before the next builder gets it.
   */
  private Map<String, String> hiddenValues;
  /**
   * One ConfigBuilder per XML layout, in xmlFiles order; applySecuritySettings, setDSTOptionOnUI
   * and applyAlarmLimit read index 0 directly, so the list must be filled before any of them runs.
   */
  private ArrayList<ConfigBuilder> controls;

  public ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
  public ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

  private Button btnResetLogsB;
  private Button btnSensorCompnsnFactor;
  private Button btnResetAllB;
  private Button btnSaveB;
  private Button btnVerifyB;
  private Button btnSaveToFileB;
  private Button btnResetSNB;
  private Button btnResetSensorTypeB;
  private Button btnBlankingConfigB;
  private Button btnRNDOptionsB;
  private Button btnGetRANDDLogB;
  private Button btnResetMFGModeB;
  private Button btnNFCTestB;
  private Button btnNFCWriteCalCmd;
  private Button btnNFCWriteBumpCmd;

  private Button btnImportASPDeviceLog;
  private Button btnImportASPDataLog;
  private Button btnSendCommand;
  private Button btnNFCConfigB;

  private static final String DeviceLogFileName = "Device.log";

  /**
   * Reader picked by the last NFC button press; it lives in a field because the Runnable handed to
   * BusyIndicator reads it after the reader selection step has finished.
   */
  private String selectedReader;

  /**
   * Passed to NFCHelper.getAllTerminalWithCard to choose which readers count as holding a usable
   * card.
   */
  private int NFC_CARD_TYPE = 2;
  /**
   * Assigned at the end of applySpecialSettings; getConfigurationString and saveToDevice read its
   * DST flag, so neither may run before the form has been built.
   */
  private MCLabelledTimeZone timeZoneSetting;

  ArrayList<String> progressText;
  private static int[] connectableDevices;
  /**
   * Keys under which the ASP import handlers store, through Util.saveMemoryProperty, the device
   * number and log option they hand to SoftTools.
   */
  private static final String lastDeviceConnectProperty = "MDLogImportPage.lastDeviceConnect";
  private static final String lastLogTypeConnectProperty = "MDLogImportPage.lastLogTypeConnect";
  /**
   * Set to the T_FILE_START message plus a trailing space at the start of each ASP log import.
   */
  protected String progressTextStart;
  /**
   * Shared by decodeDatalogFile and calculateNoOfBytesinChunk: the "Name" list gives the CSV
   * column headers and the "DataType" list gives, in the same order, how each column is decoded
   * and how many bytes it takes.
   */
  Map<String, List<String>> genericKeyValueCollection = new HashMap<String, List<String>>();
  /**
   * Per-gas factor that performUnitConversion multiplies or divides by, together with 24.45, when
   * converting between ppm and mg/m3. Every gas name used in this dialog's gas lists has an entry
   * here; a missing key would unbox null and throw.
   */
  public static Map<String, Double> unitsMap = new HashMap<String, Double>();
  
  static {
    // Example with this factor: 10 ppm of H2S converted to mg/m3 at precision 2 gives 10 × 34.08 /
    // 24.45 = 13.939, shown as 13.94.
    unitsMap.put("H2S", 34.08);
    unitsMap.put("CO", 28.01);
    unitsMap.put("O2", 1.0);
    unitsMap.put("LEL", 1.0);
    unitsMap.put("IRLEL", 1.0);
    unitsMap.put("H2", 1.0);
    unitsMap.put("SO2", 64.06);
    unitsMap.put("CO2", 44.01);
    unitsMap.put("NH3", 17.02);
    unitsMap.put("VOC", 1.0);
    unitsMap.put("CL2", 70.91);
    unitsMap.put("NO2", 46.0);
    unitsMap.put("HCN", 27.0);
    unitsMap.put("NO", 30.0);
    unitsMap.put("COH", 28.01);  
    
  };

  /**
   * The style is passed straight to the SWT Dialog; the shell built later in createContents uses
   * its own fixed style bits instead.
   */
  public BroncoDirectDeviceConfigDialog(Shell parent, int style) {
    super(parent, style);
  }

  /**
   * Builds the contents, then centres the shell over the parent: with a parent at x = 100 and 1200
   * wide and a dialog 1000 wide, locationX = (1200 − 1000) / 2 + 100 = 200, and the same rule
   * gives locationY. It then pumps events until the shell is disposed and always returns null.
   */
  public Object open() {
    createContents();
    shell.layout();
    Rectangle parentSize = getParent().getBounds();
    Rectangle mySize = shell.getBounds();

    int locationX, locationY;
    locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
    locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

    shell.setLocation(new Point(locationX, locationY));
    shell.open();
    Display display = getParent().getDisplay();
    // Standard SWT modal loop: readAndDispatch handles one queued event and sleep waits when none
    // is pending; the loop ends when Exit or the close box disposes the shell.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return null;
  }

  /**
   * Contents of the dialog
   */
  protected void createContents() {

    // Application-modal, resizable and maximizable, with a fixed starting size of 1000 × 720 that
    // open() then uses for centring.
    shell = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX);
    GridLayout gridLayout = new GridLayout();
    gridLayout.verticalSpacing = 0;
    gridLayout.numColumns = 1;
    shell.setLayout(gridLayout);
    shell.setSize(1000, 720);
    shell.layout();
    // Title is the device name text for Devices.BR followed by the localized "Configuration"
    // message.
    shell.setText(Devices.getText(Devices.BR) + " " + dialogMsgResource.getMessage("Configuration"));

    // Only the configuration form sits in the scrolled area; the operations group is a separate
    // child of the shell, so the buttons stay in view while the form scrolls.
    ScrolledComposite scrolledComp = new ScrolledComposite(shell, SWT.V_SCROLL);
    ScrollBar verticalBar = scrolledComp.getVerticalBar();
    verticalBar.setIncrement(10);
    scrolledComp.setLayoutData(new GridData(GridData.CENTER, GridData.BEGINNING, true, true));

    Composite topComp = new Composite(scrolledComp, SWT.NONE);
    topComp.setLayout(new GridLayout());
    // Must run before the button groups and applySecuritySettings, because it fills controls and
    // timeZoneSetting, which the later code reads.
    createConfigurationPart(topComp);

    Composite bottomComp = new Composite(shell, SWT.NONE);
    bottomComp.setLayout(new GridLayout());
    bottomComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    WidgetElements.drawSpacer(bottomComp);

    // The operations group gets a width hint of 450 and holds two button rows of up to ten columns
    // each.
    Group groupBotton = new Group(bottomComp, SWT.NONE);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
    gridData.widthHint = 450;
    groupBotton.setLayoutData(gridData);
    groupBotton.setText(guiMsgResource.getMessage("Operations"));
    groupBotton.setLayout(new GridLayout());

    Composite bottomComp1 = new Composite(groupBotton, SWT.NONE);
    GridLayout bottomGL = new GridLayout();
    bottomGL.numColumns = 10;
    bottomComp1.setLayout(bottomGL);

    // Create first group of buttons.
    createFirstButtonGroup(bottomComp1);

    Composite bottomComp2 = new Composite(groupBotton, SWT.NONE);
    GridLayout bottomGL1 = new GridLayout();
    bottomGL1.numColumns = 10;
    bottomComp2.setLayout(bottomGL1);

    // Create second group of buttons.
    createSecondButtonGroup(bottomComp2);

    // Right-aligned status label pushed 300 pixels in; nothing in this class writes text to it
    // after creation.
    Label statusL = new Label(bottomComp, SWT.NONE);
    GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
    gd.horizontalIndent = 300;
    statusL.setLayoutData(gd);

    // Needs every button field already created by both button groups and controls already filled;
    // called earlier, its setVisible and setEnabled calls would hit null fields.
    applySecuritySettings();

    // The form is packed to its natural size before it becomes the scrolled content, and
    // ScrolledComposite shows the vertical bar when that size is taller than the visible area.
    topComp.pack();
    scrolledComp.setContent(topComp);
    bottomComp.layout();

    bottomComp1.layout();
    bottomComp2.layout();
	
  }

  /**
   * Builds the second button row: sensor compensation, ICAP command, three NFC command writers and
   * the two ASP log imports. The NFC test button and both ASP import buttons start hidden, and
   * only applySecuritySettings can show them.
   */
  private void createSecondButtonGroup(Composite bottomComp2) {

    btnSensorCompnsnFactor = new Button(bottomComp2, SWT.NONE);
    btnSensorCompnsnFactor.setVisible(true);
    GridData data10 = new GridData();
    data10.grabExcessHorizontalSpace = true;
    data10.horizontalAlignment = GridData.FILL;
    btnSensorCompnsnFactor.setLayoutData(data10);
    btnSensorCompnsnFactor.setText(dialogMsgResource.getMessage("sensor_compensation_factor"));
    btnSensorCompnsnFactor.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Opens the compensation factor dialog as its own modal window over this shell; this
        // dialog waits until it closes.
        new SensorCompensationFactorDialog(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
      }
    });

    btnSendCommand = new Button(bottomComp2, SWT.NONE);
    btnSendCommand.setText("Send ICAP Cmd");
    btnSendCommand.setVisible(true);
    btnSendCommand.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Opens a separate modal dialog for sending a single ICAP command.
        new ICAPCmdDialog(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
      }
    });

    btnNFCTestB = new Button(bottomComp2, SWT.NONE);
    btnNFCTestB.setText(dialogMsgResource.getMessage("WriteTestNFCCard"));
    btnNFCTestB.setVisible(false);
    btnNFCTestB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Each NFC command button passes one fixed ICAP command code to writeNFCCommand, which
        // writes that code to the card as given.
        writeNFCCommand(e, "4709");
      }
    });

    btnNFCWriteCalCmd = new Button(bottomComp2, SWT.NONE);
    btnNFCWriteCalCmd.setText("Write NFC-Calibration Command");
    btnNFCWriteCalCmd.setVisible(true);
    btnNFCWriteCalCmd.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        System.out.println("Hello Calibration");
        writeNFCCommand(e, "413D");
      }
    });

    btnNFCWriteBumpCmd = new Button(bottomComp2, SWT.NONE);
    btnNFCWriteBumpCmd.setText("Write NFC-Bump Command");
    btnNFCWriteBumpCmd.setVisible(true);
    btnNFCWriteBumpCmd.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        System.out.println("Hello Bump");
        writeNFCCommand(e, "413C");
      }
    });

    // ASP data log import: resets the ASP data entry logs in one link session, runs the uploader
    // with option 2, then resets the exit logs in a second session. Only an uploader result of "S"
    // counts as success, in which case the downloaded log is decoded to CSV before the success
    // message is shown.
    btnImportASPDataLog = new Button(bottomComp2, SWT.NONE);
    btnImportASPDataLog.setText("Import ASP Data Log");
    btnImportASPDataLog.setVisible(false);
    btnImportASPDataLog.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        System.out.println("Import ASP Data Log");

        progressText = new ArrayList<String>();

        SoftTools st = null; 
        int selectedDevice = 4;
        int selectedOption = 2;
        // Both memory properties are written before the upload starts, so they keep these values
        // even when the upload later fails.
        Util.saveMemoryProperty(lastDeviceConnectProperty, selectedDevice + "");
        Util.saveMemoryProperty(lastLogTypeConnectProperty, selectedOption + "");
        progressTextStart = dialogMsgResource.getMessage("T_FILE_START") + " ";
                
		// SoftTools receives the shell, the log option and the device; its runUploader result is
		// compared with "S" further down.
		st = new SoftTools(shell, selectedOption, Devices.BR, true);

		String result = null;
		try {
		  ICAPIRDataRetriever retriever = null;
		  // The first session wraps only the entry-log reset; the finally closes it even when the
		  // reset throws, and an FMApplicationException from the reset then reaches the outer
		  // catch and the error handler.
		  try {
			retriever = new BroncoDataRetrieverImpl();
			retriever.openLink();
			retriever.resetASPDataEntryLogs();
		  } finally {
			try {
			  retriever.closeLink();
			} catch (Exception e1) {
			  log.error("Error: ", e1);
			}
		  }

		  try {
			// If the uploader or the exit reset throws, the catch logs the error and runs the exit
			// reset again on the same retriever, so the exit reset is attempted on both paths; the
			// finally then closes the link.
			result = st.runUploader(null, false);

			retriever.openLink();
			retriever.resetASPDataExitLogs();
		  } catch (Exception e1) {
			log.error("Error: ", e1);
			retriever.openLink();
			retriever.resetASPDataExitLogs();
			retriever.closeLink();
		  } finally {
			try {
			  retriever.closeLink();
			} catch (Exception e1) {
			  log.error("Error: ", e1);
			}
		  }
		  log.info("File Downloaded 1");

		  // A null result or anything other than "S" shows the no-file warning and skips decoding
		  // entirely.
		  if (null == result || !result.equals("S")) {

			MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
			log.info("File Downloaded 2");
			mb.setMessage(dialogMsgResource.getMessage("No_uploaded_file"));
			mb.open();
			return;
		  } else {
			log.info("File Downloaded 3");
			    // decodeDatalogFile reads the file the uploader left in CvtProcRunner's output
			    // directory and asks the user where to save the CSV.
			    decodeDatalogFile();
		    MessageBox mb = new MessageBox(shell, SWT.OK);

			mb.setMessage(dialogMsgResource.getMessage("LogDownloadSuccessForDevice", new String[] { Devices.getText(Devices.BR) }));
			mb.open();
		  }
		} catch (FMApplicationException e1) {
		  // FMApplicationException from either link session or the uploader ends up here and is
		  // shown through ApplicationExceptionHandler.
		  ApplicationExceptionHandler.handle(shell, e1);
		}

      }
    });

    // Device log import follows the same two-session sequence as the data log import but passes
    // option 3, and on success only shows the message without decoding any file.
    btnImportASPDeviceLog = new Button(bottomComp2, SWT.NONE);
    btnImportASPDeviceLog.setText("Import ASP Device Log");
    btnImportASPDeviceLog.setVisible(false);
    btnImportASPDeviceLog.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        progressText = new ArrayList<String>();

        SoftTools st = null;
        int selectedDevice = 4;
        int selectedOption = 3;
        Util.saveMemoryProperty(lastDeviceConnectProperty, selectedDevice + "");
        Util.saveMemoryProperty(lastLogTypeConnectProperty, selectedOption + "");
        progressTextStart = dialogMsgResource.getMessage("T_FILE_START") + " ";
                
		st = new SoftTools(shell, selectedOption, Devices.BR, true);

		String result = null;
		try {
		  ICAPIRDataRetriever retriever = null;
		  try {
			retriever = new BroncoDataRetrieverImpl();
			retriever.openLink();
			retriever.resetASPDataEntryLogs();
		  } finally {
			try {
			  retriever.closeLink();
			} catch (Exception e1) {
			  log.error("Error: ", e1);
			}
		  }

		  try {
			result = st.runUploader(null, false);

			retriever.openLink();
			retriever.resetASPDataExitLogs();
		  } catch (Exception e1) {
			log.error("Error: ", e1);
			retriever.openLink();
			retriever.resetASPDataExitLogs();
			retriever.closeLink();
		  } finally {
			try {
			  retriever.closeLink();
			} catch (Exception e1) {
			  log.error("Error: ", e1);
			}
		  }

		  log.info("ASP Device File Downloaded");
		  if (null == result || !result.equals("S")) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
			log.info("ASP Device File Downloaded");
			mb.setMessage(dialogMsgResource.getMessage("No_uploaded_file"));
			mb.open();
			return;
		  } else {
			log.info("File Downloaded 3");
			MessageBox mb = new MessageBox(shell, SWT.OK);

			mb.setMessage(dialogMsgResource.getMessage("LogDownloadSuccessForDevice", new String[] { Devices.getText(Devices.BR) }));
			mb.open();
		  }
		} catch (FMApplicationException e1) {
		  ApplicationExceptionHandler.handle(shell, e1);
		}

      }
    });
  }
  
      /**
       * Converts the binary ASP data log aspDatalogs.bwt from CvtProcRunner's output directory
       * into a CSV file chosen by the user. The log is read as back-to-back records of 17 fields,
       * 56 bytes each, decoded in column order with AppUtil and written one CSV row per record
       * after a header row.
       */
      void decodeDatalogFile() {

        log.info("File Downloaded 4");
                byte[] bytefile = null;
                PrintWriter pw = null;
                String filePath = CvtProcRunner.getOutDir();
                // Paths are joined with a slash.
                File csvFile = new File(filePath + "/" + "aspDatalogFile.csv");
                int temperature;
                int index = 0;
                Path asp_Data_Log_Path = Paths.get(filePath + "/" + "aspDatalogs.bwt");
                // A read failure is printed and logged and leaves bytefile null.
                try {
                  bytefile = Files.readAllBytes(asp_Data_Log_Path);
                } catch (IOException e1) {

                  e1.printStackTrace();
                  log.error(e1);
                }

                // Any earlier aspDatalogFile.csv in the output directory is deleted; the CSV
                // itself goes to the path picked in the save dialog, not to that file.
                if (csvFile.exists()) {
                  csvFile.delete();
                }
                try {
                  FileDialog fd = new FileDialog(shell, SWT.SAVE);
                  fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.save_aspData_log_title"));
                  fd.setFilterExtensions(new String[] { "*.csv", "*" });
                  String fileName = fd.open();
                  // Cancelling the save dialog leaves pw null, and the check below then skips all
                  // writing.
                  if (fileName != null) {
                    pw = new PrintWriter(fileName);
                  }

                  // An empty log writes nothing at all, not even the header row.
                  if (bytefile.length != 0 && pw != null) {
                    StringBuilder header = new StringBuilder();
                    List<String> arraylist1 = new ArrayList<String>();
                    List<String> arraylist2 = new ArrayList<String>();

                    log.info("File Downloaded 11");

                    // Column names and the DataType list below are parallel: entry k of one
                    // describes entry k of the other, so both lists must change together. There
                    // are 17 columns: time, five slots each with a gas reading and an ADC sample,
                    // battery, pressure, temperature, pump speed and two count columns.
                    arraylist1.add("Time");
					arraylist1.add("Gas Reading Slot1(ppm/%vol)");
					arraylist1.add("ADC Sample Slot1");
                    arraylist1.add("Gas Reading Slot2(ppm/%vol)");
					arraylist1.add("ADC Sample Slot2");
                    arraylist1.add("Gas Reading Slot3(ppm/%vol)");
					arraylist1.add("ADC Sample Slot3");
                    arraylist1.add("Gas Reading Slot4(ppm/%vol)");
					arraylist1.add("ADC Sample Slot4");
                    arraylist1.add("Gas Reading Slot5(ppm/%vol)");
					arraylist1.add("ADC Sample Slot5");
                    arraylist1.add("Battery(V)");
                    arraylist1.add("Pressure");
                    arraylist1.add("Temperature");
                    arraylist1.add("PumpSpeed");
                    arraylist1.add("AS1Counts");
                    arraylist1.add("AS2Counts");

                    // Byte widths per record: DateTime 4, five Int32 and five UInt32 at 4 each
                    // (40), UInt16by1000 2, three Int16 (6) and two UInt16 (4), so 4 + 40 + 2 + 6
                    // + 4 = 56 bytes.
                    arraylist2.add("DateTime");
                    arraylist2.add("Int32");
					arraylist2.add("UInt32");
                    arraylist2.add("Int32");
					arraylist2.add("UInt32");
                    arraylist2.add("Int32");
					arraylist2.add("UInt32");
                    arraylist2.add("Int32");
					arraylist2.add("UInt32");
                    arraylist2.add("Int32");
					arraylist2.add("UInt32");
                    arraylist2.add("UInt16by1000");
                    arraylist2.add("Int16");
                    arraylist2.add("Int16");
                    arraylist2.add("Int16");
                    arraylist2.add("UInt16");
                    arraylist2.add("UInt16");

                    // put replaces the lists left by an earlier call, so repeated imports do not
                    // pile up extra columns.
                    genericKeyValueCollection.put("Name", arraylist1);
                    genericKeyValueCollection.put("DataType", arraylist2);

                    log.info("File Downloaded 13");
                    // Only the "Name" list feeds the header: names are joined with commas and no
                    // trailing comma, giving "Time,Gas Reading Slot1(ppm/%vol),ADC Sample
                    // Slot1,...".
                    for (String attrKey : genericKeyValueCollection.keySet()) {
                      if (attrKey.equalsIgnoreCase("Name")) {
                        for (int k = 0; k < genericKeyValueCollection.get(attrKey).size(); k++) {
                          if (header == null || header.length() == 0) {
                            header.append(genericKeyValueCollection.get(attrKey).get(k));
                          } else {
                            header.append(",");
                            header.append(genericKeyValueCollection.get(attrKey).get(k));
                          }
                        }
                      }
                    }

                    header.append('\n');
                    pw.write(header.toString());
                    // Only whole records are decoded: with chunkSize 56, a 120-byte log yields
                    // rows at offsets 0 and 56, and the last 8 bytes are left out because after
                    // two records index is 112, which is more than 120 − 56 = 64.
                    int chunkSize = calculateNoOfBytesinChunk(genericKeyValueCollection);
                    while (index <= bytefile.length - chunkSize) {
                      List<String> values = new ArrayList<String>();
                      // Loops over the map keys but only the "DataType" key decodes bytes, so the
                      // order in which the HashMap returns its keys does not change the row.
                      for (String XmlKey : genericKeyValueCollection.keySet()) {

                        if (XmlKey.equalsIgnoreCase("DataType")) {
                          try {

                            for (int m = 0; m < genericKeyValueCollection.get(XmlKey).size(); m++) {
                              String dataType = genericKeyValueCollection.get(XmlKey).get(m);
                              String value = "";
                              // Each case moves index forward by the same width
                              // calculateNoOfBytesinChunk counts for that type, so every record
                              // starts on the next 56-byte boundary.
                              switch (dataType) {
                              case "Int8":
                                value = String.valueOf(bytefile[index]);
                                index++;
                                break;

                              case "Int32":
                                value = String.valueOf(AppUtil.ToInt32(bytefile, index));
                                index += 4;
                                break;

                              case "Int16":
                                value = String.valueOf(AppUtil.ToInt16(bytefile, index));
                                index += 2;
                                break;

                              // Reads a signed 16-bit value and divides it by 1000, so 3712 is
                              // written as 3.712.
                              case "UInt16by1000":
                                int battery = AppUtil.ToInt16(bytefile, index);
                                value = String.valueOf((float) battery / 1000.0);
                                index += 2;
                                break;

                              // Moves negative 16-bit readings into 0..65535, so −1 becomes 65535
                              // and 1200 stays 1200.
                              case "UInt16":
                                int adcVal = AppUtil.ToInt16(bytefile, index);
                                if (adcVal < 0)
                                  adcVal += 65536;
                                value = String.valueOf(adcVal);
                                index += 2;
                                break;

                              // Same unsigned widening for 32 bits: −2 becomes 4294967294.
                              case "UInt32":
                                long adcVal32 = AppUtil.ToInt32(bytefile, index);
                                if (adcVal32 < 0)
                                  adcVal32 += Long.parseLong("4294967296");
                                value = String.valueOf(adcVal32);
                                index += 4;
                                break;

                              // Seconds counted from 1970-01-01 00:00:00 in the JVM's default time
                              // zone, since Calendar.getInstance uses it; a value of 86400 is
                              // written as 02/01/1970 00:00:00.
                              case "DateTime":
                                int time = (int) AppUtil.ToUInt32(bytefile, index);
                                index += 4;
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(1970, 0, 1, 0, 0, 0);
                                calendar.add(Calendar.SECOND, time);
                                SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                value = sf.format(calendar.getTime());
                                break;

                              // Uses only the low byte of the 16-bit read and advances a single
                              // byte, matching the width of 1 counted for this type.
                              case "Temp":
                                int b = AppUtil.ToInt16(bytefile, index);
                                b = (short) (b & 0xFF);
                                temperature = b;
                                if (temperature > 127) {
                                  temperature = (short) ((255 - temperature) * -1);
                                }
                                value = String.valueOf(temperature);
                                index++;
                                break;

                              // A type name with no case adds an empty cell and consumes no bytes.
                              default:
                                break;

                              }
                              values.add(value);

                            }
                          } 
                          catch (Exception e) {
                            // A decoding error is logged and one empty cell replaces the remaining
                            // columns of this record.
                            log.error(e);
                            values.add("");
                          }
                        }
                      }
                      // Each value is followed by a comma, and a newline follows the comma after
                      // the last value.
                      if (values.size() > 0) {
                        StringBuilder formatValues = new StringBuilder();
                        for (int i = 0; i < values.size(); i++) {
                          formatValues.append(values.get(i));
                          formatValues.append(',');
                          if ((values.size() - 1) == i) {
                            formatValues.append("\n");
                          }
                        }
                        pw.write(formatValues.toString());
                      }
                    }
                  }
                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                  log.error(e);
                } finally {
                  if (pw != null) {
                    pw.close();
                  }
                }
              }

          /**
           * Adds up the byte width of every entry in the "DataType" list; other keys are ignored
           * and unknown type names add nothing. For the lists decodeDatalogFile builds it returns
           * 56.
           */
          private int calculateNoOfBytesinChunk(Map<String, List<String>> genericKeyValueCollection) {

            int chunkSize = 0;

            for (String attrKey : genericKeyValueCollection.keySet()) {
              if (attrKey.equalsIgnoreCase("DataType")) {
                for (int l = 0; l < genericKeyValueCollection.get(attrKey).size(); l++) {
                  String dataType = genericKeyValueCollection.get(attrKey).get(l);
                  switch (dataType) {
                  case "Int8":
                    chunkSize += 1;
                    break;

                  case "Int32":
                    chunkSize += 4;
                    break;

                  case "Int16":
                    chunkSize += 2;
                    break;
                    
                  case "UInt16by1000":
                    chunkSize += 2;
                    break;

                  case "UInt16":
                    chunkSize += 2;
                    break;

                  case "UInt32":
                    chunkSize += 4;
                    break;

                  case "DateTime":
                    chunkSize += 4;
                    break;

                  case "Temp":
                    chunkSize += 1;
                    break;

                  default:

                    break;
                  }

                }

              }
            }

            return chunkSize;
          }
      /**
       * Walks the DOM depth first and copies attributes into the map it was given, which it also
       * returns. Only nodes without children contribute, so attributes on a node that has children
       * are not read, and a later leaf carrying the same attribute name overwrites the earlier
       * value.
       */
      private Map<String, String> getAttributesFromNode(Node node, Map<String, String> genericKeyValueCollection) {

        if (node != null && node.hasChildNodes()) {

          for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            getAttributesFromNode(node.getChildNodes().item(i), genericKeyValueCollection);
          }
        }

        else if (node.getAttributes() != null && node.getAttributes().getLength() > 0) {
          // Each attribute name becomes a key and its text the value.
          for (int j = 0; j < node.getAttributes().getLength(); j++) {
            genericKeyValueCollection.put(node.getAttributes().item(j).getNodeName(), node.getAttributes().item(j).getNodeValue());
          }
        }
        return genericKeyValueCollection;

      }

      /**
       * Returns the same NodeList object it received. With flag true it treats item 0 as the
       * parent, removes non-element children it meets from that node in the DOM and collects the
       * element children; with flag false it only collects the elements in the list. The collected
       * lists stay local.
       */
      private NodeList filteredChildNodes(NodeList nList, boolean flag) {
        Node nNode;
        Element eElement;
        Document doc = null;
        NodeList nList1 = nList;

        if (flag) {
          ArrayList<Element> els = new ArrayList<Element>();
          int count = 0;
          for (int temp = 0; temp < nList.item(0).getChildNodes().getLength(); temp++) {
            nNode = nList.item(0).getChildNodes().item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
              eElement = (Element) nNode;
              els.add(eElement);
            }
            else {
              // The removal changes the live DOM, so the children seen through nList1 are those of
              // the same node after it.
              nList1.item(0).removeChild(nNode);
            }
          }

          for (int temp = 0; temp < nList1.item(0).getChildNodes().getLength(); temp++) {
            nNode = nList1.item(0).getChildNodes().item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
            }
          }
        }
        else {
          ArrayList<Element> els = new ArrayList<Element>();
          int count = 0;
          for (int temp = 0; temp < nList.getLength(); temp++) {
            nNode = nList.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
              eElement = (Element) nNode;
              els.add(eElement);
            }
          }

          for (int temp = 0; temp < nList1.item(0).getChildNodes().getLength(); temp++) {

            nNode = nList1.item(0).getChildNodes().item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
            }
          }
        }
        return nList1;
      }

      /**
       * Reads Configuration.xml from src/data/device/config under the working directory. Returns
       * null when the file is missing or cannot be parsed.
       */
      private NodeList ReadDataFromXmlFile() {
        // Reads the configuration document and returns its element list after filteredChildNodes
        // has stripped non-element children from the root.
        NodeList nList = null;
        Document doc = null;
        DocumentBuilder dBuilder;
        Node mainNode = null;
        NodeList finallnodeList = null;
        try {
          // The path resolves against the process working directory, so the file is found only
          // when the program starts from the folder that holds src/data/device/config.
          String filePath = new File("").getAbsolutePath();
          File file = new File(filePath + "/src/data/device/config/Configuration.xml");
          DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
          // Do not resolve external entities
          dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          // Together with disabling entity expansion below, the parser does not pull in external
          // general or parameter entities.
          dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          dbFactory.setExpandEntityReferences(false);
          dBuilder = dbFactory.newDocumentBuilder();
          if (file.exists()) {
            doc = dBuilder.parse(file);
            doc.getDocumentElement().normalize();
            System.out.println("Root element :" + doc.getDocumentElement().getNodeName());
            // getElementsByTagName("*") lists every element in document order, so item 0 is the
            // root element that filteredChildNodes then works on.
            nList = doc.getElementsByTagName("*");

            System.out.println("----------------------------");

            // finallnodeList stays null when the file is missing, and a parse error is logged and
            // also returns null.
            finallnodeList = filteredChildNodes(nList, true);
          }
        }
        catch (Exception e) {
          log.error(e);
        }

        return finallnodeList;
      }
  
  /**
   * Writes the given ICAP command into the NFC card
   * 
   * @param e
   * @param ICAPCmd
   */
  private void writeNFCCommand(SelectionEvent e, String ICAPCmd) {
    // Lists readers that currently hold a card of type NFC_CARD_TYPE; when there are none the user
    // gets a message and nothing is written.
    List<String> allNFCReaders = NFCHelper.getAllTerminalWithCard(NFC_CARD_TYPE);
    if (allNFCReaders.size() == 0) {
      MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
      mb.setMessage(dialogMsgResource.getMessage("NoAnyNFCCardFound"));
      mb.open();
      return;
    }

    // A single reader is used as is; with several, the user picks one, and a cancelled choice
    // (null) stops here.
    selectedReader = allNFCReaders.get(0);
    if (allNFCReaders.size() > 1) {
      NFCReaderSelectionDialog mb = new NFCReaderSelectionDialog(shell);
      selectedReader = mb.getNFCSelection();
      if (selectedReader == null) {
        return;
      }
    }

    System.out.println(selectedReader);

    // BusyIndicator runs the Runnable on the UI thread with a busy cursor, so the message boxes
    // inside can be opened directly.
    BusyIndicator.showWhile(e.display, new Runnable() {
      @Override
      public void run() {
        NFCHelper nfc = new NFCHelper(selectedReader);
        try {
          if (nfc.open()) {
            // Builds the card payload around the one ICAP command; writeBytesToCard returning
            // anything other than 1 is reported as a failed write.
            List<Byte> byToWrite = NFCHelper.getBroncoNFCConfiguration(0, 1, 2, ICAPCmd);
            int ret = nfc.writeBytesToCard(byToWrite);
            if (ret != 1) {
              MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
              mb.setMessage(dialogMsgResource.getMessage("WriteToNFCCardFailed") + ": " + ICAPCmd);
              mb.open();
              return;
            }
          }
          else {
            MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
            mb.setMessage(dialogMsgResource.getMessage("WriteToNFCCardFailed") + ": " + ICAPCmd);
            mb.open();
            return;
          }
          MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
          mb.setMessage(dialogMsgResource.getMessage("WriteToNFCCardSuccessfully") + ": " + ICAPCmd);
          mb.open();
        }
        catch (Exception e) {
          // Exceptions are only logged, with no message to the user; the finally closes the reader
          // on every path, including the early returns above.
          log.error(e);
        }
        finally {
          if (nfc != null) {
            nfc.close();
          }
        }
      }
    });
  }

  // Create the first group of buttons.
  private void createFirstButtonGroup(Composite bottomComp1) {
    // Save to device runs saveToDevice under a busy cursor; PIN errors appear as its own message
    // box and FMApplicationException goes to ApplicationExceptionHandler.
    btnSaveB = new Button(bottomComp1, SWT.NONE);
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    btnSaveB.setLayoutData(data);
    btnSaveB.setText(dialogMsgResource.getMessage("save_to_device"));
    btnSaveB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
          @Override
          public void run() {
            try {
              saveToDevice();
            }
            catch (FMApplicationException e) {
              ApplicationExceptionHandler.handle(shell, e);
              return;
            }
          }
        });
      }
    });

    // Retrieve reads the device configuration into hiddenValues, passes it through every
    // ConfigBuilder, then reapplies, from the loaded values, the enable rules that the listeners
    // from applySpecialSettings keep for the LEL, IRLEL and TWA fields.
    Button retrieveB = new Button(bottomComp1, SWT.None);
    GridData data1 = new GridData();
    data1.grabExcessHorizontalSpace = true;
    data1.horizontalAlignment = GridData.FILL;
    retrieveB.setLayoutData(data1);
    retrieveB.setText(dialogMsgResource.getMessage("retrieve_from_device"));
    retrieveB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
          @Override
          public void run() {
            try {
              hiddenValues = retrieveData();
              for (ConfigBuilder config : controls) {
                try {
                  hiddenValues = config.setNVPValues(hiddenValues);

                  // Internal_DST comes from the device data rather than a form field; "1" turns
                  // DST on in the time zone widget and any other value turns it off.
                  if (hiddenValues.containsKey("Internal_DST")) {
                    setDSTOptionOnUI(hiddenValues.get("Internal_DST"));

                  }

                  // Each volume conversion dropdown is enabled only when its display units value
                  // is not "1", and the LEL custom factor text only when the LEL factor is "5".
                  HashMap<String, MCConfigComposite> controlMap = config.getMcconfigControlMap();
                  MCLabelledDropDown LELvolCvt = (MCLabelledDropDown) controlMap.get("br_LEL_volCvt");
                  MCLabelledDropDown LELDisplayUnits = (MCLabelledDropDown) controlMap.get("br_LEL_DisplayUnits");
                  if (LELDisplayUnits.getNVPValue().equals("1")) {
                    LELvolCvt.setEnabled(false);
                  }
                  else {
                    LELvolCvt.setEnabled(true);
                  }

                  MCLabelledSpinnerWUnitForBronco LELCCFControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_LEL_CUSTOM_CF");
                  MCLabelledDropDown LELCFControl = (MCLabelledDropDown) controlMap.get("br_LEL_CF");
                  if (LELCFControl.getNVPValue().equals("5")) {
                    LELCCFControl.setTextEnabled(true);
                  }
                  else {
                    LELCCFControl.setTextEnabled(false);
                  }

                  MCLabelledDropDown irLELvolCvt = (MCLabelledDropDown) controlMap.get("br_IRLEL_volCvt");
                  MCLabelledDropDown irLELDisplayUnits = (MCLabelledDropDown) controlMap.get("br_IRLEL_DisplayUnits");
                  if (irLELDisplayUnits.getNVPValue().equals("1")) {
                    irLELvolCvt.setEnabled(false);
                  }
                  else {
                    irLELvolCvt.setEnabled(true);
                  }

                  // Marks each display unit now shown, lowercased, as the original one, so the
                  // next unit change converts limits from the retrieved unit rather than from the
                  // unit shown before the retrieve.
                  String[] gases = { "CO", "H2S", "O2", "LEL", "SO2", "CO2", "NH3", "VOC", "IRLEL", "CL2", "HCN", "H2", "NO2", "NO", "COH" };
                  for (String gasName : gases) {
                    MCLabelledDropDown displayUnitDropDown = (MCLabelledDropDown) controlMap.get("br_" + gasName + "_DisplayUnits");
                    if (null != displayUnitDropDown) {
                      displayUnitDropDown.setOriginalValue(displayUnitDropDown.getGuiIdValue().toLowerCase());
                    }
                  }

                  // O2 and LEL are not in this list; for the rest, TWA type "1" locks the period
                  // text and any other type unlocks it. A gas without a TWA type control is
                  // skipped.
                  String[] twaMethodGases = { "CO", "H2S", "SO2", "CO2", "NH3", "VOC", "IRLEL", "CL2", "HCN", "H2", "NO2", "NO", "COH" };
                  for (String gasName : twaMethodGases) {
                    MCLabelledDropDown twaMethodDropDown = (MCLabelledDropDown) controlMap.get("br_" + gasName + "_twaType");
                    MCLabelledSpinnerWUnitForBronco twaPeriodControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName
                        + "_twa_period");
                    if (null != twaMethodDropDown) {
                      if (twaMethodDropDown.getNVPValue().equals("1")) {
                        twaPeriodControl.setTextEnabled(false);
                      }
                      else {
                        twaPeriodControl.setTextEnabled(true);
                      }
                    }
                  }
                }
                catch (Exception e) {
                  // A failure in one builder is logged and the loop moves on, so a partial
                  // retrieve still turns on saving and reports success.
                  log.error(e);
                }
              }
              // Saving becomes possible only after the form holds values from the device or a
              // file.
              turnOnSaveButton();

              MessageBox mb = new MessageBox(shell, SWT.OK);
              mb.setMessage(dialogMsgResource.getMessage("ReadFromDeviceSuccess"));
              mb.open();

            }
            catch (FMApplicationException e) {
              ApplicationExceptionHandler.handle(shell, e);
              return;
            }
          }
        });

      }
    });

    btnSaveToFileB = new Button(bottomComp1, SWT.NONE);
    GridData data2 = new GridData();
    data2.grabExcessHorizontalSpace = true;
    data2.horizontalAlignment = GridData.FILL;
    btnSaveToFileB.setLayoutData(data2);
    btnSaveToFileB.setText(dialogMsgResource.getMessage("save_to_file"));
    btnSaveToFileB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        // putAll lets a later builder overwrite keys set by an earlier one.
        HashMap<String, String> nvps = new HashMap<String, String>();
        for (ConfigBuilder config : controls) {
          HashMap<String, String> nvp = config.getNVPValues();
          nvps.putAll(nvp);
        }

        // The PIN must be exactly 6 characters; "12345" stops the file save before the file dialog
        // opens. A missing ble_pairing key skips the check.
        if (nvps.containsKey("ble_pairing") && nvps.get("ble_pairing").length() != 6) {
          MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
          mb.setMessage(dialogMsgResource.getMessage("PIN_validation"));
          mb.open();
          return;
        }

        FileDialog fd = new FileDialog(shell, SWT.SAVE);
        fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.save_to_file_title"));
        fd.setFilterExtensions(new String[] { "*.bwt", "*" });
        String fileName = fd.open();
        if (fileName != null) {
          {
            // Serial number and firmware and hardware versions are identity values shown disabled
            // in the form, so they are left out of the saved file.
            nvps.remove("serial_number");
            nvps.remove("fw_version");
            nvps.remove("hw_version");

            ConfigFileManager fileManager = new ConfigFileManager();
            try {
              // FMApplicationException from writing is shown through ApplicationExceptionHandler
              // and no success message appears.
              fileManager.putDirectValues(fileName, nvps);
              MessageBox mb = new MessageBox(shell, SWT.OK);
              mb.setMessage(dialogMsgResource.getMessage("SaveDeviceSettingToFileSuccess"));
              mb.open();

            }
            catch (FMApplicationException e1) {
              ApplicationExceptionHandler.handle(shell, e1);
              return;
            }
          }
        }
      }
    });

    // Loading replaces hiddenValues with the file's pairs, feeds them through every ConfigBuilder
    // and then enables both save buttons.
    Button loadFromFileB = new Button(bottomComp1, SWT.NONE);
    GridData data3 = new GridData();
    data3.grabExcessHorizontalSpace = true;
    data3.horizontalAlignment = GridData.FILL;
    loadFromFileB.setLayoutData(data3);
    loadFromFileB.setText(dialogMsgResource.getMessage("load_from_file"));
    loadFromFileB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        FileDialog fd = new FileDialog(shell, SWT.OPEN);
        fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.load_from_file_title"));
        fd.setFilterExtensions(new String[] { "*.bwt", "*" });
        String fileName = fd.open();
        if (fileName != null) {
          {
            ConfigFileManager fileManager = new ConfigFileManager();
            try {
              hiddenValues = fileManager.getDirectValues(fileName);
              for (ConfigBuilder config : controls) {
                hiddenValues = config.setNVPValues(hiddenValues);
              }
              turnOnSaveButton();

            }
            catch (FMApplicationException e1) {
              ApplicationExceptionHandler.handle(shell, e1);
              return;
            }
          }
        }
      }
    });

    // Set device time opens a confirmation dialog under a busy cursor; the time handling itself
    // happens inside that dialog.
    Button setTimeB = new Button(bottomComp1, SWT.NONE);
    GridData data6 = new GridData();
    data6.grabExcessHorizontalSpace = true;
    data6.horizontalAlignment = GridData.FILL;
    setTimeB.setLayoutData(data6);
    setTimeB.setText(dialogMsgResource.getMessage("set_device_time"));
    setTimeB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        try {
          setDeviceDateTime(e);
        }
        catch (FMApplicationException e1) {
          ApplicationExceptionHandler.handle(shell, e1);
          return;
        }
      }
    });

    Button bootloaderB = new Button(bottomComp1, SWT.None);
    GridData data7 = new GridData();
    data7.grabExcessHorizontalSpace = true;
    data7.horizontalAlignment = GridData.FILL;
    bootloaderB.setLayoutData(data7);
    bootloaderB.setText(dialogMsgResource.getMessage("Bootloader"));
    bootloaderB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Opens the bootloader dialog for the same device type as this dialog.
        new ICAPDeviceBootloaderDialog(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM, Devices.getText(Devices.BR)).open();
      }
    });

    // Reset logs opens a fresh link through resetLogs; its errors go to
    // ApplicationExceptionHandler.
    btnResetLogsB = new Button(bottomComp1, SWT.NONE);
    GridData data9 = new GridData();
    data9.grabExcessHorizontalSpace = true;
    data9.horizontalAlignment = GridData.FILL;
    btnResetLogsB.setLayoutData(data9);
    btnResetLogsB.setText(dialogMsgResource.getMessage("reset_logs"));
    btnResetLogsB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        try {
          resetLogs();
        }
        catch (FMApplicationException ex) {
          ApplicationExceptionHandler.handle(shell, ex);
          return;
        }
      }
    });

    Button exitB = new Button(bottomComp1, SWT.None);
    GridData data5 = new GridData();
    data5.grabExcessHorizontalSpace = true;
    data5.horizontalAlignment = GridData.FILL;
    exitB.setLayoutData(data5);
    exitB.setText(dialogMsgResource.getMessage("Exit"));
    exitB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Disposing the shell ends the event loop in open().
        shell.dispose();
      }
    });
    // NFC configuration write: selects a reader the same way writeNFCCommand does, builds the text
    // with getConfigurationString, encrypts it and writes the encrypted bytes to the card.
    btnNFCConfigB = new Button(bottomComp1, SWT.NONE);
    GridData data8 = new GridData();
    data8.grabExcessHorizontalSpace = true;
    data8.horizontalAlignment = GridData.FILL;
    btnNFCConfigB.setLayoutData(data8);
    btnNFCConfigB.setText(dialogMsgResource.getMessage("WriteConfigNFCCard"));
    btnNFCConfigB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        List<String> allNFCReaders = NFCHelper.getAllTerminalWithCard(NFC_CARD_TYPE);
        if (allNFCReaders.size() == 0) {
          MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
          mb.setMessage(dialogMsgResource.getMessage("NoAnyNFCCardFound"));
          mb.open();
          return;
        }

        selectedReader = allNFCReaders.get(0);
        if (allNFCReaders.size() > 1) {
          NFCReaderSelectionDialog mb = new NFCReaderSelectionDialog(shell);
          selectedReader = mb.getNFCSelection();
          if (selectedReader == null) {
            return;
          }
        }

        System.out.println(selectedReader);

        BusyIndicator.showWhile(e.display, new Runnable() {
          @Override
          public void run() {
            NFCHelper nfc = new NFCHelper(selectedReader);
            try {
              if (nfc.open()) {
                // null from getConfigurationString means the parser or converter failed; the card
                // is left untouched.
                String strConfig = getConfigurationString();
                if (strConfig == null) {
                  MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                  mb.setMessage(dialogMsgResource.getMessage("WriteToNFCCardFailed"));
                  mb.open();
                  return;
                }
                // encrypt the configuration string
                BroncoEncrypter crypto = new BroncoEncrypter();

                // The encrypted packet should be a multiple of 8
                int configLength = strConfig.length();
                // Spaces pad the text to the next multiple of 8: a length of 21 leaves remainder
                // 5, so 3 spaces are added to reach 24, and a length already divisible by 8 gets
                // none.
                if ((configLength % 8) != 0) {
                  for (byte b = 0; b < (8 - (configLength % 8)); b++) {
                    strConfig += ' ';
                  }
                }
                // Each encrypted char keeps only its low 8 bits when copied into the byte array.
                char[] encryptedChar = crypto.EncryptPacket(strConfig.toCharArray(), strConfig.length());
                byte[] finalString = new byte[encryptedChar.length];
                for (int i = 0; i < encryptedChar.length; i++) {
                  finalString[i] = (byte) (encryptedChar[i] & 0xff);
                }

                // The logged text is the padded plain configuration, before encryption.
                log.info("NFC configuraiton:" + strConfig);

                List<Byte> byToWrite = NFCHelper.getBroncoNFCConfiguration(0, 2, 1, finalString, false);
                // As in writeNFCCommand, any return other than 1 from writeBytesToCard is reported
                // as a failed write.
                int ret = nfc.writeBytesToCard(byToWrite);
                if (ret != 1) {
                  MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                  mb.setMessage(dialogMsgResource.getMessage("WriteToNFCCardFailed"));
                  mb.open();
                  return;
                }
              }
              else {
                MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                mb.setMessage(dialogMsgResource.getMessage("WriteToNFCCardFailed"));
                mb.open();
                return;
              }
              MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
              mb.setMessage(dialogMsgResource.getMessage("WriteToNFCCardSuccessfully"));
              mb.open();
            }
            catch (Exception e) {
              // Exceptions are logged without a message to the user; the reader is closed in the
              // finally on every path.
              log.error(e);
            }
            finally {
              if (nfc != null) {
                nfc.close();
              }
            }
          }
        });
      }
    });
  }

  /**
   * Reads the time zone control from the first builder; "1" enables DST and any other value
   * disables it.
   */
  private void setDSTOptionOnUI(String boolVal) {
    HashMap<String, MCConfigComposite> controlMap = controls.get(0).getMcconfigControlMap();
    MCLabelledTimeZone timezone = (MCLabelledTimeZone) controlMap.get("br_deviceConf_timezone");
    if (boolVal.equals("1")) {
      timezone.setDSTEnable(true);

    }
    else {
      timezone.setDSTEnable(false);
    }

  }

  /**
   * Creates one CTabFolder tab per entry of xmlFiles, builds each tab's controls from its XML
   * through ConfigBuilder, wires the special listeners, applies the default values and adds the
   * builder to controls. It then uses the last builder's control map to relabel and rescale alarm
   * and calibration limits for gases whose starting display unit is not ppm or %lel, and adds a
   * listener that rescales them again whenever that unit changes.
   */
  private void createConfigurationPart(Composite topComp) {
    CTabFolder deviceFolder = new CTabFolder(topComp, SWT.H_SCROLL | SWT.V_SCROLL);
    deviceFolder.setSimple(false);

    controls = new ArrayList<ConfigBuilder>();
    values = new HashMap<String, String>();
    ConfigBuilder xmlConfig = null;

    for (int i = 0; i < xmlFiles.length; i++) {

      Composite userComp = new Composite(deviceFolder, SWT.NONE);
      userComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
      CTabItem userTab = new CTabItem(deviceFolder, SWT.None);
      userTab.setText(guiMsgResource.getMessage(tabNames[i]));
      userTab.setControl(userComp);

      GridLayout gridLayout_1 = new GridLayout();
      gridLayout_1.verticalSpacing = 0;
      gridLayout_1.numColumns = 2;
      userComp.setLayout(gridLayout_1);
      xmlConfig = new ConfigBuilder(userComp);

      // If initConfigGui throws, the error is logged and the tab still goes through
      // applySpecialSettings and setNVPValues with the map values holds at that point.
      try {
        values = xmlConfig.initConfigGui(xmlFiles[i]);

      }
      catch (Exception e) {
        log.error("Error: ", e);
      }

      applySpecialSettings(xmlConfig);

      xmlConfig.setNVPValues(values);
      controls.add(xmlConfig);
    }

    // Uses only the control map of the builder made last; with the single XML layout that is the
    // whole form.
    HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();

    // Automatically assign display units

    String[] gases = { "CO", "H2S", "O2", "LEL", "SO2", "CO2", "NH3", "VOC", "IRLEL", "CL2", "HCN", "H2", "NO2", "NO", "COH" };

    for (String gasName : gases) {
      MCLabelledDropDown displayUnitDropDown = (MCLabelledDropDown) controlMap.get("br_" + gasName + "_DisplayUnits");
      if (null != displayUnitDropDown) {

        // The unit text is lowercased before the checks, so "PPM" and "ppm" count the same; O2 and
        // IRLEL are never rescaled.
        String unit = displayUnitDropDown.getSelectedText().toLowerCase();
        if ((null != unit) && (!unit.equalsIgnoreCase("ppm")) && (!unit.equalsIgnoreCase("%lel")) && (!gasName.equals("O2"))
            && (!gasName.equals("IRLEL"))) {

          // Limits in the XML are in ppm, so each is converted from "ppm" to the starting unit:
          // wd1 low alarm, wd2 high alarm, wd6 calibration gas, plus the VOC high calibration gas
          // and, except for LEL, IRLEL and H2, the TWA and STEL alarms.
          MCLabelledSpinnerWUnitForBronco wd1 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_lowAlarm");
          MCLabelledSpinnerWUnitForBronco wd2 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_highAlarm");
          MCLabelledSpinnerWUnitForBronco wd6 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_calGas");

          if (gasName.equals("VOC")) {
            MCLabelledSpinnerWUnitForBronco wd5 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_calHighGas");
            // The label is rebuilt from the label's toString: the text after the first "{" up to
            // the first "(" is kept and the new unit is appended, so a string holding "{Low
            // Alarm(ppm):" gives "Low Alarm(mg/m3):".
            wd5.resetUnit(wd5.getVariableLabel().toString().substring(wd5.getVariableLabel().toString().indexOf("{") + 1, wd5.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):");
            wd5.setMin(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd5.getMin().toString()), wd5.getPrecision())));
            wd5.setMax(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd5.getMax().toString()), wd5.getPrecision())));
            // The focus listener is given the converted current value and the new bounds, so the
            // old one is removed first and only one listener stays on the control.
            wd5.removeFocusListener();
            wd5.addFocusListener(performUnitConversion("ppm", unit, gasName, Double.valueOf(Double.parseDouble(wd5.getNVPValue().toString())), wd5.getPrecision()), wd5.getMin(), wd5.getMax());
          }

          if (!gasName.equals("LEL") && !gasName.equals("IRLEL") && !gasName.equals("H2")) {
            MCLabelledSpinnerWUnitForBronco wd3 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_twaAlarm");
            MCLabelledSpinnerWUnitForBronco wd4 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_stelAlarm");

            wd3.resetUnit(wd3.getVariableLabel().toString().substring(wd3.getVariableLabel().toString().indexOf("{") + 1, wd3.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):");
            wd4.resetUnit(wd4.getVariableLabel().toString().substring(wd4.getVariableLabel().toString().indexOf("{") + 1, wd4.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):");
            wd3.setMin(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd3.getMin().toString()), wd3.getPrecision())));
            wd3.setMax(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd3.getMax().toString()), wd3.getPrecision())));
            wd4.setMin(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd4.getMin().toString()), wd4.getPrecision())));
            wd4.setMax(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd4.getMax().toString()), wd4.getPrecision())));
            wd3.removeFocusListener();
            wd3.addFocusListener(performUnitConversion("ppm", unit, gasName, Double.valueOf(Double.parseDouble(wd3.getNVPValue().toString())), wd3.getPrecision()), wd3.getMin(), wd3.getMax());
            wd4.removeFocusListener();
            wd4.addFocusListener(performUnitConversion("ppm", unit, gasName, Double.valueOf(Double.parseDouble(wd4.getNVPValue().toString())), wd4.getPrecision()), wd4.getMin(), wd4.getMax());
          }

          wd1.resetUnit(wd1.getVariableLabel().toString().substring(wd1.getVariableLabel().toString().indexOf("{") + 1, wd1.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):");
          wd2.resetUnit(wd2.getVariableLabel().toString().substring(wd2.getVariableLabel().toString().indexOf("{") + 1, wd2.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):");
          wd6.resetUnit(wd6.getVariableLabel().toString().substring(wd6.getVariableLabel().toString().indexOf("{") + 1, wd6.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):");
          wd1.setMin(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd1.getMin().toString()), wd1.getPrecision())));
          wd1.setMax(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd1.getMax().toString()), wd1.getPrecision())));
          wd2.setMin(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd2.getMin().toString()), wd2.getPrecision())));
          wd2.setMax(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd2.getMax().toString()), wd2.getPrecision())));
          wd6.setMin(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd6.getMin().toString()), wd6.getPrecision())));
          wd6.setMax(Double.parseDouble(performUnitConversion("ppm", unit, gasName, Double.parseDouble(wd6.getMax().toString()), wd6.getPrecision())));
          wd1.removeFocusListener();
          wd1.addFocusListener(performUnitConversion("ppm", unit, gasName, Double.valueOf(Double.parseDouble(wd1.getNVPValue().toString())), wd1.getPrecision()), wd1.getMin(), wd1.getMax());
          wd2.removeFocusListener();
          wd2.addFocusListener(performUnitConversion("ppm", unit, gasName, Double.valueOf(Double.parseDouble(wd2.getNVPValue().toString())), wd2.getPrecision()), wd2.getMin(), wd2.getMax());
          wd6.removeFocusListener();
          wd6.addFocusListener(performUnitConversion("ppm", unit, gasName, Double.valueOf(Double.parseDouble(wd6.getNVPValue().toString())), wd6.getPrecision()), wd6.getMin(), wd6.getMax());
        }

        // Remembers the unit now shown; the change listener converts from this value and replaces
        // it after each conversion.
        displayUnitDropDown.setOriginalValue(unit);

        displayUnitDropDown.addChangeListener(new SelectionListener() {
          @Override
          public void widgetDefaultSelected(SelectionEvent e) {
          }

          @Override
          public void widgetSelected(SelectionEvent e) {
            // The newly chosen unit is read from the event source's toString, between the first
            // "{" and the first "}".
            String unit = e.getSource().toString().substring(e.getSource().toString().indexOf("{") + 1, e.getSource().toString().indexOf("}"));
            // O2 and IRLEL units are not changeable.
            if ((!displayUnitDropDown.getOriginalValue().toLowerCase().equalsIgnoreCase(unit)) && (!gasName.equals("O2")) && (!gasName.equals("IRLEL"))) {
              MCLabelledSpinnerWUnitForBronco wd1 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_lowAlarm");
              MCLabelledSpinnerWUnitForBronco wd2 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_highAlarm");
              MCLabelledSpinnerWUnitForBronco wd6 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_calGas");

              // New labels are built here but only applied to the low, high and calibration fields
              // after the TWA and STEL block.
              String changedUnit1 = wd1.getVariableLabel().toString().substring(wd1.getVariableLabel().toString().indexOf("{") + 1, wd1.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):";
              String changedUnit2 = wd2.getVariableLabel().toString().substring(wd2.getVariableLabel().toString().indexOf("{") + 1, wd2.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):";
              String changedUnit6 = wd6.getVariableLabel().toString().substring(wd6.getVariableLabel().toString().indexOf("{") + 1, wd6.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):";

              if (gasName.equals("VOC")) {
                MCLabelledSpinnerWUnitForBronco wd5 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_calHighGas");
                String changedUnit5 = wd5.getVariableLabel().toString().substring(wd5.getVariableLabel().toString().indexOf("{") + 1, wd5.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):";
                wd5.resetUnit(changedUnit5);

                wd5.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd5.getMin().toString()), wd5.getPrecision())));
                wd5.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd5.getMax().toString()), wd5.getPrecision())));

                wd5.removeFocusListener();
                wd5.addFocusListener(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.valueOf(Double.parseDouble(wd5.getNVPValue().toString())), wd5.getPrecision()), wd5.getMin(), wd5.getMax());

                wd5.setTextBoxVlaue(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd5.getTextBoxVlaue()), wd5.getPrecision()));
              }

              if (!gasName.equals("LEL") && !gasName.equals("IRLEL") && !gasName.equals("H2")) {
                MCLabelledSpinnerWUnitForBronco wd3 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_twaAlarm");
                MCLabelledSpinnerWUnitForBronco wd4 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gasName + "_stelAlarm");

                String changedUnit3 = wd3.getVariableLabel().toString().substring(wd3.getVariableLabel().toString().indexOf("{") + 1, wd3.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):";
                String changedUnit4 = wd4.getVariableLabel().toString().substring(wd4.getVariableLabel().toString().indexOf("{") + 1, wd4.getVariableLabel().toString().indexOf("(")) + "(" + unit + "):";

                wd3.resetUnit(changedUnit3);
                wd4.resetUnit(changedUnit4);

                wd3.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd3.getMin().toString()), wd3.getPrecision())));
                wd3.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd3.getMax().toString()), wd3.getPrecision())));
                wd4.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd4.getMin().toString()), wd4.getPrecision())));
                wd4.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd4.getMax().toString()), wd4.getPrecision())));

                wd3.removeFocusListener();
                wd3.addFocusListener(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.valueOf(Double.parseDouble(wd3.getNVPValue().toString())), wd3.getPrecision()), wd3.getMin(), wd3.getMax());

                wd4.removeFocusListener();
                wd4.addFocusListener(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.valueOf(Double.parseDouble(wd4.getNVPValue().toString())), wd4.getPrecision()), wd4.getMin(), wd4.getMax());

                wd3.setTextBoxVlaue(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd3.getTextBoxVlaue()), wd3.getPrecision()));
                wd4.setTextBoxVlaue(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd4.getTextBoxVlaue()), wd4.getPrecision()));

              }

              wd1.resetUnit(changedUnit1);
              wd2.resetUnit(changedUnit2);
              wd6.resetUnit(changedUnit6);

              // Going from %lel to %vol sets precision 2 first, converts each bound (divide by 20,
              // two decimals) and multiplies by 100: a maximum of 100 becomes "5.0" and then 500.
              if (displayUnitDropDown.getOriginalValue().toLowerCase().equalsIgnoreCase("%lel") && unit.equalsIgnoreCase("%vol")) {
                wd1.setPrecision(2);
                wd2.setPrecision(2);
                wd6.setPrecision(2);

                wd1.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd1.getMin().toString()), wd1.getPrecision())) * 100);
                wd1.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd1.getMax().toString()), wd1.getPrecision())) * 100);
                wd2.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd2.getMin().toString()), wd2.getPrecision())) * 100);
                wd2.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd2.getMax().toString()), wd2.getPrecision())) * 100);
                wd6.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd6.getMin().toString()), wd6.getPrecision())) * 100);
                wd6.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd6.getMax().toString()), wd6.getPrecision())) * 100);
              }
              else if (displayUnitDropDown.getOriginalValue().toLowerCase().equalsIgnoreCase("%vol") && unit.equalsIgnoreCase("%lel")) {
                // The reverse converts (multiply by 20, whole number) and then divides by 100: 500
                // becomes 10000 and then 100, so a round trip gives back the starting bound, and
                // precision returns to 0 afterwards.
                wd1.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd1.getMin().toString()), wd1.getPrecision())) / 100);
                wd1.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd1.getMax().toString()), wd1.getPrecision())) / 100);
                wd2.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd2.getMin().toString()), wd2.getPrecision())) / 100);
                wd2.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd2.getMax().toString()), wd2.getPrecision())) / 100);
                wd6.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd6.getMin().toString()), wd6.getPrecision())) / 100);
                wd6.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd6.getMax().toString()), wd6.getPrecision())) / 100);
                wd1.setPrecision(0);
                wd2.setPrecision(0);
                wd6.setPrecision(0);
              }
              else {
                // Every other unit pair converts the bounds with the control's current precision
                // and no extra scaling.
                wd1.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd1.getMin().toString()), wd1.getPrecision())));
                wd1.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd1.getMax().toString()), wd1.getPrecision())));
                wd2.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd2.getMin().toString()), wd2.getPrecision())));
                wd2.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd2.getMax().toString()), wd2.getPrecision())));
                wd6.setMin(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd6.getMin().toString()), wd6.getPrecision())));
                wd6.setMax(Double.parseDouble(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd6.getMax().toString()), wd6.getPrecision())));
              }

              wd1.removeFocusListener();
              wd1.addFocusListener(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.valueOf(Double.parseDouble(wd1.getNVPValue().toString())), wd1.getPrecision()), wd1.getMin(), wd1.getMax());
              wd2.removeFocusListener();
              wd2.addFocusListener(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.valueOf(Double.parseDouble(wd2.getNVPValue().toString())), wd2.getPrecision()), wd2.getMin(), wd2.getMax());
              wd6.removeFocusListener();

              // For %vol to %lel the calibration gas listener is built from the text box value
              // instead of the stored NVP value.
              if (displayUnitDropDown.getOriginalValue().toLowerCase().equalsIgnoreCase("%vol") && unit.equalsIgnoreCase("%lel")) {
                wd6.addFocusListener(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.valueOf(Double.parseDouble(wd6.getTextBoxVlaue())), wd6.getPrecision()), wd6.getMin(), wd6.getMax());
              }
              else {
                wd6.addFocusListener(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.valueOf(Double.parseDouble(wd6.getNVPValue().toString())), wd6.getPrecision()), wd6.getMin(), wd6.getMax());
              }

              // The values shown in the text boxes are converted last, from the old unit to the
              // new one at each control's current precision.
              wd1.setTextBoxVlaue(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd1.getTextBoxVlaue()), wd1.getPrecision()));
              wd2.setTextBoxVlaue(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd2.getTextBoxVlaue()), wd2.getPrecision()));
              wd6.setTextBoxVlaue(performUnitConversion(displayUnitDropDown.getOriginalValue().toLowerCase(), unit, gasName, Double.parseDouble(wd6.getTextBoxVlaue()), wd6.getPrecision()));

              // Stores the new unit so the next change converts from it.
              displayUnitDropDown.setOriginalValue(unit);
            }
          }
        });
      }
    }

    Control fwControl = (Control) controlMap.get("br_firmware_version");
    Control hwControl = (Control) controlMap.get("br_hardware_version");
  }

  /**
   * Rounds to the given number of decimals: round(11.456, 1) uses scale 10, Math.round(114.56) =
   * 115, which gives 11.5.
   */
  private static double round(double value, int precision) {
    int scale = (int) Math.pow(10, precision);
    return (double) Math.round(value * scale) / scale;
  }

  /**
   * Rounds to the nearest whole number with halves going up: 9.5 gives 10 and 9.4 gives 9.
   */
  private static int roundInt(double value, int precision) {
    int scale = (int) Math.pow(10.0, precision);
    return (int) Math.round(value);
  }

  /**
   * Converts a limit or value between display units for one gas and returns it as text for the
   * spinner. ppm or µmol/mol to mg/m3 multiplies by the gas factor and divides by 24.45, mg/m3
   * back divides the other way, ppm and µmol/mol are equal, %vol to %lel multiplies by 20, %lel to
   * %vol divides by 20, ppm to %vol divides by 10000 and ppm to %lel by 500. A pair not listed
   * leaves the result at 0.
   */
  private String performUnitConversion(String unitFrom, String unitTo, String gas, Double value, int precision) {
    double convertedValue = 0;

    // Example: 10 ppm CO to mg/m3 at precision 1 gives 10 × 28.01 / 24.45 = 11.456, returned as
    // "11.5".
    if((unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("mg/m3")) || (unitFrom.equalsIgnoreCase("\u00b5mol/mol") && unitTo.equalsIgnoreCase("mg/m3"))) convertedValue = value*unitsMap.get(gas)/24.45;
    else if((unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("\u00b5mol/mol")) || (unitFrom.equalsIgnoreCase("\u00b5mol/mol") && unitTo.equalsIgnoreCase("ppm"))) convertedValue = value;
    // Back from mg/m3: 11.5 mg/m3 of CO gives 11.5 × 24.45 / 28.01 = 10.04, which the ppm rule
    // below returns as "10".
    if(unitFrom.equalsIgnoreCase("mg/m3") && (unitTo.equalsIgnoreCase("ppm") || unitTo.equalsIgnoreCase("\u00b5mol/mol"))) convertedValue = value*24.45/unitsMap.get(gas);
    else if(unitFrom.equalsIgnoreCase("%vol") && unitTo.equalsIgnoreCase("%lel")) {
      // Precision is forced to 0, so the result is a whole number: 5 %vol gives "100".
      convertedValue = value*20;
      precision = 0;
    }
    else if(unitFrom.equalsIgnoreCase("%lel") && unitTo.equalsIgnoreCase("%vol")) {
      // Precision is forced to 2: 50 %lel gives 2.5, returned as "2.5".
      convertedValue = value/20;
      precision = 2;
    }
    else if(unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("%vol")) convertedValue = value/10000;
    else if(unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("%lel")) convertedValue = value/500;

    // Precision 0 gives an integer string, and results in ppm are also whole numbers except for
    // CL2, HCN, SO2 and NO2, which keep decimals: 1.45 mg/m3 of CL2 gives 0.49996, returned at
    // precision 1 as "0.5".
    if(precision==0) return Integer.toString(roundInt(convertedValue, precision));
    else if(unitTo.equalsIgnoreCase("ppm") && (!gas.equalsIgnoreCase("cl2") && !gas.equalsIgnoreCase("hcn") && !gas.equalsIgnoreCase("so2") && !gas.equalsIgnoreCase("no2"))) return Integer.toString(roundInt(convertedValue, precision));
    return Double.toString(round(convertedValue, precision));
  }

  /**
   * Opens a link, resets the device logs and confirms; closeLink runs in the finally and its own
   * errors are only logged, while FMApplicationException from opening or resetting goes to the
   * caller.
   */
  protected void resetLogs() throws FMApplicationException {
    ICAPIRDataRetriever retriever = null;

    try {
      retriever = new BroncoDataRetrieverImpl();
      retriever.openLink();

      retriever.resetLogs();

      MessageBox successMb = new MessageBox(shell, SWT.OK);
      successMb.setMessage(dialogMsgResource.getMessage("DeviceResetLogsSuccess"));
      successMb.open();
    }
    finally {

      try {
        retriever.closeLink();
      }
      catch (Exception e) {
        log.error("Error: ", e);
      }
    }
  }

  /**
   * Resets the device to factory defaults through a Quattro retriever wrapped by AOPFactory, then
   * confirms; errors propagate to the caller as FMApplicationException.
   */
  protected void resetAll() throws FMApplicationException {
    QuattroDataRetriever retriever = new QuattroDataRetrieverImpl();
    AOPFactory.getQuattroProxy(retriever).resetToFactoryDefaults();

    MessageBox successMb = new MessageBox(shell, SWT.OK);
    successMb.setMessage(dialogMsgResource.getMessage("DeviceResetFactoryDefaultsSuccess"));
    successMb.open();
  }

  /**
   * Builds the text written to an NFC card: "<CONFIG USER  >" followed by "cmd=value;" pairs for
   * every setting that BroncoConfigParser maps to an ICAP command, then CRLF and the sensor config
   * string from BroncoDockConfigConverter. Returns null when the parser setup or the converter
   * throws.
   */
  private String getConfigurationString() {
    HashMap<String, String> nvps = new HashMap<String, String>();
    for (ConfigBuilder config : controls) {
      HashMap<String, String> nvp = config.getNVPValues();
      nvps.putAll(nvp);
    }

    // Identity keys are removed so they never appear in the card text.
    nvps.remove("serial_number");
    nvps.remove("fw_version");
    nvps.remove("hw_version");

    // Generate a DOCK compatible configuration string.
    // Creating a variable to hold output string.
    String BRSensorConfigString = null;
    String configBytes = null;
    Map<String, String> sortedConfig = nvps;
    try {
      // Creating Parser object
      BroncoConfigParser BCParser = new BroncoConfigParser();
      // The parser gets the DST state of the time zone widget, so timeZoneSetting must already
      // have been assigned by applySpecialSettings.
      BCParser.setEnableDST(timeZoneSetting.isDSTEnable());

      // Later steps use the preprocessed map returned here, not the raw form values.
      sortedConfig = BCParser.preSetConfigurationProcess(nvps, true);

      // TreeMap value sorted on key
      Map<String, String> configValue = new TreeMap<String, String>();
      // TreeMap orders the entries by UI name, so commands come out in alphabetical order of
      // setting names rather than of command codes.
      configValue.putAll(sortedConfig);
      // Creating variable of String Builder to hold output string.
      StringBuilder buffer = new StringBuilder(256);

      for (String uiName : configValue.keySet()) {
        try {
          String plainValue = configValue.get(uiName);

          // Settings without an ICAP mapping, or whose value parser is absent or returns null, are
          // left out; an exception on one setting is logged and only that setting is skipped.
          if (BroncoConfigParser.getUiNameCMD().containsKey(uiName)) {
            String cmd = BroncoConfigParser.getUiNameCMD().get(uiName).icapCmd;
            IValueParser parser = BroncoConfigParser.getUiNameCMD().get(uiName).parser;
            if (parser != null) {
              String value = parser.getHexStringFromValue(plainValue);

              if (value != null) {
                buffer.append(cmd);
                buffer.append("=");
                buffer.append(value);
                buffer.append(";");
              }
            }
            // Time zone needs two ICAP commands: time zone and UTC offset
            if (uiName.equals("timezone")) {
              // The fixed command code is written as given with the UTC/DST value from Util,
              // followed by the UTC offset in minutes command.
              buffer.append("1512");
              buffer.append("=");
              buffer.append(Util.getUTCDST(plainValue, timeZoneSetting.isDSTEnable()));
              buffer.append(";");

              buffer.append(BroncoCommandConstants.UTCOffsetMin);
              buffer.append("=");

              buffer.append(Util.addUTCOffsetInMins(plainValue, timeZoneSetting.isDSTEnable()));
              buffer.append(";");
            }
          }

        }
        catch (Exception e) {
          log.error(e.getMessage());
        }
      }
      // When the parser still holds a time zone after preprocessing, its UTC/DST value and a
      // daylight saving flag of "01" when DST is on or "00" when off are added after all other
      // commands.
      if (BCParser.getTimeZone() != null) {
        // Handling TimeZone and TimeZone DST
        buffer.append("243B");
        buffer.append("=");

        buffer.append(Util.getUTCDST(BCParser.getTimeZone(), timeZoneSetting.isDSTEnable()));
        buffer.append(";");

        buffer.append(WVRCommandConstants.DaylightSaving);
        buffer.append("=");
        if (timeZoneSetting.isDSTEnable()) {
          buffer.append("01");
        }
        else {
          buffer.append("00");
        }
        buffer.append(";");
      }

      // The two spaces before ">" are part of the header text.
      configBytes = "<CONFIG USER  >" + buffer.toString();
      // The converter works on the preprocessed map, the same one the command loop used.
      BRSensorConfigString = new BroncoDockConfigConverter().convertMapToBRSensorConfigString(sortedConfig);
    }
    catch (Exception ee) {
      log.error(ee.getMessage());
      return null;
    }

    log.info(BRSensorConfigString);
    // The card payload is the command list and the converter's sensor config string, joined by
    // CRLF. If the parser or converter throws, the error is logged and null is returned.
    return configBytes + "\r\n" + BRSensorConfigString;
  }

  /**
   * Runs the same merge and ICAP hex conversion as saveToDevice with slot 5 type "05", logs the
   * hex string and shows the success message without opening a device link.
   */
  protected void saveToDevice1() throws FMApplicationException {
    log.info("Save configuration test...");
    HashMap<String, String> nvps = new HashMap<String, String>();
    for (ConfigBuilder config : controls) {
      HashMap<String, String> nvp = config.getNVPValues();
      nvps.putAll(nvp);
    }

    nvps.remove("serial_number");
    nvps.remove("fw_version");
    nvps.remove("hw_version");

    log.info(nvps.toString());

    try {
      BroncoConfigParser configParser = new BroncoConfigParser();
      configParser.setSlot5SensorType("05");
      String userConfiguableSettings = configParser.getICAPHexStringConfiguration(nvps);
      log.info(userConfiguableSettings);
      MessageBox mb = new MessageBox(shell, SWT.OK);
      mb.setMessage(dialogMsgResource.getMessage("SaveToDeviceSuccess"));
      mb.open();
    }
    catch (Exception ee) {
      log.error(ee.getMessage());
      throw         ee;
    }
  }

  /**
   * Saves the form to the device: merges every builder's values, checks the PIN, inverts the
   * AtexPerformanceCompliance flags and drops the identity keys, then over one link installs or
   * uninstalls the slot 5 sensor, reads the slot 5 type back, converts the settings into an ICAP
   * hex string and writes it.
   */
  protected void saveToDevice() throws FMApplicationException {
    log.info("Save configuration...");
    HashMap<String, String> nvps = new HashMap<String, String>();
    for (ConfigBuilder config : controls) {
      HashMap<String, String> nvp = config.getNVPValues();
      nvps.putAll(nvp);
    }

    // Same 6-character PIN rule as the file save; a failure returns before any device link opens.
    if (nvps.containsKey("ble_pairing") && nvps.get("ble_pairing").length() != 6) {
      MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      mb.setMessage(dialogMsgResource.getMessage("PIN_validation"));
      mb.open();
      return;
    }

     //Reverse behaviour for ATEX CC
    for(String key: nvps.keySet()){

      // "0" becomes "1" and any other value becomes "0". Replacing the value of an existing key
      // while looping over keySet is not a structural change, so the loop stays valid.
      if(key.contains("AtexPerformanceCompliance")){

        String newValue = nvps.get(key).equals("0") ? "1" : "0";
        nvps.put(key, newValue);
      }
    }

    nvps.remove("serial_number");
    nvps.remove("fw_version");
    nvps.remove("hw_version");

    log.info(nvps.toString());
    // The slot 5 install flag is taken from the form and sent before anything else over the link.
    String FifthSlotSensorInstalled = nvps.get("RAE_sensor_installed");

    BroncoDataRetrieverImpl retriever = null;
    try {
      retriever = new BroncoDataRetrieverImpl();
      retriever.openLink();

      // Install or uninstall the fifth slot sensor first
      retriever.installAndUninstallSensor(FifthSlotSensorInstalled);

      // Retrieving sensor type from Bronco
      String slot5SensorType = retriever.getSlot5SensorType();
      // The sensor type was read after the install step, so the parser encodes the settings for
      // the sensor now in slot 5.
      BroncoConfigParser configParser = new BroncoConfigParser();
      configParser.setEnableDST(timeZoneSetting.isDSTEnable());
      log.info("Sensor ID is " + slot5SensorType);
      configParser.setSlot5SensorType(slot5SensorType);
      String userConfiguableSettings = configParser.getICAPHexStringConfiguration(nvps);
      log.info(userConfiguableSettings);
      // The whole hex string goes to the device in one call; the success message appears only if
      // that call returns.
      retriever.setConfigurationString(userConfiguableSettings);

      MessageBox mb = new MessageBox(shell, SWT.OK);
      mb.setMessage(dialogMsgResource.getMessage("SaveToDeviceSuccess"));
      mb.open();
    }
    catch (Exception ee) {
      // Errors are logged and rethrown to the save button handler; the finally closes the link on
      // both paths.
      log.error(ee.getMessage());
      throw         ee;
    }
    finally {

      try {
        retriever.closeLink();
      }
      catch (Exception e) {
        log.error("Error: ", e);
      }
    }
  }

  /**
   * Parses the literal configuration string below with the one-argument
   * getConfigurationFromICAPHexString and returns the resulting map, without opening a device
   * link.
   */
  protected Map<String, String> retrieveData1() throws FMApplicationException {
    log.info("Retrieve configuration...");
    try {
      String strConfig = "";
      strConfig = ("<CONFIG USER  >4100=0;4102=00;4103=000F;410E=0;410F=0;4120=0;4127=0;4128=0;4129=;4132=00000000;4133=00000000;4134=0;4135=0;4136=0;413A=0;413B=00;413E=00;413F=0;1013=0320;1014=00AA;1016=0005;1015=0320;1017=00;1018=00;1019=00;101C=01;101D=50;101E=00001200;101F=00000000;1020=00000000;1021=00001200;1022=00000700;1024=0;1025=0;1027=0;1029=1;1033=02;103D=1;1113=0320;1114=00B4;1116=0000;1115=0320;1117=08;1118=01;1119=0F;111C=00;111D=28;111E=00006400;111F=00002300;1120=00003200;1121=00002300;1122=0000C800;1124=1;1125=0;1127=0;1129=1;1133=00;113D=1;1213=0320;1214=00B4;1216=0000;1215=0320;1217=08;1218=01;1219=0F;121C=00;121D=28;121E=00001900;121F=00000A00;1220=00000F00;1221=00006400;1222=00001400;1224=1;1225=0;1227=0;1229=1;1233=01;123D=1;1313=0320;1314=0096;1316=0082;1315=0320;1317=00;1318=00;1319=00;131C=02;131D=28;131E=00001E00;131F=00000000;1320=00000000;1321=00001000;1322=00001900;1324=1;1325=1;1327=0;1329=0;1333=03;133D=1;1413=0320;1414=00B4;1416=0000;1415=0320;1417=08;1418=01;1419=0F;141C=02;141D=28;141E=0000000A;141F=00000000;1420=00000000;1421=00002F00;1422=00006400;1424=0;1425=0;1427=0;1429=1;1434=0D;143D=1;1511=0000;1512=1101020B0000011101020900000101;1513=0;1514=0;1515=0;1516=0;1517=0000;1518=0001;1519=0;151E=00DC;151F=00;1520=0A;1521=0B;151C=03;151B=01;1522=0;1523=1;151D=1;1528=0;1529=00000000;152F=0A;1530=;1531=;1532=00000F00;1533=030D4000;1534=00000000;1538=00;1539=09;153A=(UTC +00:00)  Etc/UTC;;4301=5220ULT01140100000;4303=BRONF_00_551;4302=BRONE-10A;1434=08");
      log.info(strConfig);
      BroncoConfigParser configParser = new BroncoConfigParser();
      Map<String, String> userConfiguableSettings = configParser.getConfigurationFromICAPHexString(strConfig);
      log.info(userConfiguableSettings.toString());
      return userConfiguableSettings;
    }
    catch (Exception ee) {
      log.error(ee);
     throw ee;
    }
  }  

  /**
   * Reads the configuration string over a fresh link and parses it with the two-argument overload,
   * passing false; the link is closed in the finally whether parsing succeeds or throws.
   */
  protected Map<String, String> retrieveData() throws FMApplicationException {
    log.info("Retrieve configuration...");
    BroncoDataRetrieverImpl retriever = null;
    try {
      retriever = new BroncoDataRetrieverImpl();
      retriever.openLink();

      String strConfig = retriever.getConfigurationString();
      log.info(strConfig);
      BroncoConfigParser configParser = new BroncoConfigParser();
      Map<String, String> userConfiguableSettings = configParser.getConfigurationFromICAPHexString(strConfig, false);
      log.info(userConfiguableSettings.toString());
      return userConfiguableSettings;
    }
    catch (Exception ee) {
      log.error(ee.getMessage());
      throw ee;
    }
    finally {

      try {
        retriever.closeLink();
      }
      catch (Exception e) {
        log.error("Error: ", e);
      }
    }
  }

  /**
   * The event's display drives the busy cursor while the modal time confirmation dialog is open.
   */
  protected void setDeviceDateTime(SelectionEvent e) throws FMApplicationException {
    BusyIndicator.showWhile(e.display, new Runnable() {
      @Override
      public void run() {
        new BroncoTimeConfirmationDialog(shell, SWT.APPLICATION_MODAL).open();
      }
    });
  }

  /**
   * Disables the identity fields, sizes the startup message box to 140 × 50, shows or hides
   * buttons by SecurityModel.getSystemConfigSetting and disables both save buttons.
   */
  private void applySecuritySettings() {
    ConfigBuilder cfgBuilder = controls.get(0);
    ControlHashMap controlMap = cfgBuilder.getControlMap();

    Control snControl = controlMap.get("br_serial_number");
    Control fwControl = controlMap.get("br_firmware_version");
    Control hwControl = controlMap.get("br_hardware_version");
    snControl.setEnabled(false);
    fwControl.setEnabled(false);
    hwControl.setEnabled(false);

    Control startupMessageControl = controlMap.get("br_testOpts_startMsg");
    GridData data = new GridData();
    data.heightHint = 50;
    data.widthHint = 140;
    // This GridData replaces the one applySpecialSettingForDevice set on the same control, so this
    // one, without grabExcessHorizontalSpace, is the one in effect.
    startupMessageControl.setLayoutData(data);

    // Setting 0 hides the NFC command, sensor compensation, ICAP command and NFC config buttons; 1
    // shows the ASP import and NFC test buttons that start hidden; 3 hides the verify button when
    // it exists; any other value changes nothing.
    switch (SecurityModel.getSystemConfigSetting()) {
    case 0:

      btnNFCWriteCalCmd.setVisible(false);
      btnNFCWriteBumpCmd.setVisible(false);
      btnSensorCompnsnFactor.setVisible(false);

      btnSendCommand.setVisible(false);
      btnNFCConfigB.setVisible(false);
      break;
    case 1:
      btnImportASPDeviceLog.setVisible(true);
      btnImportASPDataLog.setVisible(true);
      btnNFCTestB.setVisible(true);
      break;
    case 3:
      if (btnVerifyB != null) {
        btnVerifyB.setVisible(false);
      }
      break;
    default:

      break;
    }
    // Both save buttons stay disabled until turnOnSaveButton runs after a retrieve or file load,
    // so a form holding only the XML defaults cannot be saved.
    btnSaveB.setEnabled(false);
    btnSaveToFileB.setEnabled(false);

  }

  /**
   * Attaches cross-field listeners to one builder's controls: TWA period locks, LEL and IRLEL
   * mirroring, the VOC custom factor, confidence beep and flash intervals, calibration interval
   * warnings, low/high alarm swap listeners, the rule keeping at least one sensor enabled, and
   * device-level checks. It ends by storing the time zone control in timeZoneSetting.
   */
  private void applySpecialSettings(ConfigBuilder xmlConfig) {
    HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();

    // Apply "auto twa" setting
    applySpecialSettingForH2S(xmlConfig);
    applySpeicalSettingForCO(xmlConfig);
    applySpeicalSettingForLEL(xmlConfig);
    applySpeicalSettingForVOC(xmlConfig);

    applySpecialSettingFor4RSensors(xmlConfig);

    // Enable the confidence beep interval only while confidence beep is checked
    addConfidenceBeepListener(controlMap, "br_deviceConf_confidence_beep", "br_testOpts_confidenceBeepInterval");

    // Disable the confidence flash interval while IntelliFlash mode is off
    addIntelliFlashModeListener(controlMap, "br_deviceConf_IntelliFlash_Mode", "br_testOpts_confidenceFlashInterval");

    // Warn when a cal interval of 0 or more than 180 days is entered
    addCalIntervalListener(controlMap, "H2S");
    // Every gas in this list needs a br_<gas>_calInterval control in the layout, since the
    // listener is added without a null check.
    addCalIntervalListener(controlMap, "CO");
    addCalIntervalListener(controlMap, "O2");
    addCalIntervalListener(controlMap, "LEL");
    addCalIntervalListener(controlMap, "IRLEL");
    addCalIntervalListener(controlMap, "H2");
    addCalIntervalListener(controlMap, "SO2");
    addCalIntervalListener(controlMap, "CO2");
    addCalIntervalListener(controlMap, "NH3");
    addCalIntervalListener(controlMap, "VOC");
    addCalIntervalListener(controlMap, "CL2");
    addCalIntervalListener(controlMap, "NO2");
    addCalIntervalListener(controlMap, "HCN");
    addCalIntervalListener(controlMap, "NO");
    addCalIntervalListener(controlMap, "COH");

    // Each gas except O2 gets the non-O2 swap listener on its low and high alarm pair; O2's normal
    // and inert pairs are handled by the two calls after this group.
    addNoneO2LowHighAlarmSwapListener(controlMap, "H2S");
    addNoneO2LowHighAlarmSwapListener(controlMap, "CO");
    addNoneO2LowHighAlarmSwapListener(controlMap, "LEL");
    addNoneO2LowHighAlarmSwapListener(controlMap, "IRLEL");
    addNoneO2LowHighAlarmSwapListener(controlMap, "H2");
    addNoneO2LowHighAlarmSwapListener(controlMap, "SO2");
    addNoneO2LowHighAlarmSwapListener(controlMap, "CO2");
    addNoneO2LowHighAlarmSwapListener(controlMap, "NH3");
    addNoneO2LowHighAlarmSwapListener(controlMap, "VOC");
    addNoneO2LowHighAlarmSwapListener(controlMap, "CL2");
    addNoneO2LowHighAlarmSwapListener(controlMap, "NO2");
    addNoneO2LowHighAlarmSwapListener(controlMap, "HCN");
    addNoneO2LowHighAlarmSwapListener(controlMap, "NO");
    addNoneO2LowHighAlarmSwapListener(controlMap, "COH");
    addO2LowHighAlarmSwapListener(controlMap);
    addO2InertLowHighAlarmSwapListener(controlMap);

    // The list is extended in place with H2S, CO, LEL and O2 by
    // addOnlyOneSensorEnalbedAmong4RSensor, so it is not reused after that call.
    List<String> mutexSensors = new ArrayList<String>();
    mutexSensors.add("IRLEL");
    mutexSensors.add("H2");
    mutexSensors.add("SO2");
    mutexSensors.add("CO2");
    mutexSensors.add("NH3");
    mutexSensors.add("VOC");
    mutexSensors.add("CL2");
    mutexSensors.add("NO2");
    mutexSensors.add("HCN");
    mutexSensors.add("NO");
    mutexSensors.add("COH");

    addOnlyOneSensorEnalbedAmong4RSensor(controlMap, mutexSensors);

    // Device-level checks are added last, just before timeZoneSetting is stored.
    applySpecialSettingForDevice(xmlConfig);
    // getConfigurationString and saveToDevice read this field for the DST flag.
    timeZoneSetting = (MCLabelledTimeZone) controlMap.get("br_deviceConf_timezone");
  }

  /**
   * Adds focus-lost warnings for the datalog interval and the BLE PIN, disables the identity
   * fields and sizes the startup message box.
   */
  private void applySpecialSettingForDevice(ConfigBuilder xmlConfig) {
    HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();
    final MCLabelledSpinnerWUnitForBronco spinDatalog = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_testOpts_datalogInterval");
    spinDatalog.addFocusListener(new FocusListener() {

      @Override
      public void focusGained(FocusEvent arg0) {
      }

      @Override
      public void focusLost(FocusEvent arg0) {
        String value = spinDatalog.getNVPValue();
        try {
          int iValue = Integer.parseInt(value);
          // Values 1 to 4 show a warning; 0 and 5 or more pass silently, and non-numeric text is
          // only logged.
          if (iValue >= 1 && iValue < 5) {
            MessageBox mb = new MessageBox(arg0.display.getActiveShell(), SWT.ICON_WARNING | SWT.OK);
            mb.setMessage(dialogMsgResource.getMessage("DataLogIntervalLessThen5"));
            mb.open();
          }
        } catch (Exception e) {
          log.error(e.getMessage());
        }
      }
    });

    final DeviceConfigLabelledNumTextBox blePairingPIN = (DeviceConfigLabelledNumTextBox) controlMap.get("br_ble_pairing_id");
    blePairingPIN.addFocusListener(new FocusListener() {

      public void focusGained(FocusEvent arg0) {
      }

      @Override
      public void focusLost(FocusEvent arg0) {
        String val = blePairingPIN.getNVPValue();
        // Warns on each focus loss while the PIN is not exactly 6 characters; the value itself is
        // left unchanged.
        if (val.length() != 6) {
          MessageBox mb = new MessageBox(arg0.display.getActiveShell(), SWT.ICON_ERROR | SWT.OK);
          mb.setMessage(dialogMsgResource.getMessage("PIN_validation"));
          mb.open();
        }
      }

    });

    // disable DeviceID,H/W and Firmware version
    ControlHashMap controlsMap = xmlConfig.getControlMap();
    Control snControl = controlsMap.get("br_serial_number");
    Control fwControl = controlsMap.get("br_firmware_version");
    Control hwControl = controlsMap.get("br_hardware_version");
    // These three fields only display device identity and cannot be edited; the save paths also
    // remove their keys.
    snControl.setEnabled(false);
    fwControl.setEnabled(false);
    hwControl.setEnabled(false);

    Control startupMessageControl = controlsMap.get("br_testOpts_startMsg");
    GridData data = new GridData();
    data.heightHint = 50;
    data.widthHint = 140;
    data.grabExcessHorizontalSpace = true;
    startupMessageControl.setLayoutData(data);
  }

  /**
   * H2S TWA type index 1 forces the period to "8" and locks the field; any other choice unlocks it
   * and keeps the current period.
   */
  private void applySpecialSettingForH2S(ConfigBuilder xmlConfig) {
    HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();

    final MCLabelledDropDown h2sTwaType = (MCLabelledDropDown) controlMap.get("br_H2S_twaType");
    final MCLabelledSpinnerWUnitForBronco h2sTwaPeriod = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_H2S_twa_period");

    h2sTwaType.addChangeListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        boolean isACGIH = (h2sTwaType.getSelectionIndex() == 1 ? true : false);
        if (isACGIH) {
          h2sTwaPeriod.setNVPValue("8");
        }
        h2sTwaPeriod.setTextEnabled(!isACGIH);
      }
    });
  }

  /**
   * Same TWA rule as for H2S, applied to CO.
   */
  private void applySpeicalSettingForCO(ConfigBuilder xmlConfig) {
    HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();

    final MCLabelledDropDown coTwaType = (MCLabelledDropDown) controlMap.get("br_CO_twaType");
    final MCLabelledSpinnerWUnitForBronco coTwaPeriod = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_CO_twa_period");

    coTwaType.addChangeListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        boolean isACGIH = (coTwaType.getSelectionIndex() == 1 ? true : false);
        if (isACGIH) {
          coTwaPeriod.setNVPValue("8");
        }
        coTwaPeriod.setTextEnabled(!isACGIH);
      }
    });
  }

  /**
   * Applies the same TWA rule to each listed gas; each listener keeps its own pair of controls
   * through the final loop variables.
   */
  private void applySpecialSettingFor4RSensors(ConfigBuilder xmlConfig) {
    String[] gasName = { "SO2", "CO2", "NH3", "VOC", "CL2", "NO2", "HCN", "NO", "COH" };
    HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();

    for (final String gas : gasName) {
      final MCLabelledDropDown TwaType = (MCLabelledDropDown) controlMap.get("br_" + gas + "_twaType");
      final MCLabelledSpinnerWUnitForBronco TwaPeriod = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gas + "_twa_period");

      TwaType.addChangeListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent arg0) {
          boolean isACGIH = (TwaType.getSelectionIndex() == 1 ? true : false);
          if (isACGIH) {
            TwaPeriod.setNVPValue("8");
          }
          TwaPeriod.setTextEnabled(!isACGIH);
        }
      });
    }
  }

  /**
   * The VOC custom factor is enabled only while the VOC factor is "9"; the rule is applied once
   * from the current value and again on every change.
   */
  private void applySpeicalSettingForVOC(ConfigBuilder xmlConfig) {
    HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();
    final MCLabelledSpinnerWUnitForBronco vocCCFControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_VOC_CUSTOM_CF");
    final MCLabelledDropDown vocCFControl = (MCLabelledDropDown) controlMap.get("br_VOC_CF");

    if (vocCFControl.getNVPValue().equals("9")) {
      vocCCFControl.setEnabled(true);
    } else {
      vocCCFControl.setEnabled(false);
    }

    vocCFControl.addChangeListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(SelectionEvent arg0) {
      }

      @Override
      public void widgetSelected(SelectionEvent arg0) {
        if (vocCFControl.getNVPValue().equals("9")) {
          vocCCFControl.setEnabled(true);
        } else {
          vocCCFControl.setEnabled(false);
        }
      }
    });
  }

  /**
   * LEL and IRLEL share volume conversion and over-span settings, so a change on either side is
   * copied to the other. A display units value of "1" disables the matching volume conversion
   * dropdown and an LEL factor of "5" enables the custom factor text.
   */
  private void applySpeicalSettingForLEL(ConfigBuilder xmlConfig) {
    HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();

    final MCLabelledDropDown lelVolConversion = (MCLabelledDropDown) controlMap.get("br_LEL_volCvt");
    final MCLabelledDropDown IRlelVolConversion = (MCLabelledDropDown) controlMap.get("br_IRLEL_volCvt");

    lelVolConversion.addChangeListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent arg0) {
      }

      public void widgetSelected(SelectionEvent arg0) {
        IRlelVolConversion.setNVPValue(lelVolConversion.getNVPValue());
      }

    });

    IRlelVolConversion.addChangeListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent arg0) {
      }

      public void widgetSelected(SelectionEvent arg0) {
        lelVolConversion.setNVPValue(IRlelVolConversion.getNVPValue());
      }

    });

    final MCLabelledCheckBox LELoverSpan = (MCLabelledCheckBox) controlMap.get("br_LEL_OverSpan");
    final MCLabelledCheckBox IRLELoverSpan = (MCLabelledCheckBox) controlMap.get("br_IRLEL_OverSpan");

    LELoverSpan.addChangeListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent arg0) {
      }

      public void widgetSelected(SelectionEvent arg0) {

        IRLELoverSpan.setNVPValue(LELoverSpan.getNVPValue());

      }

    });

    IRLELoverSpan.addChangeListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent arg0) {
      }

      public void widgetSelected(SelectionEvent arg0) {
        LELoverSpan.setNVPValue(IRLELoverSpan.getNVPValue());
      }

    });

    final MCLabelledDropDown lelDisplayUnits = (MCLabelledDropDown) controlMap.get("br_LEL_DisplayUnits");
    final MCLabelledDropDown irLelDisplayUnits = (MCLabelledDropDown) controlMap.get("br_IRLEL_DisplayUnits");

    final MCLabelledSpinnerWUnitForBronco LELCCFControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_LEL_CUSTOM_CF");
    final MCLabelledDropDown LELCFControl = (MCLabelledDropDown) controlMap.get("br_LEL_CF");
    final MCLabelledDropDown LELvolCvtControl = (MCLabelledDropDown) controlMap.get("br_LEL_volCvt");
    final MCLabelledDropDown irLELvolCvtControl = (MCLabelledDropDown) controlMap.get("br_IRLEL_volCvt");
    // The IRLEL dropdown and the LEL custom factor get their starting state here from current
    // values; the change listeners below keep them in step afterwards.
    if (irLelDisplayUnits.getNVPValue().equals("1")) {
      irLELvolCvtControl.setEnabled(false);
    } else {
      irLELvolCvtControl.setEnabled(true);
    }
    if (LELCFControl.getNVPValue().equals("5")) {
      LELCCFControl.setTextEnabled(true);
    } else {
      LELCCFControl.setTextEnabled(false);
    }

    LELCFControl.addChangeListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent arg0) {
      }

      public void widgetSelected(SelectionEvent arg0) {
        if (LELCFControl.getNVPValue().equals("5")) {
          LELCCFControl.setTextEnabled(true);

        } else {
          LELCCFControl.setTextEnabled(false);
        }

      }
    });

    lelDisplayUnits.addChangeListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent arg0) {
      }

      public void widgetSelected(SelectionEvent arg0) {
        if (lelDisplayUnits.getNVPValue().equals("1")) {
          LELvolCvtControl.setEnabled(false);
          LELvolCvtControl.setEnabled(false);
        } else {
          LELvolCvtControl.setEnabled(true);
        }
      }

    });

    irLelDisplayUnits.addChangeListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent arg0) {
      }

      public void widgetSelected(SelectionEvent arg0) {
        if (irLelDisplayUnits.getNVPValue().equals("1")) {
          irLELvolCvtControl.setEnabled(false);
          irLELvolCvtControl.setEnabled(false);
        } else {
          irLELvolCvtControl.setEnabled(true);
        }
      }

    });

  }

  /**
   * Watches the sensor-disabled checkboxes of the listed gases plus H2S, CO, LEL and O2. When a
   * box is checked and 15 or more watched boxes are then checked, the new check is undone and a
   * warning shown; with all 15 checkboxes present this keeps at least one sensor enabled.
   */
  private void addOnlyOneSensorEnalbedAmong4RSensor(HashMap<String, MCConfigComposite> controlMap, List<String> mutexSensors) {
    Map<String, MCLabelledCheckBox> disableChecks = new HashMap<String, MCLabelledCheckBox>();
    Map<String, MCLabelledCheckBox> disableChecksAll = new HashMap<String, MCLabelledCheckBox>();

    for (String sensor : mutexSensors) {
      String gui_id = "br_" + sensor + "_sensorDisabled";
      if (controlMap.containsKey(gui_id)) {
        MCConfigComposite control = controlMap.get(gui_id);
        if (control instanceof MCLabelledCheckBox) {
          disableChecks.put(sensor, (MCLabelledCheckBox) control);
        }
      }
    }

    // allSensors is the same list object as mutexSensors, so these adds extend the caller's list.
    List<String> allSensors = mutexSensors;
    allSensors.add("H2S");
    allSensors.add("CO");
    allSensors.add("LEL");
    allSensors.add("O2");
    for (String sensor : allSensors) {
      String gui_id = "br_" + sensor + "_sensorDisabled";
      if (controlMap.containsKey(gui_id)) {
        MCConfigComposite control = controlMap.get(gui_id);
        if (control instanceof MCLabelledCheckBox) {
          disableChecksAll.put(sensor, (MCLabelledCheckBox) control);
        }
      }
    }

    for (String sensor : disableChecksAll.keySet()) {
      final MCLabelledCheckBox checkBox = disableChecksAll.get(sensor);
      checkBox.addSelectionListener(new SelectionListener() {

        @Override
        public void widgetDefaultSelected(SelectionEvent arg0) {
        }

        @Override
        public void widgetSelected(SelectionEvent arg0) {
          // Only checking a box is tested; unchecking never triggers the count.
          if (checkBox.isSelected()) {
            int cnt = 0;
            for (String sensorToDisable : disableChecksAll.keySet()) {
              if (disableChecksAll.get(sensorToDisable).isSelected()) {
                cnt++;
              }
            }

            if (cnt >= 15) {
              checkBox.setValue(false);
              MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
              box.setMessage(dialogMsgResource.getMessage("AtleastOneMustbeEnabled"));
              box.open();
            }
          }
        }

      });
    }

  }

  /**
   * Returns true only when latching high alarms, force bump and IntelliFlash are on, stealth mode
   * is off, the flash interval is "1", and each core sensor passes its own condition below.
   */
  private boolean isATEXPerformanceCompliant(HashMap<String, MCConfigComposite> controlMap) {
    MCLabelledCheckBox latchingAlarm = (MCLabelledCheckBox) controlMap.get("br_deviceConf_latchingHighAlarms");
    MCLabelledCheckBox stealthMode = (MCLabelledCheckBox) controlMap.get("br_deviceConf_stealth_mode_enable");
    MCLabelledCheckBox ble = (MCLabelledCheckBox) controlMap.get("br_deviceConf_ble_enable");
    MCLabelledCheckBox nfc = (MCLabelledCheckBox) controlMap.get("br_deviceConf_nfc_enable");

    MCLabelledCheckBox forceBump = (MCLabelledCheckBox) controlMap.get("br_deviceConf_forceBump");
    MCLabelledCheckBox intelliFlash = (MCLabelledCheckBox) controlMap.get("br_deviceConf_IntelliFlash");
    MCLabelledSpinnerWUnitForBronco intelliFlashInterval = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_testOpts_confidenceFlashInterval");

    MCLabelledCheckBox lelDisabled = (MCLabelledCheckBox) controlMap.get("br_LEL_sensorDisabled");
    MCLabelledCheckBox h2sDisabled = (MCLabelledCheckBox) controlMap.get("br_H2S_sensorDisabled");
    MCLabelledCheckBox coDisabled = (MCLabelledCheckBox) controlMap.get("br_CO_sensorDisabled");
    MCLabelledCheckBox o2Disabled = (MCLabelledCheckBox) controlMap.get("br_O2_sensorDisabled");

    MCLabelledSpinnerWUnitForBronco h2sBumpInterval = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_H2S_bumpInterval");
    MCLabelledSpinnerWUnitForBronco coBumpInterval = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_CO_bumpInterval");
    MCLabelledSpinnerWUnitForBronco o2BumpInterval = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_O2_bumpInterval");
    MCLabelledSpinnerWUnitForBronco lelBumpInterval = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_LEL_bumpInterval");

    MCLabelledSpinnerWUnitForBronco lelLowAlarm = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_LEL_lowAlarm");
    MCLabelledSpinnerWUnitForBronco lelHighAlarm = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_LEL_highAlarm");

    boolean latchingOn = latchingAlarm.isSelected();
    boolean stealthOff = !stealthMode.isSelected();
    boolean forceBumpOn = forceBump.isSelected();
    boolean intelliFlashOn = intelliFlash.isSelected();
    boolean intelliFlashIntervalCondition = intelliFlashInterval.getNVPValue().equals("1");

    // H2S and CO pass with a bump interval of "1", or when the sensor is disabled.
    boolean h2sCondition = ((h2sBumpInterval.getNVPValue().equals("1") && !h2sDisabled.isSelected()) || h2sDisabled.isSelected());
    boolean coCondition = ((coBumpInterval.getNVPValue().equals("1") && !coDisabled.isSelected()) || coDisabled.isSelected());
    // O2 passes with a bump interval of "1" while enabled, or when disabled while LEL stays
    // enabled.
    boolean o2Condition = ((o2BumpInterval.getNVPValue().equals("1") && !o2Disabled.isSelected()) || (o2Disabled.isSelected() && !lelDisabled.isSelected()));
    // LEL passes with a bump interval of "1" and non-zero low and high alarms while enabled, or
    // when disabled while O2 stays enabled.
    boolean lelCondition = ((lelBumpInterval.getNVPValue().equals("1") && !lelLowAlarm.getNVPValue().equals("0") && !lelHighAlarm.getNVPValue()
        .equals("0") && !lelDisabled.isSelected()) || (!o2Disabled.isSelected() && lelDisabled.isSelected()));

    return (latchingOn && stealthOff && forceBumpOn && intelliFlashOn && intelliFlashIntervalCondition && h2sCondition && coCondition && o2Condition && lelCondition);
  }

  /**
   * Warns when the calibration interval is set to 0 or to 181 through 365; values above 365 raise
   * no warning here. Answering No restores the value from when the field gained focus and
   * refocuses it, while Yes marks the control confirmed so later focus losses skip the question.
   */
  private void addCalIntervalListener(HashMap<String, MCConfigComposite> controlMap, String gas) {
    final MCLabelledSpinnerWUnitForBronco calIntervalControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gas + "_calInterval");
    calIntervalControl.addFocusListener(new FocusListener() {

      // Starts at "180" and is replaced with the current value each time the field gains focus.
      String origianlValue = "180";

      public void focusLost(FocusEvent arg0) {
        if (!calIntervalControl.isConfirmed()) {
          try {
            int value = Integer.valueOf(calIntervalControl.getNVPValue());
            if (value == 0 || (value > 180 && value <= 365)) {
              // Display.getCurrent is the UI thread's display here, so syncExec runs the question
              // straight away.
              Display.getCurrent().syncExec(new Runnable() {
                public void run() {
                  MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO);
                  box.setMessage(dialogMsgResource.getMessage("CalIntervalWarning"));
                  int result = box.open();
                  if (result == SWT.NO) {
                    calIntervalControl.setNVPValue(origianlValue);
                    calIntervalControl.setFocus();
                  } else {
                    calIntervalControl.setConfirmed(true);
                  }
                }
              });
            }
          } catch (Exception e) {
            log.error("Error: ", e);
          }
        }

      }

      public void focusGained(FocusEvent fe) {
        origianlValue = calIntervalControl.getNVPValue();
      }

    });
  }

  /**
   * The normal O2 pair uses the O2-specific swap listener, and each field gets its own listener
   * instance referring to both fields.
   */
  private void addO2LowHighAlarmSwapListener(HashMap<String, MCConfigComposite> controlMap) {
    MCLabelledSpinnerWUnitForBronco lowAlarmControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_O2_lowAlarm");
    MCLabelledSpinnerWUnitForBronco highAlarmControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_O2_highAlarm");
    lowAlarmControl.addFocusListener(new O2LowHighAlarmSwapListenerForBronco(lowAlarmControl, highAlarmControl));
    highAlarmControl.addFocusListener(new O2LowHighAlarmSwapListenerForBronco(lowAlarmControl, highAlarmControl));
  }

  /**
   * The inert O2 pair uses the non-O2 listener type, the same one the other gases get.
   */
  private void addO2InertLowHighAlarmSwapListener(HashMap<String, MCConfigComposite> controlMap) {
    MCLabelledSpinnerWUnitForBronco inertLowAlarmControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_O2_lowAlarmInert");
    MCLabelledSpinnerWUnitForBronco inertHighAlarmControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_O2_highAlarmInert");
    inertLowAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListenerForBronco(inertLowAlarmControl, inertHighAlarmControl));
    inertHighAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListenerForBronco(inertLowAlarmControl, inertHighAlarmControl));
  }

  /**
   * Gives one gas's low and high alarm fields a listener each, both bound to the same pair.
   */
  private void addNoneO2LowHighAlarmSwapListener(HashMap<String, MCConfigComposite> controlMap, String gas) {
    MCLabelledSpinnerWUnitForBronco lowAlarmControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gas + "_lowAlarm");
    MCLabelledSpinnerWUnitForBronco highAlarmControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_" + gas + "_highAlarm");
    lowAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListenerForBronco(lowAlarmControl, highAlarmControl));
    highAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListenerForBronco(lowAlarmControl, highAlarmControl));
  }

  /**
   * Keeps the LEL and IRLEL volume conversion controls in step in both directions through
   * selection and modify listeners.
   */
  private void addLELVolCvtListener(HashMap<String, MCConfigComposite> controlMap, String lel, String irlel) {
    MCLabelledSpinnerWUnitForBronco dropdownControl1 = (MCLabelledSpinnerWUnitForBronco) controlMap.get("br_LEL_volCvt");
    MCLabelledDropDown dropdownControl2 = (MCLabelledDropDown) controlMap.get("br_IRLEL_volCvt");

    dropdownControl1.addChangeListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent arg0) {
      }

      public void widgetSelected(SelectionEvent arg0) {
        String value = dropdownControl1.getNVPValue();
        dropdownControl2.setNVPValue(value);
      }
    });

    dropdownControl1.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent arg0) {
        String value = dropdownControl1.getNVPValue();
        dropdownControl2.setNVPValue(value);
      }
    });

    dropdownControl2.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent arg0) {
        String value = dropdownControl2.getNVPValue();
        dropdownControl1.setNVPValue(value);
      }
    });

  }

  /**
   * Enables the interval field for any IntelliFlash mode other than index 0, checked on each
   * notify.
   */
  private void addIntelliFlashModeListener(HashMap<String, MCConfigComposite> controlMap, String dropdownId, String textBoxId) {
    final MCLabelledDropDown dropdownControl = (MCLabelledDropDown) controlMap.get(dropdownId);
    final MCLabelledSpinnerWUnitForBronco confidenceBeepIntervalControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get(textBoxId);

    dropdownControl.addEventListener(new EventListener() {

      @Override
      public void notify(Object data) {
        if (dropdownControl.getSelectionIndex() != 0) {
          confidenceBeepIntervalControl.setEnabled(true);
        } else {
          confidenceBeepIntervalControl.setEnabled(false);
        }
      }
    });
  }

  /**
   * Enables the interval field while the checkbox is selected and disables it otherwise, checked
   * on each notify.
   */
  private void addConfidenceBeepListener(HashMap<String, MCConfigComposite> controlMap, String checkboxId, String textBoxId) {
    final MCLabelledCheckBox confidenceBeepControl = (MCLabelledCheckBox) controlMap.get(checkboxId);
    final MCLabelledSpinnerWUnitForBronco confidenceBeepIntervalControl = (MCLabelledSpinnerWUnitForBronco) controlMap.get(textBoxId);

    confidenceBeepControl.addEventListener(new EventListener() {
      @Override
      public void notify(Object data) {
        if (confidenceBeepControl.isSelected()) {
          confidenceBeepIntervalControl.setEnabled(true);
        } else {
          confidenceBeepIntervalControl.setEnabled(false);
        }
      }
    });
  }

  /**
   * Called after a retrieve or file load; both save buttons start disabled in
   * applySecuritySettings.
   */
  private void turnOnSaveButton() {
    btnSaveB.setEnabled(true);
    btnSaveToFileB.setEnabled(true);
  }

  /**
   * Passes each alarm control's current value and four numeric bounds to its addFocusListener
   * overload for H2S, CO, COH, O2 and LEL.
   */
  private void applyAlarmLimit() {
    ConfigBuilder cfgBuilder = controls.get(0);
    MCLabelledSpinnerWUnitForBronco h2sLowControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_H2S_lowAlarm");
    MCLabelledSpinnerWUnitForBronco h2sHighControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_H2S_highAlarm");
    h2sLowControl.addFocusListener(h2sLowControl.getNVPValue(), 0d, 2000d, 1.0d, 14.0d);
    h2sHighControl.addFocusListener(h2sHighControl.getNVPValue(), 0d, 2000d, 1.0d, 14.0d);

    MCLabelledSpinnerWUnitForBronco coLowControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_CO_lowAlarm");
    MCLabelledSpinnerWUnitForBronco coHighControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_CO_highAlarm");
    coLowControl.addFocusListener(coLowControl.getNVPValue(), 0d, 1000d, 1.0d, 9.0d);
    coHighControl.addFocusListener(coHighControl.getNVPValue(), 0d, 1000d, 1.0d, 9.0d);

    MCLabelledSpinnerWUnitForBronco cohLowControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_COH_lowAlarm");
    MCLabelledSpinnerWUnitForBronco cohHighControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_COH_highAlarm");
    cohLowControl.addFocusListener(cohLowControl.getNVPValue(), 0d, 1000d, 1.0d, 9.0d);
    cohHighControl.addFocusListener(cohHighControl.getNVPValue(), 0d, 1000d, 1.0d, 9.0d);

    MCLabelledSpinnerWUnitForBronco o2LowControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_O2_lowAlarm");
    MCLabelledSpinnerWUnitForBronco o2HighControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_O2_highAlarm");
    o2LowControl.addFocusListener(o2LowControl.getNVPValue(), 0d, 300d, 205.0d, 213.0d);
    o2HighControl.addFocusListener(o2LowControl.getNVPValue(), 0d, 300d, 205.0d, 213.0d);

    MCLabelledSpinnerWUnitForBronco lelLowControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_LEL_lowAlarm");
    MCLabelledSpinnerWUnitForBronco lelHighControl = (MCLabelledSpinnerWUnitForBronco) cfgBuilder.getMcconfigControlMap().get("br_LEL_highAlarm");
    lelLowControl.addFocusListener(lelLowControl.getNVPValue(), 0d, 60d, 1.0d, 3.0d);
    lelHighControl.addFocusListener(lelHighControl.getNVPValue(), 0d, 60d, 1.0d, 3.0d);
  }

  /**
   * Mutable key/value holder; both fields start as null until their setters are called.
   */
  public class xmlKeyValuePair {

    private String key;
    private String Value;

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public String getValue() {
      return Value;
    }

    public void setValue(String value) {
      this.Value = value;
    }
  }

}
