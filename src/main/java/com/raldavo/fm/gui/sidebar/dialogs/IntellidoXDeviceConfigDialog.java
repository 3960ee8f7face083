/*
 * Builds a modal SWT dialog with one tab per dock device type and a row of action buttons. It
 * loads a combined configuration file into those tabs and writes the tabs back out as one file of
 * tagged sections. Loading goes through getValuesByDevice, which splits the file into text
 * sections by tag and also cuts out raw byte blocks for MC, MX, WR and BR; per-device loaders then
 * parse each part into its widget. Saving calls the per-device save methods in a fixed order: the
 * first one truncates the file and the rest append. Time zone and DST state lives in the static
 * mapTimeZoneBinding, which the loaders update and the save methods and initDataBindings read.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.BWClipConfigConverter;
import com.raldavo.fm.device.BWClipDockConfigConverter;
import com.raldavo.fm.device.BroncoDockConfigConverter;
import com.raldavo.fm.device.ConfigFileManager;
import com.raldavo.fm.device.Connex1ConfigConverter;
import com.raldavo.fm.device.Connex1DockConfigConverter;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.WVRDockConfigConverter;
import com.raldavo.fm.device.communication.encryption.BroncoEncrypter;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.intellidoXimport.IntellidoXBootloaderDialog;
import com.raldavo.fm.gui.intellidoXimport.IntellidoXResetLogsDialog;
import com.raldavo.fm.gui.intellidoXimport.IntellidoXResetPasswordDialog;
import com.raldavo.fm.gui.tableview.dialogs.IntellidoxFactoryDialog;
import com.raldavo.fm.gui.tableview.dialogs.IntellidoxTimeConfirmationDialog;
import com.raldavo.fm.gui.widgets.BWClipIntelliDoXConfigWidget;
import com.raldavo.fm.gui.widgets.BWClipIntelliDoXWidget;
import com.raldavo.fm.gui.widgets.BroncoIntelliDoXConfigWidget;
import com.raldavo.fm.gui.widgets.BroncoIntelliDoXWidget;
import com.raldavo.fm.gui.widgets.Connex1IntellidoXWidget;
import com.raldavo.fm.gui.widgets.LabeledCheckBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.LabeledNumberTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledStringTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledTextBoxWidgetForAlarmSetPoint;
import com.raldavo.fm.gui.widgets.MicroclipIntelliDoXWidget;
import com.raldavo.fm.gui.widgets.TimeZoneSelectorWidget;
import com.raldavo.fm.gui.widgets.WolverineIntelliDoXWidget;
import com.raldavo.fm.gui.xmlconfig.ConfigBuilder;
import com.raldavo.fm.gui.xmlconfig.widgets.IMCUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCConfigComposite;
import com.raldavo.fm.model.DaylightSaving;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.ConversionUtil;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;
import com.raldavo.parser.BroncoConfigParser;
import com.raldavo.parser.BroncoDockConfigParser;
import com.raldavo.parser.WVRConfigParser;
import com.raldavo.parser.WVRDockConfigParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeansObservables;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

@SuppressWarnings("unused")
public class IntellidoXDeviceConfigDialog
{
    private static final int CX1_TAB_INDEX = 0;

    private static final int BWCLIP_TAB_INDEX = 1;

    /**
     * Base name offered by the save-to-file dialog, which appends ".cof" to it, so the proposed
     * file is ICF_00_000.cof.
     */
    private static final String INTELLIDOXCONFIGFILENAME = "ICF_00_000";

    /**
     * Owner shell. The dialog shell is created as its child, open() centres on it, and the
     * sub-dialogs opened from the button row use it as their parent rather than this dialog's
     * shell.
     */
    private Shell parent;
    /**
     * Message bundle for every localized dialog text; it is static, so all instances share it.
     */
    static final ResourceLocator dialogMsgResource = MessageResourceFactory
            .getDialogMessageResource();
    Logger log = Logger
            .getLogger("IntellidoXDeviceConfigDialog");
    /**
     * File name that loadFromDefaultFile joins to the directory from the config.data.device
     * property. Both the initial load in init() and the reset-to-default button read it.
     */
    private static final String DEFAULT_CONFIG_FILE = "defaultIntellidoXCFG.BWT";
    /**
     * Temp file in the python.output.directory folder. loadMicroclipTab writes mcBytes into it so
     * that ConfigFileManager can parse the MicroClip block from disk.
     */
    private static final String DEFAULT_MICROCLIP_TEMP_FILE = "MCTemp.cof";
    private static final String TEMP_MICROCLIP_TEMP_FILE = "MXTemp.cof";
    
    
    private Composite topComp;
    private ScrolledComposite scrolledComp;
    private LabeledStringTextBoxWidget securityKeyTextBox;
    private LabeledStringTextBoxWidget ssidTextBox;
    /**
     * One widget per tab. connex1ngDockWidget and brcDockWidget exist only when the matching
     * SecurityModel flag is set, and every call path in this class that reaches them checks that
     * same flag first.
     */
    Connex1IntellidoXWidget connex1ngDockWidget;
    BWClipIntelliDoXWidget bwClipngDockWidget;
    private MicroclipIntelliDoXWidget microclipDockWidget;
    WolverineIntelliDoXWidget wvrDockWidget;
    
    BroncoIntelliDoXWidget brcDockWidget;
    private BroncoIntelliDoXConfigWidget briDoxConfigWidget;

    protected boolean success;

    /**
     * The dialog's own shell, created in init(). init() must therefore run before open(),
     * setSerialNumber() or any load method, because each of these touches selectSH.
     */
    Shell selectSH;
    /**
     * Set by setSerialNumber. Every file load resets it to the empty string.
     */
    String dockSerialNumber;

    /**
     * Tab folder on which the device widgets are constructed, in creation order.
     */
    private CTabFolder deviceFolder;

    // Raw config sections read from the IntellidoX configuration file
    private byte[] mcBytes;
    /**
     * Filled by getValuesByDevice with 218 raw bytes read straight after an MX section's start
     * line, in the same way mcBytes receives 111 bytes.
     */
    private byte[] mxBytes;
    /**
     * WR config block cut out of the file by byte position in getValuesByDevice. It is reset to
     * null on every read, so loadWVRTab parses it only when the current file holds one.
     */
    private byte[] wrBytes;
    /**
     * BR block cut out the same way. loadBRTab decrypts it before parsing; it also resets to null
     * on each read.
     */
    private byte[] brBytes;

    /**
     * Time zone and DST models keyed by device constant. The static block below fills five
     * entries, and because the map is static, every dialog instance and initDataBindings share the
     * same objects. The loaders copy dock DaylightSavings and Timezone values into these models,
     * saveWVRForFile and saveBRForFile read them to build their parsers, and the date/time button
     * checks the BC entry.
     */
    public static Map<Integer, DaylightSaving> mapTimeZoneBinding = new HashMap<Integer, DaylightSaving>();

    public IntellidoXDeviceConfigDialog()
    {
        super();
    }

    /**
     * Keeps only the parent shell. No widgets exist until init() runs.
     */
    public IntellidoXDeviceConfigDialog(Shell shell)
    {
        super();
        this.parent = shell;
    }

    /**
     * Centres the dialog over the parent and runs an SWT event loop until the dialog shell is
     * disposed, then always returns null. For a parent at (100, 50) sized 1200x800 and the
     * 1000x670 shell that init() sets, the location is ((1200-1000)/2+100, (800-670)/2+50) = (200,
     * 115).
     */
    public Object open()
    {
        Display display = parent.getDisplay();
        
        selectSH.layout();

        Rectangle parentSize = parent.getBounds();

        Rectangle mySize = selectSH.getBounds();

        int locationX, locationY;
        locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        selectSH.setLocation(new Point(locationX, locationY));

        selectSH.open();
        while (!selectSH.isDisposed())
        {
            // The caller blocks here until the shell closes while events keep being dispatched.
            // sleep() waits for the next event whenever the queue is empty.
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }

        return null;
    }

    /**
     * Stores the serial number and shows it after the localized title. The loaders pass the empty
     * string, which leaves the title followed by a single space.
     */
    public void setSerialNumber(String serialNumber)
    {
        this.dockSerialNumber = serialNumber;
        selectSH.setText(dialogMsgResource.getMessage("IntelliDoXDeviceConfiguration")
                + " " + serialNumber);
    }

    /**
     * Builds the whole dialog in order: the shell, a scrolled area holding the device tab folder,
     * a load of the default file into the tabs, packing, and finally the bottom row of nine
     * buttons. The shell comes first because the load calls setSerialNumber, which writes to
     * selectSH.
     */
    public void init()
    {
        // Modal to the whole application and resizable. The fixed 1000x670 size set below is the
        // size open() uses when centring.
        selectSH = new Shell(parent, SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);
        
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 0;
        gridLayout.numColumns = 1;
        selectSH.setLayout(gridLayout);
        selectSH.setSize(1000, 670);
        selectSH.layout();

        selectSH.setText(dialogMsgResource
                .getMessage("IntelliDoXDeviceConfiguration"));
        // create panel layer
        scrolledComp = new ScrolledComposite(selectSH, SWT.H_SCROLL | SWT.V_SCROLL);
        // Only the vertical bar's step changes: each arrow click scrolls by 10 pixels.
        ScrollBar verticalBar = scrolledComp.getVerticalBar();
        
        
            verticalBar.setIncrement(10);     
        
        GridData scrolledGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        
      
            scrolledGridData.horizontalAlignment = GridData.CENTER;
        
        
        GridData topGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        
       
            topGridData.verticalAlignment = GridData.CENTER;
            topGridData.horizontalAlignment = GridData.CENTER;
        
        
        
        scrolledComp.setLayoutData(scrolledGridData);
        // topComp is the scrolled content. setContent makes the ScrolledComposite show and scroll
        // it, and its size comes from the pack() calls after loading.
        topComp = new Composite(scrolledComp, SWT.NONE);
        topComp.setLayout(new GridLayout());
        topComp.setLayoutData(topGridData);
        scrolledComp.setContent(topComp);
        

        // The device widgets below are constructed on this folder in this order: Connex1 if
        // enabled, BWClip, MicroClip, Wolverine, then Bronco if enabled. The Connex1 and Bronco
        // widgets depend on SecurityModel flags; the other three are always built.
        deviceFolder = new CTabFolder(topComp, SWT.H_SCROLL | SWT.V_SCROLL);
        deviceFolder.setSimple(false);

        deviceFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor,
                FMConstants.colorPercentage, true); // required for special color

        if (SecurityModel.CONNEX1_ENABLED)
        {
            connex1ngDockWidget = new Connex1IntellidoXWidget(deviceFolder);
        }
        bwClipngDockWidget = new BWClipIntelliDoXWidget(deviceFolder);
        
        microclipDockWidget = new MicroclipIntelliDoXWidget(deviceFolder);
        
        wvrDockWidget=new WolverineIntelliDoXWidget(deviceFolder);
        
        
      if(SecurityModel.BRONCO_ENABLED)
    {
        brcDockWidget=new BroncoIntelliDoXWidget(deviceFolder);
    }
        deviceFolder.setSelection(0);

        Util.getApplicationProperties("config.data.device");
        
        // Runs before the pack() calls below. A failure is logged and reported against the dialog
        // shell, and construction carries on with whatever values the tabs hold.
        try
        {
            loadFromDefaultFile();
        } 
        catch (FMApplicationException e)
        {
            log.error("Error: ",e);
            ApplicationExceptionHandler.handle(selectSH, e);
        }
        
        // Packing after the load sizes the scrolled content to the populated tabs.
        topComp.pack();
        scrolledComp.pack();

        Composite bottomComp = new Composite(selectSH, SWT.BORDER);
        GridLayout bottomLayout = new GridLayout();
        // Nine columns for the nine buttons added below, so they sit in one row.
        bottomLayout.numColumns = 9;
        bottomComp.setLayout(bottomLayout);
        bottomComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Button saveToIDOX = new Button(bottomComp, SWT.NONE);
        saveToIDOX.setText(dialogMsgResource.getMessage("SaveToIntellidoX"));
        // Writing to the device itself is delegated to DeviceSaveListener, which receives this
        // dialog instance.
        saveToIDOX.addSelectionListener(new DeviceSaveListener(this));

        Button retrieveB = new Button(bottomComp, SWT.NONE);
        retrieveB.setText(dialogMsgResource.getMessage("LoadIntelliDoXConfiguration"));
        // Opens the configuration file selection dialog, passing this instance to it, and
        // refocuses this dialog once it returns.
        retrieveB.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                new IntelliDoXConfigFileSelectionDialog(selectSH, IntellidoXDeviceConfigDialog.this).open();
                
                selectSH.setFocus();
            }
        });

        Button saveToFileB = new Button(bottomComp, SWT.NONE);
        saveToFileB.setText(dialogMsgResource.getMessage("save_to_file"));
        // Writes every tab into one .cof file. Connex1 is validated first, so an
        // FMApplicationException from validation aborts before any file dialog opens and is shown
        // through the Connex1 widget in the catch below.
        saveToFileB.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                try
                {
                    if (SecurityModel.CONNEX1_ENABLED) {
                        connex1ngDockWidget.validate();
                    }
                    // SWT.SAVE dialog that proposes ICF_00_000.cof and filters on *.cof or all
                    // files.
                    FileDialog fileDialog = new FileDialog(selectSH, SWT.SAVE);
                    fileDialog.setText(dialogMsgResource
                            .getMessage("DirectDeviceConfig.save_to_file_title"));
                    fileDialog.setFilterExtensions(new String[] {"*.cof", "*.*"});
                    fileDialog.setFileName(INTELLIDOXCONFIGFILENAME + ".cof");

                    String fileName = fileDialog.open();
                    // Loops until a name is chosen and the file is written, or until the user
                    // cancels and fileName becomes null. Answering No to the overwrite prompt
                    // reopens the dialog and checks the new name again; the break after the last
                    // save ends the loop.
                    while (fileName != null) {

                        File checkExist2 = new File(fileName);
                    
                        if (checkExist2.exists()) {
                            MessageBox mb = new MessageBox(selectSH, SWT.YES
                                | SWT.NO | SWT.ICON_QUESTION);
                            mb.setMessage(dialogMsgResource.getMessage("SaveToExistingFile"));
                    
                            if (mb.open() == SWT.NO) {
                    
                                fileName = fileDialog.open();
                                continue;
                            }
                        }
                    
                        // Order matters here. saveC1ForFile opens the file without append and so
                        // truncates it; saveBCForFile truncates only when Connex1 is disabled;
                        // every later section appends. Moving a call changes which section starts
                        // the file and can wipe the sections written before it.
                        if (SecurityModel.CONNEX1_ENABLED) {
                    
                            Map<String, String> values = connex1ngDockWidget.getFactory().getValues();
                    
                            // AppUtil filters the full value map with the "Updatable" marker
                            // before conversion. The same filter is applied to each device below.
                            Map<String, String> valuesToUpdate = AppUtil.extractNGFMUpdatedFields(values, "Updatable");
                    
                            saveC1ForFile(valuesToUpdate, fileName);
                    
                        }
                    
                        Map<String, String> values = bwClipngDockWidget.getFactory().getValues();
                        Map<String, String> valuesToUpdate = AppUtil.extractNGFMUpdatedFields(values, "Updatable");
                        saveBCForFile(valuesToUpdate, fileName);
                    
                        // save WR
                        values = wvrDockWidget.getFactory().getValues();
                        valuesToUpdate = AppUtil.extractNGFMUpdatedFields(values, "Updatable");
                    
                        saveWVRForFile(valuesToUpdate, fileName);
                    
                        // Save BR
                        if (SecurityModel.BRONCO_ENABLED) {
                        
                            values = brcDockWidget.getFactory().getValues();
                    
                            valuesToUpdate = AppUtil.extractNGFMUpdatedFields(values, "Updatable");
                    
                            // The BLE pairing PIN must be exactly six characters. Otherwise a
                            // warning is shown and the handler returns before writing the BR and
                            // MC sections, so the file keeps only the sections already written
                            // above.
                            if (
                                valuesToUpdate.containsKey("ble_pairing") && 
                                valuesToUpdate.get("ble_pairing").length() != 6) {
                    
                                MessageBox mb = new MessageBox(selectSH, SWT.ICON_WARNING | SWT.OK);
                    
                                mb.setMessage(dialogMsgResource.getMessage("PIN_validation"));
                    
                                mb.open();
                                return;
                            }
                    
                            // Invert the AtexPerformanceCompliance values
                            for (String key : valuesToUpdate.keySet()) {
                                // Any key containing AtexPerformanceCompliance is flipped: "0"
                                // becomes "1" and every other value becomes "0". put() on a key
                                // that is already present does not change the map's structure, so
                                // replacing values while iterating keySet() is allowed.
                                if (key.contains("AtexPerformanceCompliance")) {
                                    String oldValue = valuesToUpdate.get(key);
                                    String newValue = "0";
                                    if (oldValue.equals(newValue)) {
                                        newValue = "1";
                                    }
                                    valuesToUpdate.put(key, newValue);
                                }
                            }
                    
                            saveBRForFile(valuesToUpdate, fileName);
                        }
                    
                        // Save MC
                        saveMCForFile(fileName);
                    
                        break;
                    }
                }
                catch (FMApplicationException e)
                {
                    // Errors of this type are reported through the Connex1 widget, which is
                    // switched to its third tab first. When Connex1 is disabled, nothing is shown.
                    if (SecurityModel.CONNEX1_ENABLED) 
                    {
                        connex1ngDockWidget.setFolderSelection(2);
                        connex1ngDockWidget.handleError(e);
                    }
                }
                catch (Exception e)
                {
                    // Any other failure, including I/O and parse errors from the save methods, is
                    // reported with the generic ErrorInIXSetting message.
                    ApplicationExceptionHandler.handle(selectSH,
                            new FMApplicationException("ErrorInIXSetting"));

                }

                selectSH.setFocus();
            }
        });


        Button bootloadB = new Button(bottomComp, SWT.NONE);
        bootloadB.setText(dialogMsgResource.getMessage("Bootloader"));
        bootloadB.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // BusyIndicator shows the busy cursor while the runnable runs. The sub-dialog is
                // parented to the main shell, not to this dialog.
                BusyIndicator.showWhile(selectSH.getDisplay(), new Runnable() {
                    public void run() {
                        IntellidoXBootloaderDialog dialog = new IntellidoXBootloaderDialog(parent);
                        dialog.open();

                    }
                });

                selectSH.setFocus();
            }
        });

        
        Button setDatetimeB = new Button(bottomComp, SWT.NONE);
        setDatetimeB.setText(dialogMsgResource.getMessage("IntelliDoXSetDatetime"));
        setDatetimeB.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent event)
            {
                BusyIndicator.showWhile(selectSH.getDisplay(), new Runnable (){
                    public void run()
                    {
                        deviceFolder.getSelection().getText();
                        
                            // The date/time confirmation always uses the Devices.BC entry, whichever tab
                            // is selected.
                            DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.BC);
                        
                        // The confirmation dialog opens only when the BC model has a time zone.
                        // resetDaylightSavings sets it to the UTC value, so after a default load
                        // it is not null.
                        if( daylightSaving.getTimeZone() != null)
                        {
                            new IntellidoxTimeConfirmationDialog(parent, SWT.APPLICATION_MODAL).open();
                        }
                    }
                        });
                selectSH.setFocus();
            }
        });
        

        Button resetPasswordB = new Button(bottomComp, SWT.NONE);
        resetPasswordB.setText(dialogMsgResource.getMessage("ResetPassword"));
        resetPasswordB.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                BusyIndicator.showWhile(selectSH.getDisplay(), new Runnable() {
                    public void run() {
                        IntellidoXResetPasswordDialog dialog = new IntellidoXResetPasswordDialog(parent);
                        dialog.open();
                    }
                });

                selectSH.setFocus();
            }
        });

        Button resetToDefaultB = new Button(bottomComp, SWT.NONE);
        resetToDefaultB.setText(dialogMsgResource.getMessage("ResetAllToDefault"));
        resetToDefaultB.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                try {
                    // Resets every DST model and reloads the default file into all tabs, replacing
                    // unsaved edits. Errors are reported against the parent shell.
                    loadFromDefaultFile();
                } catch (FMApplicationException e) {
                    ApplicationExceptionHandler.handle(parent, e);
                }
            }
        });

        Button resetLogB = new Button(bottomComp, SWT.NONE);
        resetLogB.setText(dialogMsgResource.getMessage("reset_logs"));
        resetLogB.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                BusyIndicator.showWhile(selectSH.getDisplay(), new Runnable() {
                    public void run() {
                        new IntellidoXResetLogsDialog(parent).open();
                    }
                });

                selectSH.setFocus();
            }
        });

        Button factoryB = new Button(bottomComp, SWT.NONE);
        factoryB.setText(dialogMsgResource.getMessage("set_factory_settings"));
        factoryB.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The factory dialog opens modal on the main shell, without the busy cursor that
                // the other sub-dialogs use.
                new IntellidoxFactoryDialog(parent, SWT.APPLICATION_MODAL).open();
                selectSH.setFocus();
            }
        });

        // With system config setting 0, the reset-logs and factory buttons are hidden. Any other
        // value shows all nine buttons.
        switch (SecurityModel.getSystemConfigSetting()) {
        case 0:
            resetLogB.setVisible(false);
            factoryB.setVisible(false);
            break;
        default:
            break;
        }

    }

    /**
     * Creates or truncates fileName, then writes the C1 section (converter output between tags
     * built from Devices.getShortText) followed by the C1 dock section. The dock section is the
     * ICAP string of the dock values plus two appended entries, the local DST record and the UTC
     * offset. No line break follows the closing dock tag, which is why saveBCForFile starts with
     * newLine() when it appends after this method.
     */
    final void saveC1ForFile(Map<String, String> values, String fileName) throws ParseException, IOException, UnsupportedEncodingException {
        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
            
            writer.write("<" + Devices.getShortText(Devices.C1) + ">");
            writer.newLine();
            String convertMapToDockConfigString = new Connex1ConfigConverter()
                    .convertMapToDockConfigString(values);
            
            writer.write(convertMapToDockConfigString);


            writer.write("</" + Devices.getShortText(Devices.C1) + ">");
            writer.newLine();
            writer.write("<" + Devices.getShortText(Devices.C1) + "Dock" + ">");
            writer.newLine();    
            
            Map<String, String> dockValues = connex1ngDockWidget.getDockValues();
            
            convertMapToDockConfigString =  new Connex1DockConfigConverter().mapToICAP(dockValues);
            writer.write(convertMapToDockConfigString);
            
            //Save localtime DST
            writer.write(addLocalDST(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
            
            //Add UTC offset in minutes
            writer.write(addUTCOffsetInMins(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
            
            writer.newLine();
            writer.write("</" + Devices.getShortText(Devices.C1) + "Dock" + ">");

        }
        finally
        {
            // Closing flushes the buffered text. An IOException raised by close is swallowed, so
            // only errors from the writes themselves reach the caller.
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {

                }
            }
        }
    }

    /**
     * Appends the MicroClip section in three separately opened passes: a text header ending in
     * "<CONFIG USER>", then the raw config bytes, then the text trailer and the dock section. Each
     * stream is closed before the next one opens, so the parts land in order. Returns SWT.NO
     * without writing anything when the checkUpdatable prompt is answered No, and SWT.YES
     * otherwise.
     */
    @SuppressWarnings("resource")
    final int saveMCForFile(String fileName) throws ParseException, IOException, UnsupportedEncodingException
{
    byte[] bytes = null;
    try
    {
        ConfigBuilder xmlConfig = microclipDockWidget.getXMLConfig();
        
        // The user can cancel here when changed settings would need reprogramming; see
        // checkUpdatable.
        int result = checkUpdatable(Devices.MC, xmlConfig);
        if (result == SWT.NO)
        {
            return result;
        }

        // Visible name-value pairs plus the widget's hidden values, adjusted by Util, are what
        // ConfigFileManager turns into the byte block for the MC short text.
        HashMap<String, String> allValues = xmlConfig.getNVPValues();
        allValues.putAll(microclipDockWidget.getHiddenValues());
        ConfigFileManager configFileManager = new ConfigFileManager();
        Util.adjustMicroClipXTBaselineBlankingMax(allValues);
        bytes = configFileManager.getConfigBytesForIdoxConfig(allValues, Devices
                .getShortText(Devices.MC));
    }
    catch (FMApplicationException e)
    {
        log.error("Error: ",e);
    }
    BufferedWriter writer = null;
    try
    {
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));
        writer.newLine();
        writer.write("<" + Devices.getShortText(Devices.MC) + ">");
        writer.newLine();
        // No newLine() follows this header, so the raw bytes come right after it. Its 13
        // characters are exactly what getValuesByDevice skips before reading the 111-byte block.
        writer.write("<CONFIG USER>");
    }
    finally
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {

            }
        }
    }

    FileOutputStream fos = null;
    try
    {
        // Opened in append mode after the header writer has been closed and flushed, so the bytes
        // follow the header.
        fos = new FileOutputStream(fileName, true);
        
        fos.write(bytes);
        fos.flush();
    }
    finally
    {
        if (fos != null)
        {
            try
            {
                fos.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    try
    {
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));
        writer.newLine();
        writer.write("</" + Devices.getShortText(Devices.MC) + ">");
        writer.newLine();
        writer.write("<" + Devices.getShortText(Devices.MC) + "Dock" + ">");
        writer.newLine();
        
        Map<String, String> dockValues = microclipDockWidget.getDockValues();
        
        // The MicroClip dock values are converted with the BWClip dock converter, and the same
        // converter parses them again in loadMicroclipTab.
        String convertMapToDockConfigString = new BWClipDockConfigConverter().mapToICAP(dockValues);
        writer.write(convertMapToDockConfigString);
        
        //Save localtime DST
        writer.write(addLocalDST(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
        
        //Add UTC offset in minutes
        writer.write(addUTCOffsetInMins(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
        
        writer.newLine();
        writer.write("</" + Devices.getShortText(Devices.MC) + "Dock" + ">");


    }
    finally
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {

            }
        }

    }
    return SWT.YES;
}
    
    /**
     * Appends the encrypted config section, its CRC section and the dock section to fileName. Time
     * zone and DST for the parser come from mapTimeZoneBinding key Devices.BR.
     */
    final void saveBRForFile(Map<String, String> values, String fileName)
        throws ParseException, IOException, UnsupportedEncodingException {
    
        RandomAccessFile writer = null;
        try {
            // Adding values to config
            DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.BR);
    
            // RandomAccessFile in "rw" mode plus a seek to the current length acts as an append.
            // writeBytes keeps only the low byte of each char, so every text part is written one
            // byte per character.
            writer= new RandomAccessFile(fileName, "rw");
            writer.seek(writer.length());				
            writer.writeBytes("\r\n");
            
            writer.writeBytes("<" + Devices.getShortText(Devices.BR) + ">");
    
            writer.writeBytes("\r\n");
            // Gases whose values are stored under the shared "4R_" prefix; see the remapping loop
            // below.
            ArrayList<String> slot5Gases=new ArrayList<String>();
            slot5Gases.add("H2");
        
            slot5Gases.add("SO2");
            slot5Gases.add("CO2");
            slot5Gases.add("IRLEL");
            slot5Gases.add("NH3");
            slot5Gases.add("VOC");
            slot5Gases.add("CL2");
            slot5Gases.add("NO2");
            slot5Gases.add("HCN");
            slot5Gases.add("NO");
            slot5Gases.add("COH");
            
            String configBytes=null;
            Map<String, String> newValues =new HashMap<String, String>();
            // Built from the BR entry of mapTimeZoneBinding, which the static block creates, so
            // the time zone and DST flag come from whatever the BR dock load or the selector last
            // put there.
            BroncoConfigParser brConfig=new BroncoConfigParser(daylightSaving.getTimeZone(), daylightSaving.getEnableDST());
            
            
        
            // Gases of slot 5 are stored under the "4R_" prefix
            for(String splitKey:values.keySet())
            {
                
                // The gas name is the text before the first underscore. For example,
                // "SO2_Alarm1SetPoint" is stored as "4R_Alarm1SetPoint". Only the second
                // underscore-separated part is kept, and keys of other gases pass through
                // unchanged.
                if(slot5Gases.contains(splitKey.toString().split("_")[0]))
                {
                    newValues.put("4R_"+splitKey.toString().split("_")[1],values.get(splitKey));
                    
                }
                else
                {
                    newValues.put(splitKey,values.get(splitKey));
                }
            }
            BroncoEncrypter crypto=new BroncoEncrypter();
            // The plain text to encrypt is the header, the parser's ICAP config built from the
            // remapped keys, a CRLF, and the sensor config string built from the original,
            // unremapped values.
            configBytes="<CONFIG USER  >"+ brConfig.getICAPBytesConfiguration(newValues);    
        
        
            
            String brSensorConfigString= new BroncoDockConfigConverter().convertMapToBRSensorConfigString(values);
            String finalStringtoEncrypt=configBytes+"\r\n"+brSensorConfigString;
            log.info("BW Ultra iDox config length: "+finalStringtoEncrypt.length());
            int configLength= finalStringtoEncrypt.length();
            
            // Pad to a multiple of 8 characters for the encryption
            if((configLength%8)!=0)
            {
                // Appends 8 - length % 8 spaces. For example, a length of 1234 leaves a remainder
                // of 2, so 6 spaces bring it to 1240. The bound uses configLength, which does not
                // change inside the loop, so the count is fixed before the loop starts.
                for(byte b=0;b<(8-(configLength%8));b++)
                {
                finalStringtoEncrypt=finalStringtoEncrypt+' ';
                }
            }
            // EncryptPacket returns chars, and only their low bytes are written. loadBRTab
            // therefore widens each byte back to a char in the range 0-255 before decrypting.
            char[] encryptedChar=crypto.EncryptPacket(finalStringtoEncrypt.toCharArray(),finalStringtoEncrypt.length());
            byte[] finalString=new byte[encryptedChar.length];
        
            /*keep the low byte of each encrypted char*/
            for(int i = 0; i < encryptedChar.length; i++) {
              finalString[i]= (byte) (encryptedChar[i] & 0xFF);
            }
            writer.write(finalString);
            writer.writeBytes("\r\n");
            writer.writeBytes("</" + Devices.getShortText(Devices.BR) + ">");
    
          //Calculate the  CRC value for the encrypted bytes 
            String brCrcString=  new BroncoDockConfigConverter().calucalteCRCfromConfigString(finalString);
        
            writer.writeBytes("\r\n");
            writer.writeBytes("<" + Devices.getShortText(Devices.BR) + "CRC"+ ">");
            writer.writeBytes("\r\n");
            writer.writeBytes(brCrcString);
            writer.writeBytes("\r\n");
            writer.writeBytes("</" + Devices.getShortText(Devices.BR) + "CRC"+ ">");
            writer.writeBytes("\r\n");
            
            
            
            writer.writeBytes("<" + Devices.getShortText(Devices.BR) + "Dock" + ">");
            writer.writeBytes("\r\n");
            
            
            // The dock values are fetched twice from the widget: once for the ICAP string and once
            // for the Timezone and DaylightSavings entries used below.
            String convertMapToDockConfigString = new BroncoDockConfigConverter().mapToICAP(brcDockWidget.getDockValues());
            
            
            Map<String, String> dockValues = brcDockWidget.getDockValues();
            writer.writeBytes(convertMapToDockConfigString);
            // Save localtime DST
            writer.writeBytes(addLocalDST(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
            
            // Add UTC offset in minutes
            writer.writeBytes(addUTCOffsetInMins(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
            writer.writeBytes("\r\n");
            writer.writeBytes("</" + Devices.getShortText(Devices.BR) + "Dock" + ">");
    
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    log.error("Error: ",e);
                }
            }
    
        }
    
    }
    /**
     * Writes the BR config as the parser's plain ICAP hex string between tags, with no encryption
     * and no CRC section. The same dock section as in saveBRForFile follows, all appended through
     * a BufferedWriter opened in append mode.
     */
    private void  saveBRForFileOld(Map<String, String> values, String fileName) 
            throws ParseException, IOException, UnsupportedEncodingException 
        {
            
            BufferedWriter writer = null;
            try
            {
        
                DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.BR);
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                        fileName, true)));
                
                
                writer.newLine();
                writer.write("<" + Devices.getShortText(Devices.BR) + ">");
                writer.newLine();
                BroncoConfigParser brConfig=new BroncoConfigParser(daylightSaving.getTimeZone(), daylightSaving.getEnableDST());
                String convertMapToDockConfigString = brConfig.getICAPHexStringConfiguration(values);
                writer.write(convertMapToDockConfigString);
                
                writer.newLine();
                writer.write("</" + Devices.getShortText(Devices.BR) + ">");
                writer.newLine();
                
                writer.write("<" + Devices.getShortText(Devices.BR) + "Dock" + ">");
                writer.newLine();
                
                convertMapToDockConfigString = new BroncoDockConfigConverter().mapToICAP(brcDockWidget.getDockValues());
                Map<String, String> dockValues = brcDockWidget.getDockValues();
                writer.write(convertMapToDockConfigString);
                
                //Save localtime DST
                writer.write(addLocalDST(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
                
                //Add UTC offset in minutes
                writer.write(addUTCOffsetInMins(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
                
                writer.newLine();
                writer.write("</" + Devices.getShortText(Devices.BR) + "Dock" + ">");
            }
            finally
            {
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch (IOException e)
                    {
                        log.error("Error: ",e);
                    }
                }
        
            }
        }
    /**
     * Appends the WR config as the parser's plain ICAP hex string between tags, then the WR dock
     * section with the DST record and UTC offset, through a BufferedWriter in append mode.
     */
    private void  saveWVRForFileold(Map<String, String> values, String fileName) 
    throws ParseException, IOException, UnsupportedEncodingException 
{
    
    BufferedWriter writer = null;
    try
    {

        DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.WR);
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                fileName, true)));
        
        
        writer.newLine();
        writer.write("<" + Devices.getShortText(Devices.WR) + ">");
        writer.newLine();
        WVRConfigParser wvrConfig=new WVRConfigParser(daylightSaving.getTimeZone(), daylightSaving.getEnableDST());
        String convertMapToDockConfigString = wvrConfig.getICAPHexStringConfiguration(values);
        writer.write(convertMapToDockConfigString);
        
        writer.newLine();
        writer.write("</" + Devices.getShortText(Devices.WR) + ">");
        writer.newLine();
        
        writer.write("<" + Devices.getShortText(Devices.WR) + "Dock" + ">");
        writer.newLine();
        
        
        convertMapToDockConfigString = new WVRDockConfigConverter().mapToICAP(wvrDockWidget.getDockValues());
        Map<String, String> dockValues = wvrDockWidget.getDockValues();
        writer.write(convertMapToDockConfigString);
        
        //Save localtime DST
        writer.write(addLocalDST(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
        
        //Add UTC offset in minutes
        writer.write(addUTCOffsetInMins(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
        
        writer.newLine();
        writer.write("</" + Devices.getShortText(Devices.WR) + "Dock" + ">");
    }
    finally
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                log.error("Error: ",e);
            }
        }
        
    }
}
    /**
     * Appends the encrypted config section and the dock section to fileName. Time zone and DST for
     * the parser come from mapTimeZoneBinding key Devices.WR.
     */
    final void saveWVRForFile(Map<String, String> values, String fileName) 
            throws ParseException, IOException, UnsupportedEncodingException 
        {
            
            RandomAccessFile writer = null;
            try
            {
        
                DaylightSaving daylightSaving = mapTimeZoneBinding
                        .get(Devices.WR);
                // Appends by seeking to the end. The first thing written is a CRLF, which
                // separates this section from the closing BC dock tag that saveBCForFile leaves
                // without a line break.
                writer= new RandomAccessFile(fileName, "rw");
                writer.seek(writer.length());			
                
                writer.writeBytes("\r\n");
                writer.writeBytes("<" + Devices.getShortText(Devices.WR) + ">");
                writer.writeBytes("\r\n");
                
                WVRConfigParser wvrConfig = new WVRConfigParser(daylightSaving.getTimeZone(),
                        daylightSaving.getEnableDST());
                byte[] configBytes = wvrConfig.getICAPEncryptedBytesConfiguration(values);
                // Exactly 15 bytes, with two spaces before '>'. getValuesByDevice skips 6 bytes
                // for the start tag line and these 15 before reading wrBytes, and stops 2 bytes
                // before the closing tag, so the CRLF written after the config bytes must stay.
                writer.writeBytes("<CONFIG USER  >");
                writer.write(configBytes);
                writer.writeBytes("\r\n");
                writer.writeBytes("</" + Devices.getShortText(Devices.WR) + ">");
              writer.writeBytes("\r\n");
                
                
                writer.writeBytes("<" + Devices.getShortText(Devices.WR) + "Dock" + ">");
                writer.writeBytes("\r\n");
        
                String convertMapToDockConfigString = new WVRDockConfigConverter()
                        .mapToICAP(wvrDockWidget.getDockValues());
                Map<String, String> dockValues = wvrDockWidget.getDockValues();
                writer.writeBytes(convertMapToDockConfigString);
        
                // Save localtime DST
                writer.writeBytes(addLocalDST(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
        
                // Add UTC offset in minutes
                writer.writeBytes(addUTCOffsetInMins(dockValues.get("Timezone"), dockValues.get("DaylightSavings")));
                
                writer.writeBytes("\r\n");
                writer.writeBytes("</" + Devices.getShortText(Devices.WR) + "Dock" + ">");
            }
            finally
            {
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch (IOException e)
                    {
                        log.error("Error: ",e);
                    }
                }
        
            }
        }
    /**
     * Scans every control of the MicroClip XML config. A changed control counts as un-updatable
     * when it implements IMCUpdatable and reports false, and any changed control marks the config
     * as needing reprogramming. If the dock's AutoUpdateDeviceSettingOnInsertion value is not "1"
     * and something changed, a Yes/No prompt is shown and its answer is returned; otherwise the
     * result is SWT.YES.
     */
    private int checkUpdatable(int deviceType, ConfigBuilder builder) throws FMApplicationException, ParseException {
        HashMap<String, MCConfigComposite> controlMap = builder.getMcconfigControlMap();
        int unUpdatableCount = 0;
        boolean needsReprogramming = false;
        for (String guiId : controlMap.keySet()) {
            MCConfigComposite control = controlMap.get(guiId);
            if (control.getControlChanged()) {
                if (control instanceof IMCUpdatable) {
                    if (!((IMCUpdatable) control).getControlUpdatable()) {
                        unUpdatableCount++;
                    }
                }
                needsReprogramming = true;
            }
        }
        // Singular and plural message keys differ. With zero un-updatable changes, no warning is
        // shown.
        if (unUpdatableCount == 1) {
            showMessage(deviceType, unUpdatableCount, "ChangedItemUnupdatableMessageBoxTitle",
                    "ChangedItemUnupdatable");
        } else if (unUpdatableCount > 1) {
            showMessage(deviceType, unUpdatableCount, "ChangedItemsUnupdatableMessageBoxTitle",
                    "ChangedItemsUnupdatable");
        }

        boolean autoUpdateSettingOnDock = false;
        
        
            // Reads the MicroClip dock widget whatever deviceType is. deviceType only feeds the
            // warning text.
            autoUpdateSettingOnDock = microclipDockWidget.getDockValues()
                    .get("AutoUpdateDeviceSettingOnInsertion").equals("1");
        
        if (!autoUpdateSettingOnDock && needsReprogramming) {
            MessageBox mb = new MessageBox(selectSH, SWT.YES | SWT.NO | SWT.ICON_WARNING);
            
            
                mb.setMessage(dialogMsgResource.getMessage("UpdatedItemsNotReprogammable"));
            
            
            return mb.open();
        }
        return SWT.YES;
    }


    /**
     * Shows a warning parented to the main shell and passes the count and the device's display
     * text as the message arguments.
     */
    private void showMessage(int deviceType, int unUpdatableCount, String titleKey, String key) {
        ResourceLocator messageResource = MessageResourceFactory
                .getDialogMessageResource();
        MessageBox mb = new MessageBox(parent, SWT.ICON_WARNING);
        mb.setText(messageResource.getMessage(titleKey));
        mb.setMessage(messageResource.getMessage(key, new Object[] {
            String.valueOf(unUpdatableCount), Devices.getText(deviceType)}));
        mb.open();
    }

    /**
     * Builds one "233C=<hex>;" entry from getDST. When the time zone is "None" the value part is
     * empty, which gives "233C=;".
     */
    private String addLocalDST(String timezone, String enableDST) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("233C");
        buffer.append("=");
        buffer.append(getDST(timezone, enableDST));
        buffer.append(";");
        return buffer.toString();
    }

    /**
     * Builds "233A=<hex>;" from the zone's current offset to UTC in whole minutes, or from 0 when
     * the time zone is "None". The zone ID is the text after the double space; for example, "(UTC
     * +00:00)  Etc/UTC" yields "Etc/UTC".
     */
    private String addUTCOffsetInMins(String timezone, String enableDST) throws IOException {
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("233A");
        buffer.append("=");
        
        int utcOffsetInMins = 0;
        
        if(!"None".equals(timezone))//+ UTC offset in mins
        {
            
            String timeZone = timezone.split("  ")[1];
            DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
            
            // The offset is taken at the current instant, so a zone that is in DST now yields its
            // DST offset.
            long nowDateTime = DateTime.now().getMillis();
            
            // Offset of the time zone from UTC in milliseconds at the current instant
            int offset = dateTimeZone.getOffset(nowDateTime);
            // Integer division truncates toward zero: +19800000 ms gives 330 and -18000000 ms
            // gives -300. Masking to 16 bits then gives lowercase hex without padding: 330 becomes
            // "14a", -300 becomes "fed4" and 0 becomes "0".
            utcOffsetInMins = offset / (60 * 1000);
        }
        
        // Written as a 16-bit two's complement hex value
        buffer.append(Integer.toHexString(utcOffsetInMins & 0xFFFF));
        
        buffer.append(";");
        
        return buffer.toString();
    }

    
    
    /**
     * Writes the BC section and the BC dock section in the same layout as saveC1ForFile. With
     * Connex1 enabled it appends after the C1 sections and starts with a line break, because the
     * C1 dock closing tag has none. With Connex1 disabled it is the first section and truncates
     * the file. Like the other writers, it leaves no line break after its closing dock tag.
     */
    final void saveBCForFile(Map<String, String> values, String fileName)
            throws ParseException, IOException, UnsupportedEncodingException
    {
        BufferedWriter writer = null;
        try
        {
            if (SecurityModel.CONNEX1_ENABLED)
            {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                        fileName, true)));
                writer.newLine();

            }
            else
            {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                        fileName)));

            }
            writer.write("<" + Devices.getShortText(Devices.BC) + ">");
            writer.newLine();

            String convertMapToDockConfigString = new BWClipConfigConverter()
                    .convertMapToDockConfigString(values);
            writer.write(convertMapToDockConfigString);

            writer.write("</" + Devices.getShortText(Devices.BC) + ">");
            writer.newLine();

            writer.write("<" + Devices.getShortText(Devices.BC) + "Dock" + ">");
            writer.newLine();

            Map<String, String> dockValues = bwClipngDockWidget.getDockValues();
            convertMapToDockConfigString = new BWClipDockConfigConverter()
                    .mapToICAP(dockValues);
            writer.write(convertMapToDockConfigString);

            // Save localtime DST
            writer.write(addLocalDST(dockValues.get("Timezone"),
                    dockValues.get("DaylightSavings")));

            // Add UTC offset in minutes
            writer.write(addUTCOffsetInMins(dockValues.get("Timezone"),
                    dockValues.get("DaylightSavings")));

            writer.newLine();

            writer.write("</" + Devices.getShortText(Devices.BC) + "Dock" + ">");

        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    log.error("Error: ",e);
                }
            }

        }
    }

    /**
     * Joins the map as "key=value;" pairs in the map's iteration order; for example, a=1 and b=2
     * give "a=1;b=2;". An empty map gives the empty string, and a null value is written as "null".
     */
    @SuppressWarnings("unused")
    protected String getNameValuePairString(Map<String, String> values)
    {
        StringBuffer stringBuffer = new StringBuffer();

        Iterator<String> iterator = values.keySet().iterator();

        while (iterator.hasNext())
        {
            String key = iterator.next();
            stringBuffer.append(key);
            stringBuffer.append("=");
            stringBuffer.append(values.get(key));
            stringBuffer.append(";");
        }

        String result = stringBuffer.toString();

        return result;

    }

    /**
     * Loads the default IntellidoX configuration file.
     * @throws FMApplicationException
     */
    public void loadFromDefaultFile() throws FMApplicationException 
    {
        log.info("loadFromDefaultFile");
        
        String dataDir = Util.getApplicationProperties("config.data.device");

        // The path is joined with a slash.
        String defaultFile = dataDir + '/' + DEFAULT_CONFIG_FILE;
        // DST models are reset to UTC first. Any device whose dock section lacks Timezone or
        // DaylightSavings then keeps the UTC defaults instead of the previous file's values.
        resetDaylightSavings();
        loadFromLocalFile(defaultFile);
    }

    
    /**
     * Loads a stored file into the tabs as plain values through setValues, unlike
     * loadFromDeviceFile, which uses the updatable setters. All tab loads share one try, so an
     * exception in one tab skips the tabs after it and is only logged. An FMApplicationException
     * from getValuesByDevice propagates before any tab changes.
     */
    public void loadFromLocalFile(String fileName) throws FMApplicationException
    {
        log.info("loadFromLocalFile: "+fileName);
        
        // The static flag stays off while values are pushed into the widgets and is set back on at
        // the end of this method.
        BWClipIntelliDoXConfigWidget.enableHibernateAlert = false;
        // Clears the dock serial number and the title suffix before loading.
        setSerialNumber("");
        Map<String, String> valuesByDevice = getValuesByDevice(fileName);
        try
        {
            if (SecurityModel.CONNEX1_ENABLED)
            {
                String connexConfigString = valuesByDevice.get(Devices.getShortText(Devices.C1));
                String dockString = valuesByDevice.get(Devices.getShortText(Devices.C1) + "Dock");

                if (connexConfigString != null)
                {
                    Map<String, String> parseDockConfigInputString = new Connex1ConfigConverter()
                            .parseDockConfigInputString(connexConfigString);
                    // resetUpdatable runs before the new values are set, for this and for every
                    // other device widget loaded below.
                    connex1ngDockWidget.resetUpdatable();
                    connex1ngDockWidget.setValues(parseDockConfigInputString);
                }
                if (dockString != null)
                {
                    Map<String, String> parseDockConfigInputString = new Connex1DockConfigConverter()
                            .parseConfigInputString(dockString);
                    connex1ngDockWidget.setDockValues(parseDockConfigInputString);
                }
            }
         
                String configString = valuesByDevice.get(Devices.getShortText(Devices.BC));
                String dockString = valuesByDevice.get(Devices.getShortText(Devices.BC) + "Dock");

                if (configString != null)
                {
                    Map<String, String> parseDockConfigInputString = new BWClipConfigConverter()
                            .parseDockConfigInputString(configString);
                    bwClipngDockWidget.resetUpdatable();
                    bwClipngDockWidget.setValues(parseDockConfigInputString);
                }
                if (dockString != null)
                {
                    Map<String, String> parseDockConfigInputString = new BWClipDockConfigConverter()
                            .parseConfigInputString(dockString);
                    bwClipngDockWidget.setDockValues(parseDockConfigInputString);
                    
                    // A dock DaylightSavings value of "1" enables DST, and any other non-empty
                    // value disables it. setEnableDST runs only when the flag differs from the
                    // model, while the previous-state copy is always updated.
                    String dstString = parseDockConfigInputString.get("DaylightSavings");                    
                    if(dstString!=null && dstString.length() > 0)
                    {                    
                        boolean dstFlag = (dstString != null) && (dstString.equals("1")); 
                        DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.BC);
                        if(dstFlag != daylightSaving.getEnableDST())
                            daylightSaving.setEnableDST(dstFlag);
                        daylightSaving.setPreviousStateOfDSTFlag(dstFlag);
                        
                    }
                    
                    // Timezone follows the same pattern: the model's time zone changes only when
                    // it differs, and the previous time zone is always set.
                    String timezone = parseDockConfigInputString.get("Timezone");
                    if(timezone != null && timezone.length() > 0)
                    {
                        DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.BC);
                        if(!timezone.equals(daylightSaving.getTimeZone()))
                            daylightSaving.setTimeZone(timezone);
                        daylightSaving.setPreviousTimeZone(timezone);
                    }
                }
            
            // WR and BR read their config from wrBytes and brBytes, which getValuesByDevice cut
            // out of the file, not from the text map. The false argument loads plain values.
            loadWVRTab(valuesByDevice,false);
            if(SecurityModel.BRONCO_ENABLED)
            {
                loadBRTab(valuesByDevice,false);
            }

            loadMicroclipTab(valuesByDevice);
        }
        catch (Exception e)
        {
            log.error("Error: ",e);
        }
        BWClipIntelliDoXConfigWidget.enableHibernateAlert = true;
    }

    /**
     * Decrypts brBytes, parses the plain text into field values and loads them into the Bronco
     * widget, as updatable values when setUpdator is true. Then, for each gas with a display-unit
     * drop-down, units are reset on its alarm, calibration and TWA/STEL boxes. For units other
     * than ppm and %lel, the boxes not marked updatable also get converted values. A decryption
     * failure is logged and leaves the config untouched, but the dock section still loads.
     */
    private void loadBRTab(Map<String, String> valuesByDevice,boolean setUpdator) throws Exception
    {
        String decryptedConfig=null;
       try
       {
           
           BroncoEncrypter crypto=new BroncoEncrypter();
           
           if(null!=this.brBytes)
           {
               
               byte[] byteArray;
               char[] cryptCharArray;
               byteArray=brBytes;
               /*widen each byte to an unsigned char for the decryption*/
               cryptCharArray = new char[byteArray.length];
               // Each signed byte is masked to 0-255 before it becomes a char, which reverses the
               // low-byte truncation in saveBRForFile. Without the mask, a byte such as -128 would
               // become the char 0xFF80 instead of 0x80.
               for(int i = 0; i < byteArray.length; i++) {
                   cryptCharArray[i]=(char) ((char) byteArray[i] & 0xFF);
               }
               
               char[] decryptedstr = crypto.DecryptPacket(cryptCharArray,cryptCharArray.length);
               decryptedConfig =new String(decryptedstr);
               log.info("Configuration decrypted, length = " + decryptedConfig.length());
           }
       } 
       catch(Exception decryptException)
       {
           decryptException.printStackTrace();
           log.error(decryptException.getStackTrace());
       }    
       
           String dockString = valuesByDevice.get(Devices.getShortText(Devices.BR) + "Dock");

          if(decryptedConfig!=null)
           {
              Map<String, String> configInputString= new BroncoConfigParser().getConfigurationFromICAPHexString(decryptedConfig,true);
              brcDockWidget.resetUpdatable();
              if(setUpdator)
              {
                  brcDockWidget.setUpdatableValues(configInputString);
              }
              else
              {
                  brcDockWidget.setValues(configInputString);
              }
              
              
              // Gases checked for a display-unit control. A gas with no control of that name is
              // skipped.
              String[] gases=new String[]{"CO","H2S","LEL","SO2", "CO2", "NH3", "CL2", "HCN","H2", "NO2", "NO", "COH" };
              for (String gasName:gases)
              {
                      LabeledDropDownWidget displayUnitDropDown= (LabeledDropDownWidget) brcDockWidget.getFactory().getControl(gasName+"_DisplayUnits");
                      if(null!=displayUnitDropDown)
                      {
                          String unit=displayUnitDropDown.getSelectedText().toLowerCase();
                          // Values are stored in ppm or %lel; convert those not marked as updatable to the display unit
                          if(null!=unit && !unit.equalsIgnoreCase("ppm") && !unit.equalsIgnoreCase("%lel")){
                              LabeledTextBoxWidgetForAlarmSetPoint alarm1Box = (LabeledTextBoxWidgetForAlarmSetPoint) brcDockWidget.getFactory().getControl(gasName
                                      + "_Alarm1SetPoint");

                              LabeledTextBoxWidgetForAlarmSetPoint alarm2Box = (LabeledTextBoxWidgetForAlarmSetPoint) brcDockWidget.getFactory().getControl(gasName
                                      + "_Alarm2SetPoint");                          
                              alarm1Box.resetUnit(unit);
                              alarm2Box.resetUnit(unit);
                              LabeledCheckBoxWidget alarm1Checkbox = (LabeledCheckBoxWidget) brcDockWidget.getFactory().getControl(gasName + "_Alarm1SetPointUpdatable");
                              
                              LabeledCheckBoxWidget alarm2Checkbox = (LabeledCheckBoxWidget) brcDockWidget.getFactory().getControl(gasName + "_Alarm2SetPointUpdatable");
                              
                              
                              // LEL is converted from %lel and every other gas from ppm. The alarm
                              // boxes' min and max are converted whether or not their updatable
                              // checkbox is ticked; only the current value depends on it.
                              if(gasName.equalsIgnoreCase("lel"))
                              {
                                  
                                  if(!alarm1Checkbox.isSelected())
                                  {
                                      alarm1Box.setValue(performUnitConversion("%lel",displayUnitDropDown.getSelectedText(),gasName,alarm1Box.currentValue));     
                                  }
                                  if(!alarm2Checkbox.isSelected())
                                  {
                                      alarm2Box.setValue(performUnitConversion("%lel",displayUnitDropDown.getSelectedText(),gasName,alarm2Box.currentValue));     
                                  }
                                  alarm1Box.min =performUnitConversion("%lel", displayUnitDropDown.getSelectedText(),gasName,alarm1Box.min);
                                  alarm1Box.max =performUnitConversion("%lel", displayUnitDropDown.getSelectedText(),gasName,alarm1Box.max);
                                  
                                  alarm2Box.min =performUnitConversion("%lel", displayUnitDropDown.getSelectedText(),gasName,alarm2Box.min);
                                  alarm2Box.max =performUnitConversion("%lel", displayUnitDropDown.getSelectedText(),gasName,alarm2Box.max);
                                  
                              }
                              else{
                                  
                                  if(!alarm1Checkbox.isSelected())
                                  {
                                      alarm1Box.setValue(performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,alarm1Box.currentValue));     

                                  }
                                  if(!alarm2Checkbox.isSelected())
                                  {
                                      alarm2Box.setValue(performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,alarm2Box.currentValue));    

                                  }
                                  
                                  alarm1Box.min =performUnitConversion("ppm", displayUnitDropDown.getSelectedText(),gasName,alarm1Box.min);
                                  alarm1Box.max =performUnitConversion("ppm", displayUnitDropDown.getSelectedText(),gasName,alarm1Box.max);
                                  
                                  alarm2Box.min =performUnitConversion("ppm", displayUnitDropDown.getSelectedText(),gasName,alarm2Box.min);
                                  alarm2Box.max =performUnitConversion("ppm", displayUnitDropDown.getSelectedText(),gasName,alarm2Box.max);
                              }
                              LabeledNumberTextBoxWidget calGasBox = (LabeledNumberTextBoxWidget) brcDockWidget.getFactory().getControl(gasName
                                      + "_CalGasConcentration");
         
                              calGasBox.resetUnit(unit);
         
                              LabeledCheckBoxWidget calGasCheckbox = (LabeledCheckBoxWidget) brcDockWidget.getFactory().getControl(gasName
                                      + "_CalGasConcentrationUpdatable");
         
                              if(!calGasCheckbox.isSelected())
                              {
                                  // For calibration gas, the value, min and max all change only
                                  // when the updatable checkbox is clear.
                                  if(gasName.equalsIgnoreCase("lel"))
                                  {
                                      calGasBox.setValue(performUnitConversion("%lel",displayUnitDropDown.getSelectedText(),gasName,calGasBox.getDoubleValue()));
                                      calGasBox.min=performUnitConversion("%lel",displayUnitDropDown.getSelectedText(),gasName,calGasBox.min);
                                      calGasBox.max=performUnitConversion("%lel",displayUnitDropDown.getSelectedText(),gasName,calGasBox.max);
                                  }
                                  else
                                  {
                                      calGasBox.min=performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,calGasBox.min);
                                      calGasBox.max=performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,calGasBox.max);
                                      calGasBox.setValue(performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,calGasBox.getDoubleValue()));
                                  }
                              }
         
                              if (gasName.equals("VOC"))
         
                              {
         
                                  LabeledNumberTextBoxWidget spanHighBox = (LabeledNumberTextBoxWidget) brcDockWidget.getFactory().getControl(gasName
         
                                          + "_SpanHighGasConcentration");
         
                                  spanHighBox.resetUnit(unit);
         
                                  LabeledCheckBoxWidget spanHighCheckbox = (LabeledCheckBoxWidget) brcDockWidget.getFactory().getControl(gasName
         
                                          + "_SpanHighGasConcentrationUpdatable");    
              
                                  if(!spanHighCheckbox.isSelected())
                                  {
                                      spanHighBox.setValue(performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,spanHighBox.getDoubleValue()));
                                      spanHighBox.min=performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,spanHighBox.min);
                                      spanHighBox.max=performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,spanHighBox.max);
                                  }
         
                              }
         
                              // LEL and H2 have no TWA or STEL boxes handled here. For the other
                              // gases, both boxes get their unit reset and are converted unless
                              // their updatable checkbox is ticked.
                              if (!gasName.equals("LEL") && !gasName.equals("IRLEL") && !gasName.equals("H2")) {
         
                                  LabeledTextBoxWidgetForAlarmSetPoint TWAAlarmBox = (LabeledTextBoxWidgetForAlarmSetPoint) brcDockWidget.getFactory().getControl(
         
                                          gasName + "_TwaAlarm");
         
                                  LabeledTextBoxWidgetForAlarmSetPoint STELAlarmBox = (LabeledTextBoxWidgetForAlarmSetPoint) brcDockWidget.getFactory().getControl(
         
                                          gasName + "_StelAlarm");
         
                                  TWAAlarmBox.resetUnit(unit);
         
                                  STELAlarmBox.resetUnit(unit);
         
                                  LabeledCheckBoxWidget twaAlarmCheckbox = (LabeledCheckBoxWidget) brcDockWidget.getFactory().getControl(
         
                                          gasName + "_TwaAlarmUpdatable");
         
                                  LabeledCheckBoxWidget stelAlarmCheckbox = (LabeledCheckBoxWidget) brcDockWidget.getFactory().getControl(
         
                                          gasName + "_StelAlarmUpdatable");
         
                                  if(!twaAlarmCheckbox.isSelected())
                                  {
                                      
                                      TWAAlarmBox.setValue(performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,TWAAlarmBox.currentValue));
                                      TWAAlarmBox.min=performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,TWAAlarmBox.min);
                                      TWAAlarmBox.max=performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,TWAAlarmBox.max);
         
                                  }
                                  if(!stelAlarmCheckbox.isSelected())
                                  {
                                      STELAlarmBox.setValue(performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,STELAlarmBox.currentValue));
                                      STELAlarmBox.min=performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,STELAlarmBox.min);
                                      STELAlarmBox.max=performUnitConversion("ppm",displayUnitDropDown.getSelectedText(),gasName,STELAlarmBox.max);
                                  }
         
                              }
         
         
                      }    else
                          
                          {
         
                              // For ppm and %lel display units, the boxes only get their unit
                              // label reset; no values are converted.
                              LabeledTextBoxWidgetForAlarmSetPoint alarm1Box = (LabeledTextBoxWidgetForAlarmSetPoint) brcDockWidget.getFactory().getControl(gasName
         
                                      + "_Alarm1SetPoint");
         
                              LabeledTextBoxWidgetForAlarmSetPoint alarm2Box = (LabeledTextBoxWidgetForAlarmSetPoint) brcDockWidget.getFactory().getControl(gasName
         
                                      + "_Alarm2SetPoint");
         
                              alarm1Box.resetUnit(unit);
         
                              alarm2Box.resetUnit(unit);
         
                              LabeledNumberTextBoxWidget calGasBox = (LabeledNumberTextBoxWidget) brcDockWidget.getFactory().getControl(gasName
         
                                      + "_CalGasConcentration");
         
                              calGasBox.resetUnit(unit);
         
                              if (gasName.equals("VOC")) {
         
                                  LabeledNumberTextBoxWidget spanHighBox = (LabeledNumberTextBoxWidget) brcDockWidget.getFactory().getControl(gasName
         
                                          + "_SpanHighGasConcentration");
         
                                  spanHighBox.resetUnit(unit);
         
                              }
         
                              if (!gasName.equals("LEL") && !gasName.equals("IRLEL") && !gasName.equals("H2")) {
         
                                  LabeledTextBoxWidgetForAlarmSetPoint TWAAlarmBox = (LabeledTextBoxWidgetForAlarmSetPoint) brcDockWidget.getFactory().getControl(
         
                                          gasName + "_TwaAlarm");
         
                                  LabeledTextBoxWidgetForAlarmSetPoint STELAlarmBox = (LabeledTextBoxWidgetForAlarmSetPoint) brcDockWidget.getFactory().getControl(
         
                                          gasName + "_StelAlarm");
         
                                  TWAAlarmBox.resetUnit(unit);
         
                                  STELAlarmBox.resetUnit(unit);
         
                              }
         
                          }
         
              }
              
              
           }
           }
           // The BR dock text section is parsed and synced into the BR DST model in the same way
           // as for BC.
           if(dockString != null)
           {
               Map<String, String> dockConfigInputString = new BroncoDockConfigParser().getConfigurationFromICAPHexString(dockString);
               brcDockWidget.setDockValues(dockConfigInputString);

               String dstString = dockConfigInputString.get("DaylightSavings");                    
               if(dstString != null && dstString.length() > 0)
               {
                   DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.BR);
                   boolean dstFlag = (dstString != null) && (dstString.equals("1")); 
                   if(dstFlag != daylightSaving.getEnableDST())
                       daylightSaving.setEnableDST(dstFlag);
                   daylightSaving.setPreviousStateOfDSTFlag(dstFlag);
               }

               String timezone = dockConfigInputString.get("Timezone");
               if(timezone != null && timezone.length() > 0)
               {
                   DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.BR);
                   if(!timezone.equals(daylightSaving.getTimeZone()))
                       daylightSaving.setTimeZone(timezone);
                   daylightSaving.setPreviousTimeZone(timezone);
               }
           }
    }
    
    /**
     * Converts a value between gas units, ignoring case; any pair not listed returns 0. ppm or
     * µmol/mol to mg/m3 multiplies by the gas's unitsMap factor and divides by 24.45, so 10 ppm
     * H2S gives 10 × 34.08 / 24.45 ≈ 13.94; mg/m3 back to ppm inverts this. ppm and µmol/mol
     * convert one to one. %vol to %lel is ×20, %lel to %vol ÷20, ppm to %vol ×10000 and ppm to
     * %lel ×500. The gas must be a key of unitsMap.
     */
    private double performUnitConversion(String unitFrom, String unitTo, String gas, Double value)
{
    double convertedValue=0;
    if((unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("mg/m3"))
           || (unitFrom.equalsIgnoreCase("\u00B5mol/mol") && unitTo.equalsIgnoreCase("mg/m3")))
    {
 
    convertedValue =(value  * unitsMap.get(gas)/24.45);
    }
    else if( (unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("\u00B5mol/mol")) || (unitFrom.equalsIgnoreCase("\u00B5mol/mol") && unitTo.equalsIgnoreCase("ppm")) )
    {
        convertedValue =value;
    }
        // This if chain is separate from the one above, but no unit pair matches a branch in both
        // chains, so a result from the first chain is never overwritten.
        if( ( unitFrom.equalsIgnoreCase("mg/m3") ) && ( unitTo.equalsIgnoreCase("ppm") || unitTo.equalsIgnoreCase("\u00B5mol/mol")  ) )
    {
        convertedValue =(value  * 24.45/ unitsMap.get(gas) );
    }
    else if(unitFrom.equalsIgnoreCase("%vol") && unitTo.equalsIgnoreCase("%lel")) 
    {
        //(10000 ppm Vol] / (500 ppm LEL) = 20 
        convertedValue =(value  * 20 );
    }
    else if(unitFrom.equalsIgnoreCase("%lel") && unitTo.equalsIgnoreCase("%vol")) 
    {
        convertedValue =(value  / 20 );
    }
    else if(unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("%vol")) 
    {
        convertedValue =(value  * 10000 );
    }
    else if(unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("%lel")) 
    {
        convertedValue =(value  * 500 );
    }
    return convertedValue;
}

    /**
     * Parses the WR config from wrBytes, not from the text map, loading the values as updatable
     * when setUpdator is true. It then parses the WR dock text section and syncs its
     * DaylightSavings and Timezone into the WR DST model. Without wrBytes, only the dock part
     * loads.
     */
    private void loadWVRTab(Map<String, String> valuesByDevice, boolean setUpdator) throws Exception 
    {
        
        String string = valuesByDevice.get(Devices.getShortText(Devices.WR));
        String dockString = valuesByDevice.get(Devices.getShortText(Devices.WR) + "Dock");

       if(wrBytes!=null)
        {
           Map<String, String> configInputString = new WVRConfigParser().getConfigurationFromICAPHexString(wrBytes);
           wvrDockWidget.resetUpdatable();
           if(setUpdator)
           {
               wvrDockWidget.setUpdatableValues(configInputString);
           }
           else
           {
               wvrDockWidget.setValues(configInputString);
           }
           
           
        }
        if(dockString != null)
        {
            Map<String, String> dockConfigInputString = new WVRDockConfigParser().getConfigurationFromICAPHexString(dockString);
            wvrDockWidget.setDockValues(dockConfigInputString);

            String dstString = dockConfigInputString.get("DaylightSavings");                    
            if(dstString != null && dstString.length() > 0)
            {
                DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.WR);
                boolean dstFlag = (dstString != null) && (dstString.equals("1")); 
                if(dstFlag != daylightSaving.getEnableDST())
                    daylightSaving.setEnableDST(dstFlag);
                daylightSaving.setPreviousStateOfDSTFlag(dstFlag);
            }

            String timezone = dockConfigInputString.get("Timezone");
            if(timezone != null && timezone.length() > 0)
            {
                DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.WR);
                if(!timezone.equals(daylightSaving.getTimeZone()))
                    daylightSaving.setTimeZone(timezone);
                daylightSaving.setPreviousTimeZone(timezone);
            }
        }
    }
    
    

    /**
     * Sets every DST model back to UTC with DST off, "NA" transition dates, "+00.00" offsets and
     * an empty current time. Both current and previous values are reset, so later comparisons in
     * the loaders start from UTC.
     */
    private void resetDaylightSavings()
    {
         log.info("resetDaylightSavings");
        for (DaylightSaving daylightSaving : mapTimeZoneBinding.values()) {
            daylightSaving.setEnableDST(false);
            daylightSaving.setPreviousStateOfDSTFlag(false);
            daylightSaving.setTimeZone("(UTC +00:00)  Etc/UTC");
            daylightSaving.setPreviousTimeZone("(UTC +00:00)  Etc/UTC");
            daylightSaving.setSpringDate("NA");
            daylightSaving.setSpringOffset("+00.00");
            daylightSaving.setFallDate("NA");
            daylightSaving.setFallOffset("+00.00");
            daylightSaving.setCurrentTime("");
        }
    }

    /*
     * Loads a configuration file read from an IntellidoX; the values are marked as updatable
     */
    public void loadFromDeviceFile(String fileName) throws FMApplicationException
    {
        
        // Each device loads in its own try, so a failing tab is logged and the rest still load;
        // Connex1 errors are dropped without logging. All values go in through the updatable
        // setters. The hibernate alert is turned back on right after the BWClip tab, before the
        // MicroClip, Wolverine and Bronco tabs load.
        log.info("loadFromDeviceFile: "+fileName);
        BWClipIntelliDoXConfigWidget.enableHibernateAlert = false;
        setSerialNumber("");
        Map<String, String> valuesByDevice = getValuesByDevice(fileName);
        if (SecurityModel.CONNEX1_ENABLED)
        {
            try
            {
                String connexConfigString = valuesByDevice.get(Devices.getShortText(Devices.C1));
                String dockString = valuesByDevice.get(Devices.getShortText(Devices.C1) + "Dock");
                if (connexConfigString != null)
                {
                    Map<String, String> parseDockConfigInputString = new Connex1ConfigConverter()
                            .parseDockConfigInputString(connexConfigString);
                    connex1ngDockWidget.resetUpdatable();
                    connex1ngDockWidget.setUpdatableValues(parseDockConfigInputString);
                }
                if (dockString != null)
                {
                    Map<String, String> parseDockConfigInputString = new Connex1DockConfigConverter()
                            .parseConfigInputString(dockString);
                    connex1ngDockWidget.setDockValues(parseDockConfigInputString);
                }
            }
            catch (Exception e)
            {
            }
        }

        try
        {
            loadBWClipTab(valuesByDevice);
        }
        catch (Exception e)
        {
            log.error("Error: ",e);
        }
        BWClipIntelliDoXConfigWidget.enableHibernateAlert = true;

        try
        {
            loadMicroclipTab(valuesByDevice);
        }
        catch (Exception e)
        {
            log.error("Error: ",e);
        }

        try
        {
            loadWVRTab(valuesByDevice, true);
        }
        catch (Exception e)
        {
            log.error("Error: ",e);
        }
        if(SecurityModel.BRONCO_ENABLED)
        {
            try
            {
                loadBRTab(valuesByDevice, true);
            }
            catch (Exception e)
            {
                log.error("Error: ",e);
            }
        }
    }

    /**
     * Device-file counterpart of the BC block in loadFromLocalFile. The config goes in through
     * setUpdatableValues, and the dock values sync DaylightSavings and Timezone into the BC DST
     * model in the same way.
     */
    private void loadBWClipTab(Map<String, String> valuesByDevice) throws IOException, Exception
    {
        String configString = valuesByDevice.get(Devices.getShortText(Devices.BC));
        String dockString = valuesByDevice.get(Devices.getShortText(Devices.BC) + "Dock");

        if (configString != null) {
            Map<String, String> parseDockConfigInputString = new BWClipConfigConverter().parseDockConfigInputString(configString);
            bwClipngDockWidget.resetUpdatable();
            bwClipngDockWidget.setUpdatableValues(parseDockConfigInputString);
        }
        if (dockString != null)
        {
            Map<String, String> parseDockConfigInputString = new BWClipDockConfigConverter()
                    .parseConfigInputString(dockString);
            bwClipngDockWidget.setDockValues(parseDockConfigInputString);

            String dstString = parseDockConfigInputString.get("DaylightSavings");                    
            if(dstString != null && dstString.length() > 0) 
            {
                boolean dstFlag = (dstString != null) && (dstString.equals("1"));                    
                DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.BC);
                if( dstFlag != daylightSaving.getEnableDST() )
                    daylightSaving.setEnableDST(dstFlag);

                daylightSaving.setPreviousStateOfDSTFlag(dstFlag);
            }

            String timezone = parseDockConfigInputString.get("Timezone");
            DaylightSaving daylightSaving = mapTimeZoneBinding.get(Devices.BC);
            if(timezone != null && timezone.length() > 0)
            {

                if(!timezone.equals(daylightSaving.getTimeZone()))
                    daylightSaving.setTimeZone(timezone);                                
                daylightSaving.setPreviousTimeZone(timezone);
            }
        }
    }

    /**
     * Writes mcBytes to the temp file under python.output.directory, creating the directory when
     * it is missing, lets ConfigFileManager parse that file into name-value pairs, and loads them
     * into the MicroClip widget. Only the dock section comes from the text map, parsed with the
     * BWClip dock converter.
     */
    private void loadMicroclipTab(Map<String, String> valuesByDevice) throws IOException, Exception
    {
        String configString = valuesByDevice.get(Devices.getShortText(Devices.MC));
        String dockString = valuesByDevice.get(Devices.getShortText(Devices.MC) + "Dock");

        String dataDir = Util.getApplicationProperties("python.output.directory");

        // The path is joined with a slash.
        String defaultFile = dataDir + '/' + DEFAULT_MICROCLIP_TEMP_FILE;

        if (!new File(dataDir).exists())
        {
            new File(dataDir).mkdirs();
        }
        // The MicroClip config is stored as raw bytes; write them to a temp file to parse them
        Files.write(new File(defaultFile).toPath(), mcBytes, StandardOpenOption.CREATE);

        ConfigFileManager configFileManager = new ConfigFileManager();        
        final Map<String, String> values = configFileManager.getValues(defaultFile,
                Devices.getShortText(Devices.MC));
        
        microclipDockWidget.resetUpdatable();
        microclipDockWidget.setNVPValues(values);
        
        if(dockString!=null)
        {
            Map<String, String> parseDockConfigInputString = new BWClipDockConfigConverter()
            .parseConfigInputString(dockString);
            microclipDockWidget.setDockValues(parseDockConfigInputString);
        }
    }

    /**
     * Reads the file in two ways. A byte-wise line reader splits the text into sections: the first
     * line names the first section, lines up to its closing tag are joined (line breaks included)
     * under that name, and the line after each closing tag names the next section. Reading stops
     * at a line containing the INTELLIDOX generated-file marker. Then the file is reopened twice
     * with RandomAccessFile to cut out the WR and BR blocks. I/O errors are logged; any other
     * exception becomes InvalidIntelliDoXConfigurationFile.
     */
    private Map<String, String> getValuesByDevice(String fileName)
            throws FMApplicationException
    {
        HashMap<String, String> valuesMap = new HashMap<String, String>();
        if (fileName != null)
        {
            BufferedReader bufferedReader = null;
            StringBuffer stringBuffer = new StringBuffer();
            String currentDevice = null;
            FileInputStream inputStream = null;
            try
            {
                inputStream=new FileInputStream(fileName);

                String line = readLineAsString(inputStream);

                if (line != null)
                {
                    // Takes the text between the first '<' and the following '>', so "<XY>" gives
                    // "XY". A first line without '<' throws, and the exception ends up as
                    // InvalidIntelliDoXConfigurationFile.
                    currentDevice = line.split("<")[1].split(">")[0];

                    while ((line = readLineAsString(inputStream)) != null)
                    {
                        // indexOf(...) > 0 matches only when the marker does not start at the very
                        // beginning of the line.
                        if (line != null
                                && line.indexOf("THIS FILE WAS AUTOMATICALLY GENERATED BY THE INTELLIDOX") > 0) {
                            log.debug("Break when line has " + "THIS FILE WAS AUTOMATICALLY GENERATED BY THE INTELLIDOX");
                            break;
                        }

                        if (line.trim().length() > 0)
                        {
                            // Lines with a tag that is not the current closing tag are kept as
                            // section content.
                            if (line.indexOf("<") >= 0 && line.indexOf(">") >= 0)
                            {
                                String device = line.split("<")[1].split(">")[0];
                                if (device.equals("/" + currentDevice))
                                {
                                    valuesMap.put(currentDevice, stringBuffer.toString());
                                    stringBuffer = new StringBuffer();
                                    
                                    // The line after a closing tag is taken as the next section's
                                    // start tag. A blank line there leaves currentDevice
                                    // unchanged.
                                    String nextLine = readLineAsString(inputStream);
                                    if (nextLine != null && nextLine.indexOf("THIS FILE WAS AUTOMATICALLY GENERATED BY THE INTELLIDOX") > 0) {
                                        log.debug("Break when line has "+"THIS FILE WAS AUTOMATICALLY GENERATED BY THE INTELLIDOX");
                                        break;
                                    }
                                    if (nextLine != null && nextLine.trim().length() > 0)
                                    {
                                        currentDevice = nextLine.split("<")[1].split(">")[0];
                                        // Binary config sections: skip the start tag and read the raw bytes
                                        if (currentDevice.equals(Devices
                                                .getShortText(Devices.MC)))
                                        {
                                            // Skips the 13 characters of "<CONFIG USER>" that
                                            // saveMCForFile writes right after the start tag, then
                                            // reads the next 111 bytes as the raw MicroClip block.
                                            // These reads go directly to the stream, bypassing
                                            // readLine and its leftOver byte.
                                            inputStream.read(new byte[13]);
                                            mcBytes = new byte[111];
                                            inputStream.read(mcBytes);
                                        }
                                        else if (currentDevice.equals(Devices
                                                .getShortText(Devices.MX)))
                                        {
                                            // MX sections are read in the same way, with a
                                            // 218-byte block.
                                            inputStream.read(new byte[13]);
                                            mxBytes = new byte[218];
                                            inputStream.read(mxBytes);
                                        }
                                    }
                                }
                                else
                                {
                                    stringBuffer.append(line);
                                }
                            }
                            else
                            {
                                stringBuffer.append(line);

                            }
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                log.error("Error: ",e);
            }
            catch (IOException e)
            {
                log.error("Error: ",e);
            }
            catch (Exception e)
            {
                log.error("Error: ",e);
                throw new FMApplicationException("InvalidIntelliDoXConfigurationFile", new String[] {fileName});
            }
            finally
            {
                if (bufferedReader != null)
                {
                    try
                    {
                        bufferedReader.close();
                    }
                    catch (IOException e)
                    {
                        log.error("Error: ",e);
                    }
                }
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        log.error("Error: ",e);
                    }
                }
            }
        }
        RandomAccessFile wrFile=null;
        // Cleared first, so a file without a WR block leaves wrBytes null instead of keeping the
        // previous file's block.
        wrBytes=null;
        try
        {
            wrFile=new RandomAccessFile(fileName, "r");
            //find the start point
            long startPoint=Util.getFilePositionForSpecificString("<WR>", wrFile, 0L);
            long endPoint=Util.getFilePositionForSpecificString("</WR>", wrFile, startPoint);
            // The length excludes the 6 bytes of the start tag line, the 15-byte "<CONFIG USER  >"
            // header and the CRLF before "</WR>", matching the layout saveWVRForFile writes. For a
            // start of 100 and an end of 1000, the block is 1000-100-23 = 877 bytes; a result of
            // zero or less leaves wrBytes null.
            long length=endPoint-startPoint-6-15-2;
            if(length>0){
                byte[] temp=new byte[(int) length];
                wrFile.seek(startPoint);
                wrFile.read(new byte[6]);
                wrFile.read(new byte[15]);
                wrFile.read(temp);
                wrBytes=temp;
                
            }
            
        }
        catch (Exception e)
        {
            log.error("Error: ",e);
        }
        finally
        {
            if (wrFile != null)
            {
                try
                {
                    wrFile.close();
                }
                catch (IOException e)
                {
                    log.error("Error: ",e);
                }
            }
        }
       
        RandomAccessFile brFile=null;
        brBytes=null;
        try
        {
            
            brFile=new RandomAccessFile(fileName, "r");
            //find the start point
            long startPoint=Util.getFilePositionForSpecificString("<BR>", brFile, 0L);
            long endPoint=Util.getFilePositionForSpecificString("</BR>", brFile, startPoint);
            // For BR, only the start tag line and the trailing CRLF are excluded. The "<CONFIG
            // USER  >" header is part of the encrypted text, so brBytes holds the whole encrypted
            // block, whose length saveBRForFile padded to a multiple of 8.
            long length=endPoint-startPoint-6-2;
            if(length>0){
                byte[] temp=new byte[(int) length];
                brFile.seek(startPoint);
                //skip the start tag line
                brFile.read(new byte[6]);
                brFile.read(temp);
                brBytes=temp;
                
            }
            
        }
        catch (Exception e)
        {
            log.error("Error: ",e);
        }
        finally
        {
            if (brFile != null)
            {
                try
                {
                    brFile.close();
                }
                catch (IOException e)
                {
                    log.error("Error: ",e);
                }
            }
        }

        
        return valuesMap;
    }
    /**
     * One DaylightSaving per device type. initDataBindings ignores device types without an entry,
     * and all fixed-key lookups in this class use these five keys.
     */
    static
    {
        mapTimeZoneBinding.put(Devices.BC, new DaylightSaving());
        mapTimeZoneBinding.put(Devices.C1, new DaylightSaving());
        mapTimeZoneBinding.put(Devices.WR, new DaylightSaving());
        mapTimeZoneBinding.put(Devices.MC, new DaylightSaving());
        mapTimeZoneBinding.put(Devices.BR, new DaylightSaving());

    }

    /**
     * Per-gas factor for the mg/m3 conversions in performUnitConversion. Entries marked mol are
     * molar masses; gases set to 1 convert with a plain 1/24.45 per ppm.
     */
    public static Map<String, Double> unitsMap = new HashMap<String, Double>(); 
    static {
       unitsMap.put("H2S", 34.08);//mol
       unitsMap.put("CO", 28.01);//mol
       unitsMap.put("O2", 1d);
       unitsMap.put("LEL", 1d);
       unitsMap.put("IRLEL", 1d);
       unitsMap.put("H2", 1d);
       unitsMap.put("SO2", 64.06);//mol
       unitsMap.put("CO2", 44.01);//mol
       unitsMap.put("NH3", 17.02);//mol
       unitsMap.put("VOC", 1d);
       unitsMap.put("CL2", 70.91);//mol
       unitsMap.put("NO2", 46.0);//mol
       unitsMap.put("HCN", 27d);//mol
       unitsMap.put("NO", 30d);//mol
       unitsMap.put("COH", 28.01);
    }


    /**
     * Byte that readLine read one past a lone '\r', held for the start of the next line; -1 means
     * none. Only readLine consumes it.
     */
    int leftOver = -1;

    /**
     * Wraps readLine and decodes the bytes with the platform default charset. End of stream and
     * I/O errors both give null, the latter after logging.
     */
    @SuppressWarnings("unused")
    public String readLineAsString(FileInputStream input) 
    {
        try
        {
            byte[] readLine = readLine(input);
            
            if(readLine==null )
                return null;
            
           return new String(readLine);
        }
        catch (IOException e)
        {
            log.error("Error: ",e);
        }
        return null;
    }

    /**
     * Reads one line byte by byte and keeps its terminator in the result. "ab\r\n" gives a, b, CR,
     * LF, and "ab\n" gives a, b, LF. A lone CR ends the line and the next byte is saved in
     * leftOver, so "a\rb\n" yields "a\r" and then "b\n". Returns null only at end of stream before
     * any byte; a last line without a terminator is returned as it is.
     */
    public byte[] readLine(FileInputStream input) throws IOException
    {
    int i = input.read();

    if (i < 0) {
    leftOver = -1;
    return null;
    }

    List<Byte> bytes = new ArrayList<Byte>();
    if (leftOver >= 0) {
    bytes.add((byte) leftOver);
    }
    bytes.add((byte) i);

    if (i == '\r' || i == '\n') {
    // the line consists only of the line break
    } else {
    // fill array here
    while (0 <= (i = input.read())) {
    if (i == '\r' || i == '\n') {
    break;
    }
    bytes.add((byte) i);
    }
    if (i < 0) {
    leftOver=-1;
         
        return convertToByteArray(bytes);
    }
    bytes.add((byte) i);
    }

    if (i == '\r') {
    i = input.read();
    if (i == '\n') {
    leftOver = -1;
    bytes.add((byte) i);
    } else {
    // keep the byte read after a lone '\r' for the next line
    leftOver = i;
    
                return convertToByteArray(bytes);
    
    }
    }
    leftOver = -1;
    
        return convertToByteArray(bytes);
    }
    
    private byte[] convertToByteArray(List<Byte> bytes) {
    byte[] byteArray = new byte[bytes.size()];
    for (int k = 0; k < bytes.size(); k++) {
    byteArray[k] = bytes.get(k).byteValue();
    }
    return byteArray;
    
    }
    /**
     * Binds the time zone selector's widgets to the device's shared DaylightSaving model. The
     * drop-down selection maps to timeZone, the checkbox selection to enableDST, and the
     * spring/fall date, offset and current-time texts to the matching bean properties. Each call
     * uses a new DataBindingContext with the default update strategies, so edits in the selector
     * are written into the shared model. Device types without a model are ignored.
     */
    public  static void initDataBindings(int deviceType, TimeZoneSelectorWidget timeZone) {
        DataBindingContext bindingContext = new DataBindingContext();

        if (!mapTimeZoneBinding.containsKey(deviceType)) {
        	return;
        }
        
        DaylightSaving daylightSaving = mapTimeZoneBinding.get(deviceType);
       

        //TimeZone
        IObservableValue targetTimeZone = SWTObservables.observeSelection(timeZone
                .getDropDown().getDropDown());
        IObservableValue modelTimeZone = BeansObservables.observeValue(daylightSaving,
                "timeZone");
        bindingContext.bindValue(targetTimeZone, modelTimeZone);

        //Enable DST Flag
        IObservableValue targetDSTFlag = SWTObservables.observeSelection(timeZone
                .getEnableDSTFlag().getCheckbox());
        IObservableValue modelDSTFlag = BeansObservables.observeValue(daylightSaving,
                "enableDST");
        bindingContext.bindValue(targetDSTFlag, modelDSTFlag);

        //Spring Date
        IObservableValue targetSpringDate = SWTObservables.observeText(timeZone.getSpringDate());
        IObservableValue modelSpringDate = BeansObservables.observeValue(daylightSaving,
                "springDate");
        bindingContext.bindValue(targetSpringDate, modelSpringDate);

        //Spring Offset
        IObservableValue targetSpringOffset = SWTObservables.observeText(timeZone.getSpringOffset());
        IObservableValue modelSpringOffset = BeansObservables.observeValue(daylightSaving,
                "springOffset");
        bindingContext.bindValue(targetSpringOffset, modelSpringOffset);

        //Fall Date
        IObservableValue targetFallDate = SWTObservables.observeText(timeZone.getFallDate());
        IObservableValue modelFallDate = BeansObservables.observeValue(daylightSaving,
                "fallDate");
        bindingContext.bindValue(targetFallDate, modelFallDate);

        //Fall Offset
        IObservableValue targetFallOffset = SWTObservables.observeText(timeZone.getFallOffset());
        IObservableValue modelFallOffset = BeansObservables.observeValue(daylightSaving,
                "fallOffset");
        bindingContext.bindValue(targetFallOffset, modelFallOffset);

        //Current time
        IObservableValue targetCurrentTime = SWTObservables.observeText(timeZone.getCurrentTime());
        IObservableValue modelCurrentTime = BeansObservables.observeValue(daylightSaving,
                "currentTime");
        bindingContext.bindValue(targetCurrentTime, modelCurrentTime);
    }




    /**
     * Encodes the zone's next two transitions as 11 hex bytes. The fall transition gives
     * year-of-century, month, day and hour+1; the spring transition gives year-of-century, month,
     * day and hour-1; then come the DST shift in hours, a zero byte, and 1 or 0 from the enableDST
     * string. If the zone is on standard time now, the next transition is taken as spring,
     * otherwise as fall. Returns "" for "None".
     */
    private String getDST(String timezone, String enableDST) 
    {
        if(!"None".equals(timezone))
        {
            String timeZone = timezone.split("  ")[1];
            
            DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
            
            //the next two transitions of the time zone
            DateTime[] dstTransitions = new DateTime[2];
            // nextTransition from now gives the first upcoming change, and nextTransition from
            // that instant gives the one after it.
            dstTransitions[0] = new DateTime(dateTimeZone.nextTransition(Instant.now().getMillis()), dateTimeZone);
            dstTransitions[1] = new DateTime(dateTimeZone.nextTransition(dstTransitions[0].getMillis()), dateTimeZone);
            DateTime springDST = null;
            DateTime fallDST = null;

            //check to see if we're currently on standard or daylight savings time
            if (dateTimeZone.isStandardOffset(Instant.now().getMillis())) {
                springDST = dstTransitions[0];
                fallDST = dstTransitions[1];
            } else {
                springDST = dstTransitions[1];
                fallDST = dstTransitions[0];
            }
            
            // The DST shift comes from the absolute standard and actual offsets at the spring
            // transition, in whole hours. Standard +1h and DST +2h give |3600000 - 7200000| =
            // 3600000 ms, so 1.
            long dstHourOffset = Math.abs(Math.abs(dateTimeZone.getStandardOffset(springDST.getMillis())) - Math.abs(dateTimeZone.getOffset(springDST.getMillis())));
            dstHourOffset = TimeUnit.MILLISECONDS.toHours(dstHourOffset); //converting millis to hours

            byte[] byteArray = new byte[11];
            byteArray[0] = (byte) fallDST.getYearOfCentury();
            byteArray[1] = (byte) fallDST.getMonthOfYear();

            // A fall transition at 23:00 gives 24, which becomes hour 0 of the following day; the
            // day byte is read after this adjustment.
            int expectedFallHour = fallDST.getHourOfDay() + 1;
            if (expectedFallHour < 0) {
                fallDST = fallDST.minusDays(1);
            } else if (expectedFallHour >= 24) {
                expectedFallHour = 24 - expectedFallHour; // Sets hour to 0
                fallDST = fallDST.plusDays(1);
            }

            byteArray[2] =  (byte) fallDST.getDayOfMonth();
            byteArray[3] = (byte)expectedFallHour ;
            byteArray[4] = (byte) springDST.getYearOfCentury();
            byteArray[5] = (byte) springDST.getMonthOfYear();

            // The spring hour is one less than the transition hour. A negative result moves the
            // date back one day before the day byte is read.
            int expectedSpringHour =  springDST.getHourOfDay() -1;
            if (expectedSpringHour < 0) {
                springDST = springDST.minusDays(1);
            } 

            byteArray[6] = (byte) springDST.getDayOfMonth();
            byteArray[7] =  (byte) (expectedSpringHour);
            byteArray[8] = (byte) dstHourOffset;
            byteArray[9] = 0 ;
            // Integer.valueOf throws NumberFormatException when the DaylightSavings value is null
            // or not a number.
            byteArray[10] = (byte) (Integer.valueOf(enableDST).intValue() == 1? 1 : 0);

            return ConversionUtil.toHex(byteArray);
        }
        return "";
    }

    /*
     * Return UTC DST Data 
     */
    public static String getUTCDST(int deviceType)
    {
        // Like getDST, but reads the time zone and DST flag from the shared model for deviceType
        // and encodes 15 bytes. For each of the fall and spring transitions it stores
        // year-of-century, month, day, adjusted hour, UTC offset hours, remaining minutes and a
        // sign byte (1 for zero or positive, 0 for negative), followed by the DST flag. Returns ""
        // when the time zone is "None".
        DaylightSaving daylightSaving = mapTimeZoneBinding.get(deviceType);
        
        if(!"None".equals(daylightSaving.getTimeZone()))
        {
            byte[] byteArray = new byte[15];

            String timeZone = daylightSaving.getTimeZone().split("  ")[1];
            DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
            
            
            //the next two transitions of the time zone
            DateTime[] dstTransitions = new DateTime[2];
            dstTransitions[0] = new DateTime(
                    dateTimeZone.nextTransition(Instant.now().getMillis()),
                    dateTimeZone);
            dstTransitions[1] = new DateTime(
                    dateTimeZone.nextTransition(dstTransitions[0].getMillis()),
                    dateTimeZone);
            DateTime springDST = null;
            DateTime fallDST = null;

            //check to see if we're currently on standard or daylight savings time
            if (dateTimeZone.isStandardOffset(Instant.now().getMillis())) {
                springDST = dstTransitions[0];
                fallDST = dstTransitions[1];
            } else {
                springDST = dstTransitions[1];
                fallDST = dstTransitions[0];
            }
            
            int utcOffsetFall = dateTimeZone.getOffset(fallDST.getMillis());
            // The sign comes from the first character of the offset's decimal text: -18000000 ms
            // gives "-", while 0 and positive offsets give "+". The absolute value is then split,
            // so 19800000 ms is 5 hours with 1800000 ms left, stored as 30 minutes.
            String fallOffsetSign = String.valueOf(utcOffsetFall).substring(0, 1);
            if (fallOffsetSign.equals("-")) {
                
            } else {
               fallOffsetSign = "+"; 
            }
            
            utcOffsetFall = Math.abs(utcOffsetFall);
            int utcHourOffsetFall = utcOffsetFall / 3600000; // Get Hours

            utcOffsetFall =  utcOffsetFall - (utcHourOffsetFall * 1000 * 60 * 60);
                    
            // Fall: year, month, day, hour, UTC offset hours, minutes and sign
            byteArray[0] = (byte) fallDST.getYearOfCentury();
            byteArray[1] = (byte) fallDST.getMonthOfYear();

            int expectedFallHour = fallDST.getHourOfDay() + 1;
            if (expectedFallHour < 0) {
                fallDST = fallDST.minusDays(1);
            } else if (expectedFallHour >= 24) {
                expectedFallHour = 24 - expectedFallHour; // Sets hour to 0
                fallDST = fallDST.plusDays(1);
            }

            byteArray[2] =  (byte) fallDST.getDayOfMonth();
            byteArray[3] = (byte)expectedFallHour ;
            
            
            
            byteArray[4] = (byte) utcHourOffsetFall;
            byteArray[5] = (byte) (utcOffsetFall / (1000 * 60));
            
            byteArray[6] = (byte) ("+".equals(fallOffsetSign)? 1 : 0);
            
            
            // Spring: year, month, day, hour, UTC offset hours, minutes and sign
            int utcOffsetSpring = dateTimeZone.getOffset(springDST.getMillis());
            // The same sign and hour/minute split, applied to the offset in force at the spring
            // transition.
            String springOffsetSign = String.valueOf(utcOffsetSpring).substring(0, 1);
            if (springOffsetSign.equals("-")) {
                
            } else {
                springOffsetSign = "+"; 
            }
            
            utcOffsetSpring = Math.abs(utcOffsetSpring);
            int utcHourOffsetSpring = utcOffsetSpring / 3600000; // Get Hours
            
            utcOffsetSpring =  utcOffsetSpring - (utcHourOffsetSpring * 1000 * 60 * 60);
            
            byteArray[7] = (byte) springDST.getYearOfCentury();
            byteArray[8] = (byte) springDST.getMonthOfYear();

            int expectedSpringHour =  springDST.getHourOfDay() -1;
            if (expectedSpringHour < 0) {
                springDST = springDST.minusDays(1);
            } 

            byteArray[9] = (byte) springDST.getDayOfMonth();
            byteArray[10] =  (byte) (expectedSpringHour);
            
            
            byteArray[11] = (byte) utcHourOffsetSpring;
            byteArray[12] = (byte) (utcOffsetSpring / (1000 * 60) );
            
            byteArray[13] = (byte) ("+".equals(springOffsetSign)? 1 : 0);
            byteArray[14] = (byte) (daylightSaving.getEnableDST()? 1 : 0);

            return ConversionUtil.toHex(byteArray);
            
        }
        return "";
    }
    /**
     * Restores the default background of the security key and SSID text boxes.
     */
    public void reset()
    {
        securityKeyTextBox.resetBackground();
        ssidTextBox.resetBackground();
    }


}
