/*
 * Moves device configuration between three places: a device reached through a USBCommandSender, a
 * binary save file, and the SWT widgets of the main window held in a ControlHashMap. Each device
 * operation opens the link with MicroclipCommInit, exchanges 264-byte pages, and closes the link
 * in a finally block with MicroclipCommShutdown, so the sender field is null between operations.
 * Reads parse each page into a page object, keep a raw copy in a matching buffer, and push the
 * page into the widgets through MainWinGuiToModelGlue. Writes go the other way: glue first, then
 * buffers to the device or the file. Callers must create the single instance with
 * getInstance(Shell, ControlHashMap) before the no-argument getInstance works.
 */
package com.raldavo.fm.device.microclip;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.bwir.CommandResponse;
import com.raldavo.fm.device.communication.bwir.USBCommandSender;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.AGasSpecificCommand;
import com.raldavo.fm.device.communication.bwir.commands.CalibrateGas;
import com.raldavo.fm.device.communication.bwir.commands.FactoryMode;
import com.raldavo.fm.device.communication.bwir.commands.FactoryReset;
import com.raldavo.fm.device.communication.bwir.commands.FirmwareRev;
import com.raldavo.fm.device.communication.bwir.commands.IRMode;
import com.raldavo.fm.device.communication.bwir.commands.NormalMode;
import com.raldavo.fm.device.communication.bwir.commands.ReceiveData;
import com.raldavo.fm.device.communication.bwir.commands.RefreshGasSettings;
import com.raldavo.fm.device.communication.bwir.commands.RefreshUnitSettings;
import com.raldavo.fm.device.communication.bwir.commands.ResetLogs;
import com.raldavo.fm.device.communication.bwir.commands.SendData;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.commands.SetBaudRate;
import com.raldavo.fm.device.communication.bwir.commands.SetDataPacketSize;
import com.raldavo.fm.device.communication.bwir.commands.SetDongleBaudRate;
import com.raldavo.fm.device.communication.bwir.commands.Shutdown;
import com.raldavo.fm.device.communication.bwir.commands.Status;
import com.raldavo.fm.device.communication.bwir.data.AddressPage;
import com.raldavo.fm.device.communication.bwir.data.FactoryOptionsPage;
import com.raldavo.fm.device.communication.bwir.data.GAMEUnitOptionsPage;
import com.raldavo.fm.device.communication.bwir.data.SensorDataPage;
import com.raldavo.fm.device.communication.bwir.data.UnitDataPage;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import sun.security.util.HexDumpEncoder;

/**
 * This class is a controller for the main window.
 * 
 * NOTE: This class implements the singleton pattern!
 */
public class MainWinController {

  /**
   * Written at the start of every save file and compared byte by byte on load; its length decides
   * how many bytes loadValuesFromFile reads before the firmware version.
   */
  private static final String GASALERTMICROCLIP_SOFTTOOLS_SAVE_FILE_DESCRIPTOR = "GASALERTMICROCLIP SOFTTOOLS SAVE FILE";

  /**
   * Set only by getInstance(Shell, ControlHashMap); each such call replaces the previous
   * controller, dropping its pages, buffers and sender.
   */
  static MainWinController instance = null;

  static Logger log = Logger.getLogger("ConfigLogger");

  private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

  private static final ResourceLocator excMsgResource = MessageResourceFactory.getExceptionMessageResource();

  private static final String deviceType = Devices.getText(Devices.MC);

  private static final String ERROR_NOT_ENUMERABLE     = excMsgResource.getMessage("DeviceNotEnumerable",
                                                                                   new String[] {deviceType});

  private static final String ERROR_COMMUNICATION      = excMsgResource.getMessage("DeviceCommunicationCRCError");

  private static final String ERROR_FILE_SAVE          = excMsgResource.getMessage("SaveToFileFailed");

  /**
   * Number of attempts sendAndAssureAcked makes for one command before it throws.
   */
  private static final int RETRIES = 3;

  public static final String ERROR_DIALOG_TITLE = dialogMsgResource.getMessage("ErrorEncountered");

  /**
   * The two values below select the scaling mode of reconfigureControlLELByVolCH4: 0 when the user
   * toggles the byVolCH4 button, 1 when values arrive from the device or a file.
   */
  public static final int LEL_BYVOLCH4_BUTTON_TOGGLE_VALUE_SCALING = 0;

  public static final int LEL_DEVICE_OR_FILE_LOAD_VALUE_SCALING = 1;

  /**
   * Milliseconds slept between the reset or log-reset command and the Shutdown command that
   * follows it.
   */
  private static final long DEVICE_RESET_RESTART_TIMEOUT = 1000;

  private static final String ERROR_FIRMWARE_MISMATCH = excMsgResource.getMessage("FirmwareVersionMismatch");

  /**
   * Widgets of the main window, looked up by names such as "CO calGas" or "control SetToDevice";
   * every read and write of GUI values goes through this map.
   */
  private ControlHashMap guiControls;

  private Shell mainWindow;

  /**
   * Open command link; created lazily by MicroclipCommInit or calibrateDevice and set back to null
   * after each operation closes it.
   */
  private USBCommandSender sender;

  /**
   * Page addresses read with SetAddress(0, 0); saveValuesToDevice reuses this page when present
   * and reads it again only while it is still null.
   */
  private AddressPage addressData = null;

  private FactoryOptionsPage factoryOptionsData = null;

  /**
   * Parsed pages stay null until the first load from the device or a file, and each later load
   * replaces them.
   */
  private UnitDataPage unitOptionsData = null;

  private SensorDataPage o2Data = null;

  private SensorDataPage coData = null;

  private SensorDataPage h2sData = null;

  private SensorDataPage lelData = null;

  /**
   * Raw 264-byte copies of each page, the same size that is set with SetDataPacketSize(264). These
   * arrays, not the page objects, are what gets written to the device and to save files, so they
   * must stay in step with the parsed pages.
   */
  private byte[] h2sDataBuf = new byte[264];

  private byte[] coDataBuf = new byte[264];

  private byte[] lelDataBuf = new byte[264];

  private byte[] o2DataBuf = new byte[264];

  private byte[] factoryOptsDataBuf = new byte[264];

  private byte[] unitOptsDataBuf = new byte[264];

  /**
   * LEL widgets whose units follow the byVolCH4 button; the getters hand out these lists
   * themselves, and modifyLELGuiElements walks them.
   */
  private ArrayList<Label> lelMutableLabels = new ArrayList<Label>();

  private ArrayList<Group> lelMutableGUIGroups = new ArrayList<Group>();

  private ArrayList<Spinner> lelMutableGUISpinners = new ArrayList<Spinner>();

  /**
   * Compiled serial-number patterns from the configuration file; a serial number is valid when any
   * one pattern matches the whole string, so an empty list makes every serial number invalid.
   */
  ArrayList<Pattern> serialValidationRegexps = new ArrayList<Pattern>();

  /**
   * State of the byVolCH4 button as of the last modifyLELGuiElements call, starting false; it
   * tells reconfigureControlLELByVolCH4 whether spinner limits are already in by-volume units.
   */
  private boolean lelByVolButtonCheckedAlready;

  private MainWinController() {

  }

  // Singleton Constructor
  private MainWinController(Shell mainWindow, ControlHashMap displayControls) throws Exception {
    this.mainWindow = mainWindow;
    this.guiControls = displayControls;
  }

  /**
   * Get an instance of the main window controller.
   *
   * @return
   * @throws Exception
   *           thrown when the MainWinController singleton hasn't been created yet.
   */
  public static MainWinController getInstance() throws Exception {
    // Only the two-argument getInstance sets the instance, so this throws until that method has
    // run once.
    if (instance == null) {
      throw new Exception("MainWinController is not initialized!");
    }

    return instance;
  }

  /**
   * This method initializes this class. It should be called before calling getinstance();
   *
   * @return
   * @throws Exception
   */
  public static MainWinController getInstance(Shell mainWindow, ControlHashMap displayControls)
      throws Exception {
    // A new controller is built on every call, even when one exists; nothing from the earlier one
    // is carried over.
    instance = new MainWinController(mainWindow, displayControls);
    return instance;
  }

  /**
   * Sets up the serial link between the application and the device.
   * 
   * @return a USBCommandSender
   * @throws DeviceNotEnumerable
   * @throws Exception
   */
  public USBCommandSender MicroclipCommInit() throws Exception {
    // The sender is made once and then reused. Each setup command below must be acknowledged
    // within RETRIES attempts, or the method throws before returning a sender.
    if (sender == null) {
      AtmelUSBJNI atmelUSBJNI = new AtmelUSBJNI();
      sender = new USBCommandSender(atmelUSBJNI);
    }

    // Order matters. The dongle starts at 9600, and the device gets IRMode and 264-byte packets.
    // SetBaudRate raises the device to 115200 while the dongle is still at 9600, and only then
    // does SetDongleBaudRate follow. MicroclipCommShutdown lowers the two rates in the same
    // device-then-dongle order.
    sendAndAssureAcked(sender, new SetDongleBaudRate(9600));
    sendAndAssureAcked(sender, new IRMode());
    sendAndAssureAcked(sender, new SetDataPacketSize(264));
    sendAndAssureAcked(sender, new SetBaudRate(115200));
    sendAndAssureAcked(sender, new SetDongleBaudRate(115200));

    // Now, we have our external microclip communications, so make sure it's the right
    // hardware... a microclipXT.
    isFirmwareVersionMaxXT(sender);

    return sender;
  }

  private void isFirmwareVersionMaxXT(USBCommandSender sender) throws Exception {
    // Read the unit options page; a firmware version of the form NN_NNN means the
    // connected device is the wrong type.
    sendAndAssureAcked(sender, new SetAddress(10, 0));

    // The reply's read buffer is parsed as it is, with its trailing bytes included and no status
    // check.
    CommandResponse unitOptionsResponse = sender.sendCommand(new SendData(true, false));

    GAMEUnitOptionsPage unitOptions = new GAMEUnitOptionsPage(new ByteArrayInputStream(
        unitOptionsResponse.getReadBuffer()));

    String firmwareVersion = new String(unitOptions.getFirmwareVersion(), "US-ASCII");

    // Matcher.matches needs the whole decoded string to fit. So "12_345" throws WrongDevice, while
    // "12_3456" or "12.345" lets the connection go on.
    Pattern mxP = Pattern.compile("\\d{2}_\\d{3}");
    Matcher m = mxP.matcher(firmwareVersion);

    boolean matches = m.matches();

    if (matches) {
      throw new FMApplicationException("WrongDevice", new String[] { Devices.getText(Devices.MC) });
    }

  }

  /**
   * Tears down the communications parts.
   * 
   * @throws Exception
   */
  public void MicroclipCommShutdown() throws Exception {
    try {

      // Rates go back to 9600, device first and then dongle, before NormalMode. The finally closes
      // and nulls the sender whether or not these succeed, so the next operation builds a fresh
      // one.
      if (sender != null) {
        // reset the link speed to idle speed.
        sendAndAssureAcked(sender, new SetBaudRate(9600));
        sendAndAssureAcked(sender, new SetDongleBaudRate(9600));
        sendAndAssureAcked(sender, new NormalMode());
      }
    } catch (Exception e) {

      // On failure NormalMode is tried once more and the original exception is rethrown; if this
      // attempt throws as well, its exception replaces the original.
      sendAndAssureAcked(sender, new NormalMode());
      throw e;
    } finally {
      if (sender != null) {
        sender.close();
      }

      sender = null;
    }

  }

  /**
   * Send a command and assure it completed and was acknowledged correctly.
   * 
   * @param sender
   * @param command
   * @throws Exception
   */
  private void sendAndAssureAcked(USBCommandSender sender, ACommand command) throws Exception {
    // Sends the command up to RETRIES times (3), stopping at the first response with status ACKED.
    // Each failed attempt is logged as a warning, and only the last attempt's exception is thrown.
    Exception e = null;
    for (int i = 0; i < RETRIES; i++) {
      e = null;
      // Exceptions thrown by sendCommand itself are not caught here, so they leave at once without
      // further attempts. Example: a TIMEOUT and then an ACKED reply end after two sends with one
      // warning logged; three non-ACKED replies throw the third attempt's exception.
      CommandResponse response = sender.sendCommand(command);
      // Any status other than ACKED counts as a failure; TIMEOUT is reported as a timeout.
      if (response.getStatus() == CommandResponse.TIMEOUT) {
        e = new Exception("Command " + command.toString() + " timed out!");
      } else if (response.getStatus() != CommandResponse.ACKED) {
        e = new Exception("Command " + command.toString() + " was not acknowledged!");
      }

      if (e == null) {
        break;
      }

      log.warn(e.getMessage());
    }

    // e is cleared at the start of each attempt, so it is non-null here only when the last attempt
    // failed.
    if (e != null) {
      throw e;
    }
  }

  /**
   * This method calls the methods on the GUIToModelGlue class which transfers data from
   * the USBDevice to the GUI Controls. Due to our simplification of the GLUE, we maintain
   * a Page for each of the device pages retrieved by the communication stack. We then use
   * the GLUE to transfer data to the model/gui.
   *
   * @return
   */
  public boolean retriveValuesFromMicroclip() {
    // Reads the address page, then the six pages it names, and shows them in the widgets. Returns
    // true only when every step passes; any failure is shown in a dialog and yields false, and
    // shutdown runs in finally in both cases.
    try {

      // The serial-number field is locked first, unless the system configuration keeps it open. It
      // is reopened at the end only when the loaded serial number matches no pattern.
      this.setSerialNumberStatus(false);

      CommandResponse response = null;

      // A DeviceNotEnumerable or WrongDevice failure raised while opening the link goes to the
      // matching catch below.
      sender = MicroclipCommInit();

      byte[] dataBuf = null;

      // Initialize Address Page
      sendAndAssureAcked(sender, new SetAddress(0, 0));

      // Unlike the pages below, the address page reply is parsed whole, with no status check and
      // no trimming of trailing bytes.
      response = sender.sendCommand(new SendData(false, false));

      ByteArrayInputStream addressDataInputStream = new ByteArrayInputStream(response.getReadBuffer());
      addressData = new AddressPage(addressDataInputStream);

      // The index into this array picks the switch case below, so the order LEL, O2, CO, H2S,
      // factory options, unit config must match the cases. Each entry is a page address taken from
      // the address page.
      int[] pagesToRetrieve = {
          addressData.getLELGasMasterPage().intValue(),
          addressData.get02GasMasterPage().intValue(),
          addressData.getCOGasMasterPage().intValue(),
          addressData.getH2SGasMasterPage().intValue(),
          addressData.getFactoryOptionsMasterPage().intValue(),
          addressData.getUnitConfigMasterPage().intValue()
      };

      for (int page = 0; page < pagesToRetrieve.length; page++) {
        // Transmit a page read request
        sendAndAssureAcked(sender, new SetAddress(pagesToRetrieve[page], 0));
        response = sender.sendCommand(new SendData(false, false));

        Logger.getRootLogger().debug(
                                     "Read page " + pagesToRetrieve[page] + " num bytes " + (response.getReadBuffer().length - 2));

        // If the communication timed out, retry
        if (response.getStatus() == CommandResponse.TIMEOUT) {
          // TIMEOUT repeats the same page with no limit on attempts. Any other reply that is not
          // page data (BUFFER_RETURNED) ends the read with an error.
          Logger.getRootLogger().error("serial communication timed out... retrying." );
          page--; // retry same operation on next iteration.
          continue; // nothing to update at this point, so just loop.
        }

        // A reply of two bytes or fewer holds no page data, since its last two bytes are status.
        if (response.getStatus() != CommandResponse.BUFFER_RETURNED || response.getReadBuffer().length <= 2) {
          throw new Exception("Reading page " + pagesToRetrieve[page] + " failed with status "
                              + response.getStatus());
        }

        // If everything is ok, build the page.

        // get only the device data, not the status bytes.
        if (response.getReadBuffer().length > 2) {
          // Strips the two trailing status bytes, e.g. a 266-byte response leaves 264 bytes of
          // page data. Responses of two bytes or fewer are rejected before this point.
          byte[] responseBuf = response.getReadBuffer();
          dataBuf = new byte[responseBuf.length - 2];

          for (int i = 0; i < (responseBuf.length - 2); i++) {
            dataBuf[i] = responseBuf[i];
          }
        }

        // Instantiate a page for us to read from. The Page knows how to pull data from an
        // inputstream.
        ByteArrayInputStream dataBufInputStream = new ByteArrayInputStream(dataBuf);

        // The switch is on the loop index, not on the page address, which can be any value the
        // address page gives.
        switch (page) {
          case 0:
            // LEL Gas master page
            lelData = new SensorDataPage(dataBufInputStream);
            // Copies the page into its 264-byte buffer. Longer data would throw
            // ArrayIndexOutOfBoundsException, which is reported as a communication error; shorter
            // data leaves the buffer's earlier tail bytes in place.
            for (int j = 0; j < dataBuf.length; j++) {
              lelDataBuf[j] = dataBuf[j];
            }
            break;
          case 1:
            // 02 Gas master page
            o2Data = new SensorDataPage(dataBufInputStream);
            for (int j = 0; j < dataBuf.length; j++) {
              o2DataBuf[j] = dataBuf[j];
            }
            break;
          case 2:
            // CO Gas master page
            coData = new SensorDataPage(dataBufInputStream);
            for (int j = 0; j < dataBuf.length; j++) {
              coDataBuf[j] = dataBuf[j];
            }
            break;
          case 3:
            // H2S Gas master page
            h2sData = new SensorDataPage(dataBufInputStream);
            for (int j = 0; j < dataBuf.length; j++) {
              h2sDataBuf[j] = dataBuf[j];
            }
            break;
          case 4:
            // Factory options page
            factoryOptionsData = new FactoryOptionsPage(dataBufInputStream);
            for (int j = 0; j < dataBuf.length; j++) {
              factoryOptsDataBuf[j] = dataBuf[j];
            }
            break;
          case 5:
            // Unit Data page
            unitOptionsData = new UnitDataPage(dataBufInputStream);
            for (int j = 0; j < dataBuf.length; j++) {
              unitOptsDataBuf[j] = dataBuf[j];
            }
            break;
          default:
            break;
        }
      }

      // Use the Glue to get data from the device to the GUI
      MainWinGuiToModelGlue.setCOData(coData, guiControls);
      setGasSensorWidgetsEnabledDisabled("CO", !coData.isSavedDisableSet());
      MainWinGuiToModelGlue.setLELData(lelData, guiControls);
      setGasSensorWidgetsEnabledDisabled("LEL", !lelData.isSavedDisableSet());
      MainWinGuiToModelGlue.setO2Data(o2Data, guiControls);
      setGasSensorWidgetsEnabledDisabled("O2", !o2Data.isSavedDisableSet());
      MainWinGuiToModelGlue.setH2SData(h2sData, guiControls);
      setGasSensorWidgetsEnabledDisabled("H2S", !h2sData.isSavedDisableSet());
      MainWinGuiToModelGlue.setFactoryOptionsData(factoryOptionsData, guiControls);
      MainWinGuiToModelGlue.setUnitData(unitOptionsData, guiControls);

      // enable the "send to device" and "save to file" buttons.
      ((Button)guiControls.get("control SetToDevice")).setEnabled(true);
      ((Button)guiControls.get("control SetToFile")).setEnabled(true);

      // Sent with sendCommand, so its reply is not checked, but an exception from it still fails
      // the whole read.
      sender.sendCommand(new Status(4));

      log.debug(factoryOptionsData.toString());

      // The serial-number bytes are decoded with the platform default charset before matching.
      if (!isGuiSerialNumberValid(new String(factoryOptionsData.getSerialNumber()))) {
        this.setSerialNumberStatus(true);
      }

    } catch (FMApplicationException e) {
      // This catch handles the WrongDevice failure from isFirmwareVersionMaxXT. It must come
      // before the general Exception catch, which shows only a generic communication message.
      ApplicationExceptionHandler.handle(mainWindow.getShell(), e);
      log.error("Unable to load from device", e);
      return false;

    } catch (DeviceNotEnumerable e) {
      MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, ERROR_NOT_ENUMERABLE);
      log.error("Unable to load from device", e);
      return false;

    } catch (Exception e) {
      MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, ERROR_COMMUNICATION);
      log.error("Unable to load from device", e);
      return false;

    } finally {
      // Runs after success and after every failure, including the returns in the catch blocks, so
      // the link is always lowered and closed. A shutdown failure is only logged and does not
      // change the result.
      try {
        MicroclipCommShutdown();
      } catch (Exception e) {
        // sorry, nothng we can do.
        log.error("Error: ", e);
      }
    }

    return true;
  }

  /**
   * Configures the proper protection on the gui widgets for the provided sensor, depending
   * on whether it's enabled or disabled.
   * 
   * @param gasType
   * @param enabled
   */
  public void setGasSensorWidgetsEnabledDisabled(String gasType, boolean enabled) {
    ((Button)guiControls.get(gasType + " autoCalibration")).setEnabled(enabled);
    ((Spinner)guiControls.get(gasType + " bumpInterval")).setEnabled(enabled);
    ((Spinner)guiControls.get(gasType + " calGas")).setEnabled(enabled);
    ((Spinner)guiControls.get(gasType + " calInterval")).setEnabled(enabled);

    ((Spinner)guiControls.get(gasType + " highAlarm")).setEnabled(enabled);
    ((Spinner)guiControls.get(gasType + " lowAlarm")).setEnabled(enabled);

    // Beyond the six widgets every gas has, CO and H2S also carry twaAlarm, stelAlarm and
    // stelInterval spinners, and LEL carries the byVolCH4 button. Each gas named here gets its
    // "disabled" checkbox set to the inverse of enabled. Any other gasType touches only the six
    // common widgets.
    if (gasType.equals("CO")) {
      ((Spinner)guiControls.get("CO twaAlarm")).setEnabled(enabled);
      ((Spinner)guiControls.get("CO stelAlarm")).setEnabled(enabled);
      ((Spinner)guiControls.get("CO stelInterval")).setEnabled(enabled);
      ((Button)guiControls.get("CO disabled")).setSelection(!enabled);
    } else if (gasType.equals("H2S")) {
      ((Spinner)guiControls.get("H2S twaAlarm")).setEnabled(enabled);
      ((Spinner)guiControls.get("H2S stelAlarm")).setEnabled(enabled);
      ((Spinner)guiControls.get("H2S stelInterval")).setEnabled(enabled);
      ((Button)guiControls.get("H2S disabled")).setSelection(!enabled);
    } else if (gasType.equals("LEL")) {
      ((Button)guiControls.get("LEL byVolCH4")).setEnabled(enabled);
      ((Button)guiControls.get("LEL disabled")).setSelection(!enabled);
    } else if (gasType.equals("O2")) {
      ((Button)guiControls.get("O2 disabled")).setSelection(!enabled);
    }
  }

  /**
   * This method uses the GUIToModelGlue class to get data from the GUI and write it to the
   * device.
   * 
   * @throws IOException
   */
  public boolean saveValuesToDevice() throws IOException {
    // Use the Glue to get data from the GUI to the device
    MainWinGuiToModelGlue.getCOData(coData, guiControls, coDataBuf);
    // Pulls widget values into the pages and buffers through the glue, using the page objects from
    // the last load. It then checks the serial number, writes the six buffers to the temp pages
    // and asks the device to refresh. Returns false after a dialog on any failure.
    MainWinGuiToModelGlue.getH2SData(h2sData, guiControls, h2sDataBuf);
    MainWinGuiToModelGlue.getO2Data(o2Data, guiControls, o2DataBuf);
    MainWinGuiToModelGlue.getLELData(lelData, guiControls, lelDataBuf);
    MainWinGuiToModelGlue.getFactoryOptionsData(factoryOptionsData, guiControls, factoryOptsDataBuf);
    MainWinGuiToModelGlue.getUnitData(unitOptionsData, guiControls, unitOptsDataBuf);

    String guiSerialNumber = new String(factoryOptionsData.getSerialNumber());

    // The serial check runs before the link is opened, so an invalid serial number causes no
    // device traffic; the thrown Exception only carries its message to the dialog.
    try {
      boolean validREFound = isGuiSerialNumberValid(guiSerialNumber);

      if (!validREFound) {
        throw new Exception(excMsgResource.getMessage("SerailNumberInvalid"));

      }
    } catch (Exception e) {
      MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, e.getMessage());
      return false;
    }

    try {
      CommandResponse response = null;

      sender = MicroclipCommInit();

      // check firmware versions
      response = sender.sendCommand(new FirmwareRev());
      // The first firmware-version bytes of the reply must equal those stored in the factory
      // options page. A file saved from a device with other firmware stops here with a mismatch
      // dialog, and the finally still shuts the link down.
      if (!doesDeviceHaveSameFirmwareRev(factoryOptionsData.getFirmwareVersion(), response)) {
        MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, ERROR_FIRMWARE_MISMATCH);
        return false;
      }

      // place in FactoryMode so that serial number may be programmed
      if (guiControls.get("factoryOptions serialNumber").getEnabled() == true) {
        // The serial-number field is enabled only when setSerialNumberStatus allowed edits. Only
        // then is FactoryMode entered, so that the new serial number can be written.
        sendAndAssureAcked(sender, new FactoryMode());
      }

      // Initialize Address Page if we've never gotten it from the bwt.
      if (addressData == null) {
        // addressData is still null when the values came from a file, since loadValuesFromFile
        // does not read the address page.
        sendAndAssureAcked(sender, new SetAddress(0, 0));
        response = sender.sendCommand(new SendData(false, false));
        ByteArrayInputStream addressDataInputStream = new ByteArrayInputStream(response.getReadBuffer());
        addressData = new AddressPage(addressDataInputStream);
      }

      // Temp page addresses. Unlike the read order, this array runs CO, H2S, O2, LEL, factory
      // options, unit config, and the switch below maps each index to its buffer in that order.
      int[] pagesToSend = {
          // gas temp pages
          addressData.getCOGasTempPage().intValue(),
          addressData.getH2SGasTempPage().intValue(),
          addressData.get02GasTempPage().intValue(),
          addressData.getLELGasTempPage().intValue(),

          // System Info pages
          addressData.getFactoryOptionsTempPage().intValue(),
          addressData.getUnitConfigTempPage().intValue() };

      // put data to the bwt...
      for (int page = 0; page < pagesToSend.length; page++) {
        // Transmit a set address
        int pageToSend = 0;
        byte[] bufferToSend = null;
        String desc = "Sending data Buffer";

        switch (page) {
          case 0:
            // CO Gas temp page
            pageToSend = pagesToSend[page];
            bufferToSend = coDataBuf;
            desc = "Transmitting CO Data";
            break;
          case 1:
            // H2S Gas temp page
            pageToSend = pagesToSend[page];
            bufferToSend = h2sDataBuf;
            desc = "Transmitting H2S Data";
            break;
          case 2:
            // 02 Gas temp page
            pageToSend = pagesToSend[page];
            bufferToSend = o2DataBuf;
            desc = "Transmitting O2 Data";
            break;
          case 3:
            // LEL Gas temp page
            pageToSend = pagesToSend[page];
            bufferToSend = lelDataBuf;
            desc = "Transmitting LEL Data";
            break;
          case 4:
            // Factory options temp page
            pageToSend = pagesToSend[page];
            bufferToSend = factoryOptsDataBuf;
            desc = "Transmitting Factory Options Data";
            break;
          case 5:
            // Unit configuration temp page
            pageToSend = pagesToSend[page];
            bufferToSend = unitOptsDataBuf;
            desc = "Transmitting Unit Configuration Data";
            break;
          default:
            // shouldn't get here but if we do, do nothing.
            continue;
        }

        // Each page is written as SetAddress, then ReceiveData, then the buffer with a CRC
        // appended, followed by a 50 ms pause before the status check. TIMEOUT repeats the whole
        // sequence for that page with no limit on attempts.
        sendAndAssureAcked(sender, new SetAddress(pageToSend, 0));
        sendAndAssureAcked(sender, new ReceiveData(false, false));
        response = sender.sendDataBufferAppendCRC(desc, bufferToSend);
        Thread.sleep(50);

        if (response.getStatus() == CommandResponse.TIMEOUT) {
          Logger.getRootLogger().error("serial communication timed out on send data... retrying.");
          page--; // retry same operation on next iteration.
          continue; // nothing to update at this point, so just loop.
        }

        // Any status other than TIMEOUT or ACKED stops the save before any refresh command is
        // sent.
        if (response.getStatus() != CommandResponse.ACKED) {
          throw new Exception(desc + " failed with status " + response.getStatus());
        }

      } // end for

      // Put Unit Data
      try {
        // Refresh commands are sent only after every temp page is written: unit settings first,
        // then H2S, CO, O2 and LEL. Each failure is wrapped with a message naming its part. The
        // dialog still shows only the generic communication error, and the wrapped message goes to
        // the log.
        sendAndAssureAcked(sender, new RefreshUnitSettings());
      } catch (Exception e) {
        throw new Exception("Error sending Unit configuration to device.", e);
      }

      // Put Gas Data
      try {
        sendAndAssureAcked(sender, new RefreshGasSettings(AGasSpecificCommand.GASTYPE_H2S));
      } catch (Exception e) {
        throw new Exception("Error sending H2S configuration to device.", e);
      }

      try {
        sendAndAssureAcked(sender, new RefreshGasSettings(AGasSpecificCommand.GASTYPE_CO));
      } catch (Exception e) {
        throw new Exception("Error sending CO configuration to device.", e);
      }

      try {
        sendAndAssureAcked(sender, new RefreshGasSettings(AGasSpecificCommand.GASTYPE_O2));
      } catch (Exception e) {
        throw new Exception("Error sending O2 configuration to device.", e);
      }

      try {
        sendAndAssureAcked(sender, new RefreshGasSettings(AGasSpecificCommand.GASTYPE_LEL));
      } catch (Exception e) {
        throw new Exception("Error sending LEL configuration to device.", e);
      }

      log.info("Saved data to the device <Serial: "
               + new String(factoryOptionsData.getSerialNumber())
               + "> succeeded  (Start of data log)-->");
      // After a successful save the serial-number field is locked again, unless the system
      // configuration keeps it open.
      setSerialNumberStatus(false);

    } catch (FMApplicationException e) {
      ApplicationExceptionHandler.handle(mainWindow.getShell(), e);
      log.error("Unable to load from device", e);
      return false;
    } catch (DeviceNotEnumerable e) {
      MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, ERROR_NOT_ENUMERABLE);
      log.error("Unable to save to device", e);
      return false;
    } catch (Exception e) {
      MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, ERROR_COMMUNICATION);
      log.error("Unable to save to device", e);
      return false;
    } finally {
      try {
        MicroclipCommShutdown();
      } catch (Exception e) {
        // sorry, nothng we can do.
        log.error("Error: ", e);
      }
    }
    return true;
  }

  /**
   * Compares the first firmwareVersion.length bytes of the FirmwareRev reply with the stored
   * version, and ignores any further reply bytes. A shorter reply throws
   * ArrayIndexOutOfBoundsException, which saveValuesToDevice reports as a communication error.
   */
  private boolean doesDeviceHaveSameFirmwareRev(byte[] firmwareVersion, CommandResponse fwRevResponse) {
    for (int i = 0; i < firmwareVersion.length; i++) {
      if (firmwareVersion[i] != fwRevResponse.getReadBuffer()[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param guiSerialNumber
   * @return
   */
  private boolean isGuiSerialNumberValid(String guiSerialNumber) {
    // Stops at the first pattern that matches; because matches is used, a pattern must cover the
    // whole serial number, not just part of it.
    boolean validREFound = false;

    for (Pattern serialRE : serialValidationRegexps) {

      if (serialRE.matcher(guiSerialNumber).matches()) {
        validREFound = true;
        break;
      }
    }
    return validREFound;
  }

  /**
   * This method loads the values from a save file into the GUI.
   * 
   * @param fileName
   * @param legend
   * @return
   */
  public boolean loadValuesFromFile(String fileName, String legend) {

    // Returns false for a null name, or after an error dialog for any failure; it returns true
    // once all widgets are filled from the file.
    if (fileName == null) { return false; }

    FileInputStream inFileStream = null;
    try {

      File inFile = new File(fileName);
      inFileStream = new FileInputStream(inFile);

      // read in the file descriptor.
      byte[] fileDescriptor = new byte[GASALERTMICROCLIP_SOFTTOOLS_SAVE_FILE_DESCRIPTOR.length()];
      // The firmware version in the file is read only to move past it; nothing here compares it.
      byte[] firmwareVersion = new byte[FactoryOptionsPage.FIRMWARE_VERSION_BYTES];
      inFileStream.read(fileDescriptor);

      // check we're loading it from the correct file type
      for (int i = 0; i < fileDescriptor.length; i++) {
        // Any byte that differs from the descriptor rejects the file with an IOException carrying
        // the InvalidConfigFile message, which the catch shows in the dialog.
        if (fileDescriptor[i] != GASALERTMICROCLIP_SOFTTOOLS_SAVE_FILE_DESCRIPTOR.getBytes()[i]) { throw new IOException(
            excMsgResource.getMessage("InvalidConfigFile", new String[] {deviceType})); }
      }
      inFileStream.read(firmwareVersion);

      // Buffers are filled in the same order saveValuesToFile writes them: CO, LEL, H2S, O2, unit
      // options, factory options, 264 bytes each. Changing one order without the other would load
      // each page into the wrong buffer.
      inFileStream.read(coDataBuf);
      inFileStream.read(lelDataBuf);
      inFileStream.read(h2sDataBuf);
      inFileStream.read(o2DataBuf);
      inFileStream.read(unitOptsDataBuf);
      inFileStream.read(factoryOptsDataBuf);

      // The stream is closed here and again in finally; closing a FileInputStream twice is
      // allowed.
      inFileStream.close();

      // Each buffer is parsed anew, so the page objects match the file and not the last device
      // read.
      coData = new SensorDataPage(new ByteArrayInputStream(coDataBuf));
      MainWinGuiToModelGlue.setCOData(coData, guiControls);
      setGasSensorWidgetsEnabledDisabled("CO", !coData.isSavedDisableSet());

      lelData = new SensorDataPage(new ByteArrayInputStream(lelDataBuf));
      MainWinGuiToModelGlue.setLELData(lelData, guiControls);
      setGasSensorWidgetsEnabledDisabled("LEL", !lelData.isSavedDisableSet());

      o2Data = new SensorDataPage(new ByteArrayInputStream(o2DataBuf));
      MainWinGuiToModelGlue.setO2Data(o2Data, guiControls);
      setGasSensorWidgetsEnabledDisabled("O2", !o2Data.isSavedDisableSet());

      h2sData = new SensorDataPage(new ByteArrayInputStream(h2sDataBuf));
      MainWinGuiToModelGlue.setH2SData(h2sData, guiControls);
      setGasSensorWidgetsEnabledDisabled("H2S", !h2sData.isSavedDisableSet());

      // When given, the legend overrides the saved-disable flags. Its first four characters stand
      // for O2, LEL, H2S and CO in that order, and "0" disables that gas; e.g. "1010" disables LEL
      // and CO. A legend shorter than four characters throws, and the load reports an error.
      if (null != legend) {
        setGasSensorWidgetsEnabledDisabled("O2", !legend.substring(0, 1).equals("0"));
        setGasSensorWidgetsEnabledDisabled("LEL", !legend.substring(1, 2).equals("0"));
        setGasSensorWidgetsEnabledDisabled("H2S", !legend.substring(2, 3).equals("0"));
        setGasSensorWidgetsEnabledDisabled("CO", !legend.substring(3, 4).equals("0"));
      }

      factoryOptionsData = new FactoryOptionsPage(new ByteArrayInputStream(factoryOptsDataBuf));
      MainWinGuiToModelGlue.setFactoryOptionsData(factoryOptionsData, guiControls);
      unitOptionsData = new UnitDataPage(new ByteArrayInputStream(unitOptsDataBuf));
      MainWinGuiToModelGlue.setUnitData(unitOptionsData, guiControls);

      // enable the "send to device" and "save to file" buttons.
      ((Button)guiControls.get("control SetToDevice")).setEnabled(true);
      ((Button)guiControls.get("control SetToFile")).setEnabled(true);

      // The return still runs the finally below, which closes the stream a second time.
      return true;
    } catch (Exception e) {
      MessageDialog.openError(mainWindow.getShell(),
                              ERROR_DIALOG_TITLE,
                              e.getLocalizedMessage());
      log.error("Unable to load values from file", e);
    } finally {
      if (inFileStream != null) {
        try {
          inFileStream.close();
        } catch (IOException e) {
          log.error("Error: ", e);
        }
      }
    }
    return false;

  }

  /**
   * saves the values to a save file
   * 
   * @param fileName
   * @throws IOException
   */
  public boolean saveValuesToFile(String fileName) throws IOException {

    // Writes the descriptor, the firmware version and then the six buffers, after refreshing the
    // buffers from the widgets. Returns false only for a null name; any I/O error goes to the
    // caller instead of a dialog, and opening the file truncates an existing one.
    if (fileName == null) { return false; }

    // Use the Glue to get data from the GUI to the device
    MainWinGuiToModelGlue.getCOData(coData, guiControls, coDataBuf);
    MainWinGuiToModelGlue.getH2SData(h2sData, guiControls, h2sDataBuf);
    MainWinGuiToModelGlue.getO2Data(o2Data, guiControls, o2DataBuf);
    MainWinGuiToModelGlue.getLELData(lelData, guiControls, lelDataBuf);
    MainWinGuiToModelGlue.getFactoryOptionsData(factoryOptionsData, guiControls, factoryOptsDataBuf);
    MainWinGuiToModelGlue.getUnitData(unitOptionsData, guiControls, unitOptsDataBuf);

    File outFile = new File(fileName);
    // The stream is created before the try, so a failure to open it leaves nothing to close.
    FileOutputStream outFileStream = new FileOutputStream(outFile);

    try {
      // don't forget to write the file descriptor
      outFileStream.write(GASALERTMICROCLIP_SOFTTOOLS_SAVE_FILE_DESCRIPTOR.getBytes());

      // then the firmware version
      outFileStream.write(factoryOptionsData.getFirmwareVersion());

      // final, all the rest of our data.
      outFileStream.write(coDataBuf);
      outFileStream.write(lelDataBuf);
      outFileStream.write(h2sDataBuf);
      outFileStream.write(o2DataBuf);
      outFileStream.write(unitOptsDataBuf);
      outFileStream.write(factoryOptsDataBuf);
    } finally {
      outFileStream.close();
    }
    return true;
  }

  /**
   * This loops through all of the widgets we know about on the look  feel and sets their values to 0 or false.
   */
  @SuppressWarnings("unchecked")
  public void clearValues() {

    // Raw Iterator over the widget names. Each Spinner goes to its minimum and each Button, the
    // two action buttons included, is unselected; labels and other controls are left as they are.
    Iterator i = guiControls.keySet().iterator();

    while (i.hasNext()) {
      String name = (String)i.next();
      Control c = guiControls.get(name);

      if (c instanceof Spinner) {
        ((Spinner)c).setSelection(((Spinner)c).getMinimum());
      } else if (c instanceof Button) {
        ((Button)c).setSelection(false);
      }
    }

    // disable the "send to device" and "save to file" buttons.
    ((Button)guiControls.get("control SetToDevice")).setEnabled(false);
    ((Button)guiControls.get("control SetToFile")).setEnabled(false);
  }

  /**
   * Logs one page at debug level, chosen by the name CO, LEL, O2, H2S, FactoryOptions or
   * UnitOptions. UnitOptions logs only the hex dump, and any other name logs nothing. The named
   * page must already be loaded, or toString throws.
   */
  public void dbgDumpDataStructs(String StructType) {

    if (StructType.equals("CO")) {
      log.debug("CO: " + coData.toString());
      log.debug("CO: binary " + (new HexDumpEncoder()).encode(coDataBuf));
    } else if (StructType.equals("LEL")) {
      log.debug("LEL: " + lelData.toString());
      log.debug("LEL: binary " + (new HexDumpEncoder()).encode(lelDataBuf));
    } else if (StructType.equals("O2")) {
      log.debug("O2: " + o2Data.toString());
      log.debug("O2: binary " + (new HexDumpEncoder()).encode(o2DataBuf));
    } else if (StructType.equals("H2S")) {
      log.debug("H2S: " + h2sData.toString());
      log.debug("H2S: binary " + (new HexDumpEncoder()).encode(h2sDataBuf));
    } else if (StructType.equals("FactoryOptions")) {
      log.debug("FactoryOptions: " + factoryOptionsData.toString());
      log.debug("FactoryOptions: binary " + (new HexDumpEncoder()).encode(factoryOptsDataBuf));
    } else if (StructType.equals("UnitOptions")) {
      log.debug("UnitOptions: binary " + (new HexDumpEncoder()).encode(unitOptsDataBuf));
    }

  }

  /**
   * Works like dbgDumpDataStructs but logs at info level, and logs a heading line for every name,
   * known or not.
   */
  public void LogDataStructs(String StructType) {
    log.info(StructType + " data.");

    if (StructType.equals("CO")) {
      log.info("CO: " + coData.toString());
      log.info("CO: binary " + (new HexDumpEncoder()).encode(coDataBuf));
    } else if (StructType.equals("LEL")) {
      log.info("LEL: " + lelData.toString());
      log.info("LEL: binary " + (new HexDumpEncoder()).encode(lelDataBuf));
    } else if (StructType.equals("O2")) {
      log.info("O2: " + o2Data.toString());
      log.info("O2: binary " + (new HexDumpEncoder()).encode(o2DataBuf));
    } else if (StructType.equals("H2S")) {
      log.info("H2S: " + h2sData.toString());
      log.info("H2S: binary " + (new HexDumpEncoder()).encode(h2sDataBuf));
    } else if (StructType.equals("FactoryOptions")) {
      log.info("FactoryOptions: " + factoryOptionsData.toString());
      log.info("FactoryOptions: binary " + (new HexDumpEncoder()).encode(factoryOptsDataBuf));
    } else if (StructType.equals("UnitOptions")) {
      log.info("UnitOptions: binary " + (new HexDumpEncoder()).encode(unitOptsDataBuf));
    }
  }

  /**
   * This methods loads the widget limits from the look and feel configuration file.
   * 
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public void loadWidgetLimits() throws Exception {
    try {

      // Reads serial patterns and spinner limits from the configuration resource found on the
      // system class loader. An XPathExpressionException from any query leaves the method, while
      // other failures end in an error dialog.
      XPath xpath = XPathFactory.newInstance().newXPath();

      String expression = "/config/limits/text/serialNumber/accept";

      InputStream inputStream = ClassLoader
          .getSystemClassLoader()
          .getResourceAsStream("com/raldavo/fm/gui/xmlconfig/microclipGuiConfig.xml");

      InputSource inputSource = new InputSource(inputStream);

      NodeList nodes = (NodeList)(xpath.evaluate(expression, inputSource, XPathConstants.NODESET));

      for (int i = 0; i < nodes.getLength(); i++) {
        // The text of each accept element is compiled as it is. An invalid pattern throws
        // PatternSyntaxException, which the general catch handles, and patterns compiled before it
        // stay in the list; running the method again appends duplicates.
        String regexp = xpath.evaluate("text()", nodes.item(i));
        serialValidationRegexps.add(Pattern.compile(regexp));
      }

      // The resource is opened a second time because the first evaluate consumed the previous
      // stream; an InputSource cannot be parsed twice.
      inputStream = ClassLoader
          .getSystemClassLoader()
          .getResourceAsStream("com/raldavo/fm/gui/xmlconfig/microclipGuiConfig.xml");

      inputSource = new InputSource(inputStream);

      expression = "/config/limits/numeric/widget";

      nodes = (NodeList)(xpath.evaluate(expression,
                                        inputSource,
                                        XPathConstants.NODESET));

      for (int i = 0; i < nodes.getLength(); i++) {
        // Attributes missing from a widget element evaluate to the empty string. An empty max or
        // min makes Integer.valueOf throw, which stops the loop with an error dialog, while an
        // empty default is allowed.
        String name = xpath.evaluate("@name", nodes.item(i));
        String max = xpath.evaluate("@max", nodes.item(i));
        String min = xpath.evaluate("@min", nodes.item(i));
        String initial = xpath.evaluate("@default", nodes.item(i));

        log.debug("widget " + name);
        log.debug(" max " + max);
        log.debug(" min " + min);
        log.debug(" default " + initial);

        // Names that do not map to a Spinner in guiControls are skipped without notice.
        if (guiControls.get(name) instanceof Spinner) {
          Spinner control = (Spinner)guiControls.get(name);
          control.setData("max", Integer.valueOf(max));
          control.setData("min", Integer.valueOf(min));
          // The selection starts at the minimum and is replaced by the default when one is given;
          // max and min are kept only as spinner data here, not as the Spinner's own range.
          control.setSelection(Integer.valueOf(min));

          FocusListener focusListener = new FocusListener() {
            public void focusLost(FocusEvent e) {
              Spinner spinner = (Spinner)e.getSource();
              int selection = spinner.getSelection();
              int digits = spinner.getDigits();
              // Values are compared in display units. With digits 1, a selection of 235 is 23.5,
              // and a stored min of 50 and max of 500 become 5.0 and 50.0.
              double numberValue = selection / Math.pow(10, digits);

              double minValue = Integer.valueOf(spinner.getData("min").toString()).intValue()
                                / Math.pow(10, digits);
              double maxValue = Integer.valueOf(spinner.getData("max").toString()).intValue()
                                / Math.pow(10, digits);
              String str_Min = String.valueOf(minValue);
              String str_Max = String.valueOf(maxValue);
              // alarmName and units must already be set as spinner data, or toString throws
              // NullPointerException when focus is lost.
              String alarmName = spinner.getData("alarmName").toString();
              String units = spinner.getData("units").toString();
              /*
               * Alarm thresholds accept 0 in addition to the configured range; any other
               * value outside the range is reported and reset to the minimum.
               */
              boolean isalarm = alarmName.matches("(.*)Alarm(.*)");
              // Example: an alarm with range 5.0 to 50.0 accepts 0 and 12.5 but resets 60.0 to
              // 5.0; a non-alarm spinner with the same range also resets 0.
              if (isalarm) {
                if (numberValue != 0) {
                  if ((numberValue < minValue) || (numberValue > maxValue)) {
                    try {
                      throw new FMApplicationException("",
                                                       "ValueOutOfRange",
                                                       new String[] {
                                                           alarmName, str_Min, str_Max, units});
                    } catch (FMApplicationException ex) {
                      ApplicationExceptionHandler.handle(spinner.getShell(), ex);
                    } finally {
                      // The message is shown first, and then the selection returns to the stored
                      // minimum, which after an LEL by-volume switch is the scaled minimum.
                      spinner.setSelection(Integer.valueOf(spinner.getData("min")
                          .toString()));
                    }
                  }
                }
              } else if ((numberValue < minValue) || (numberValue > maxValue)) {
                try {
                  throw new FMApplicationException("",
                                                   "ValueOutOfRange",
                                                   new String[] {
                                                       alarmName, str_Min, str_Max, units});
                } catch (FMApplicationException ex) {
                  ApplicationExceptionHandler.handle(spinner.getShell(), ex);
                } finally {
                  spinner.setSelection(Integer.valueOf(spinner.getData("min")
                      .toString()));
                }
              }
            }

            public void focusGained(FocusEvent e) {
            }
          };

          // A new listener is added each time this method runs, so calling it twice checks each
          // spinner twice on focus loss.
          control.addFocusListener(focusListener);

          if (!(initial.equals(""))) {
            control.setSelection(Integer.valueOf(initial));
          }

        }

      }

    } catch (XPathExpressionException parseException) {
      // A SAXParseException cause is rethrown with its line number, and any other failure is
      // rethrown as is. Either leaves this method because the later catch does not cover it.
      SAXParseException saxE = (parseException.getCause() instanceof SAXParseException)
          ? (SAXParseException)parseException.getCause() : null;

      if (saxE != null) { throw new Exception("Error in xml config file at line: " + saxE.getLineNumber()
                                              + ", "
                                              + saxE.getMessage()); }
      throw parseException;

    } catch (Exception e) {
      MessageDialog.openError(mainWindow.getShell(),
                              ERROR_DIALOG_TITLE,
                              e.getMessage());
      log.error("Couldn't parse xml limits file", e);
    }
  }

  /**
   * Changes units of limit spinner on the LEL tab when the LEL byVolCH4 button is toggled.
   * 
   * @param byVolCH4Checked
   * @param control
   * @param scaleSpinnerValuesParameter
   * @param lelByVolButtonCheckedAlready
   */
  public void reconfigureControlLELByVolCH4(boolean byVolCH4Checked,
                                            Spinner control,
                                            int scaleSpinnerValuesParameter,
                                            boolean lelByVolButtonCheckedAlready) {
    // get the control id and limits for the control that called us
    int value = control.getSelection();

    // Both modes rescale the stored max and min only when the button state differs from
    // lelByVolButtonCheckedAlready, so limits change once per real toggle. Example: max 100 and
    // min 5 become 5 and 0 when switching to by-volume, because of integer division, and 5 and 0
    // become 100 and 0 when switching back.
    if (scaleSpinnerValuesParameter == LEL_BYVOLCH4_BUTTON_TOGGLE_VALUE_SCALING) {
      if (byVolCH4Checked) {
        if (!lelByVolButtonCheckedAlready) {
          String fieldLabelText = String.valueOf(control.getData("fieldLabel"));
          control.setData("alarmName", "CH4 " + fieldLabelText);
          control.setData("units", MCDirectDeviceConfigDialog.LABEL_LEL_BY_VOL);
          control.setData("max", ((Integer)control.getData("max")).intValue() / 20);
          control.setData("min", ((Integer)control.getData("min")).intValue() / 20);
        }

        // In toggle mode the value is divided whenever the button is checked, even when the limits
        // were already converted; e.g. 60 becomes 3.
        control.setSelection(value / 20);

      } // if
      else { // !byVolCH4Checked
        if (lelByVolButtonCheckedAlready) {
          String fieldLabelText = String.valueOf(control.getData("fieldLabel"));
          control.setData("alarmName", "LEL " + fieldLabelText);
          control.setData("units", MCDirectDeviceConfigDialog.LABEL_PERCENT_LEL);
          control.setData("max", ((Integer)control.getData("max")).intValue() * 20);
          control.setData("min", ((Integer)control.getData("min")).intValue() * 20);
          // Switching back multiplies the value only on a real change, so 3 returns to 60, while
          // 59, which went down to 2, comes back as 40.
          control.setSelection(value * 20);
        }
      }
    } // if scaleSpinnerValuesParamenter == 0
    else if (scaleSpinnerValuesParameter == LEL_DEVICE_OR_FILE_LOAD_VALUE_SCALING) {
      // In load mode a checked button divides the value by 20 as in toggle mode. An unchecked
      // button restores the limits on a real change but keeps the value as loaded.
      if (byVolCH4Checked) {
        if (!lelByVolButtonCheckedAlready) {
          String fieldLabelText = String.valueOf(control.getData("fieldLabel"));
          control.setData("alarmName", "CH4 " + fieldLabelText);
          control.setData("units", MCDirectDeviceConfigDialog.LABEL_LEL_BY_VOL);
          control.setData("max", ((Integer)control.getData("max")).intValue() / 20);
          control.setData("min", ((Integer)control.getData("min")).intValue() / 20);
        }

        control.setSelection(value / 20);

      } // if
      else { // !byVolCH4Checked
        if (lelByVolButtonCheckedAlready) {
          String fieldLabelText = String.valueOf(control.getData("fieldLabel"));
          control.setData("alarmName", "LEL " + fieldLabelText);
          control.setData("units", MCDirectDeviceConfigDialog.LABEL_PERCENT_LEL);
          control.setData("max", ((Integer)control.getData("max")).intValue() * 20);
          control.setData("min", ((Integer)control.getData("min")).intValue() * 20);
        }
        control.setSelection(value);
      }

    } // if scaleSpinnerValuesParamenter == 1
  }

  /**
   * Updates the LEL unit labels, groups and spinners to match the LEL byVolCH4 button.
   * 
   * @param lelByVolButton
   *          - LELByVolButton's state.
   * @param scaleSpinnerValueParameter
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  void modifyLELGuiElements(Button lelByVolButton,
                            int scaleSpinnerValueParameter) throws Exception {
    // Each unit label gets the by-volume or percent text from MCDirectDeviceConfigDialog,
    // according to the button's current selection.
    Iterator i = lelMutableLabels.iterator();
    while (i.hasNext()) {
      Label l = (Label)i.next();
      if (lelByVolButton.getSelection()) {
        l.setText(MCDirectDeviceConfigDialog.LABEL_LEL_BY_VOL);
      } else {
        l.setText(MCDirectDeviceConfigDialog.LABEL_PERCENT_LEL);
      }
    }

    // doing a group.pack() will cause the labels within that group to repack, re-aligning
    // the text properly after we change units.
    i = lelMutableGUIGroups.iterator();
    while (i.hasNext()) {
      Group g = (Group)i.next();
      g.pack();
    }

    i = lelMutableGUISpinners.iterator();
    while (i.hasNext()) {
      // Each spinner goes through the instance from getInstance, which throws if the singleton was
      // never created. All spinners see the field's old value, because the field is updated only
      // after the loop.
      MainWinController.getInstance().reconfigureControlLELByVolCH4(lelByVolButton.getSelection(),
                                                                    (Spinner)i.next(),
                                                                    scaleSpinnerValueParameter,
                                                                    lelByVolButtonCheckedAlready);
    }

    // Recording the state here is what lets the next call tell a real toggle from a repeated one.
    lelByVolButtonCheckedAlready = lelByVolButton.getSelection();

  }

  /**
   * @return
   */
  public boolean calibrateDevice() {
    // Opens the link at 9600 with IRMode and 264-byte packets, with no rate increase, and checks
    // the device type. It then sends one CalibrateGas for each gas whose "calibrate" button is
    // ticked, in the order O2, H2S, CO, LEL, with that gas's calibrate-tab spinner value. Returns
    // false after a dialog on failure.
    int calGasValue;
    try {
      try {
        if (sender == null) {
          AtmelUSBJNI atmelUSBJNI = new AtmelUSBJNI();
          sender = new USBCommandSender(atmelUSBJNI);
        }

        sendAndAssureAcked(sender, new SetDongleBaudRate(9600));
        sendAndAssureAcked(sender, new IRMode());
        sendAndAssureAcked(sender, new SetDataPacketSize(264));

        // Now, we have our external microclip communications, so make sure it's the right
        // hardware... a microclipXT.
        isFirmwareVersionMaxXT(sender);

        if (((Button)guiControls.get("O2 calibrate")).getSelection()) {
          calGasValue = ((Spinner)guiControls.get("O2 calGasCalibrateTabControl"))
              .getSelection();
          // Replies are not checked for ACKED; only an exception from sendCommand ends the method
          // with false.
          sender.sendCommand(new CalibrateGas(AGasSpecificCommand.GASTYPE_O2, calGasValue));
        }

        if (((Button)guiControls.get("H2S calibrate")).getSelection()) {
          calGasValue = ((Spinner)guiControls.get("H2S calGasCalibrateTabControl"))
              .getSelection();
          sender.sendCommand(new CalibrateGas(AGasSpecificCommand.GASTYPE_H2S, calGasValue));
        }

        if (((Button)guiControls.get("CO calibrate")).getSelection()) {
          calGasValue = ((Spinner)guiControls.get("CO calGasCalibrateTabControl"))
              .getSelection();
          sender.sendCommand(new CalibrateGas(AGasSpecificCommand.GASTYPE_CO, calGasValue));
        }

        if (((Button)guiControls.get("LEL calibrate")).getSelection()) {
          calGasValue = ((Spinner)guiControls.get("LEL calGasCalibrateTabControl"))
              .getSelection();
          sender.sendCommand(new CalibrateGas(AGasSpecificCommand.GASTYPE_LEL, calGasValue));
        }

      } catch (FMApplicationException e) {
        ApplicationExceptionHandler.handle(mainWindow.getShell(), e);
        log.error("Unable to load from device", e);
        return false;

      } catch (Exception e) {
        // DeviceNotEnumerable is told apart with instanceof inside one catch, giving the same two
        // outcomes that separate catches give in the other methods.
        if (e instanceof DeviceNotEnumerable) {
          MessageDialog.openError(mainWindow.getShell(),
                                  ERROR_DIALOG_TITLE,
                                  ERROR_NOT_ENUMERABLE);
          log.error("Unable to load from device", e);
          return false;
        } else {
          MessageDialog.openError(mainWindow.getShell(),
                                  ERROR_DIALOG_TITLE,
                                  ERROR_COMMUNICATION);
          log.error("Unable to load from device", e);
          return false;
        }
      }
    } finally {
      try {

        // Since the rate never left 9600, only NormalMode is sent before closing. A failure here
        // is logged, and the sender is still closed and cleared.
        sendAndAssureAcked(sender, new NormalMode());
      } catch (Exception e) {
        log.error("Error: ", e);
      } finally {
        if (sender != null) {
          sender.close();
        }
        sender = null;
      }
    }

    return true;

  }

  /**
   * This method reads in and saves an entire dump of the microclip's memory space.
   * 
   * @param start_page
   * @param end_page
   * @param status
   */
  public void dumpMemoryPages(int start_page, int end_page, Label status) {

    try {

      // Opens the link at full speed and hands the page range, the status label and a dump
      // directory to the sender, which does the reading and saving. Errors show a dialog, and
      // nothing is returned to the caller.
      sender = MicroclipCommInit();

      // The directory is the database.application.definition.dir property followed by
      // /device/microclip/.
      String dumpDir = Util.getApplicationProperties("database.application.definition.dir")
                       + "/device/microclip/";
      sender.getMicroclipMemPages(start_page, end_page, status, dumpDir);
    } catch (DeviceNotEnumerable e) {
      MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, ERROR_NOT_ENUMERABLE);
      log.error("Unable to dump Memory Pages", e);
    } catch (Exception e) {
      MessageDialog.openError(mainWindow.getShell(), ERROR_DIALOG_TITLE, ERROR_COMMUNICATION);
      log.error("Unable to dump Memory Pages", e);
    } finally {
      try {
        MicroclipCommShutdown();
      } catch (Exception e) {
        log.error("Error: ", e);
      }
    }
  }

  /**
   * A green background marks success, and the text gets a leading space.
   */
  public void setStatusSucceeded(String operationDescription) {
    ((Label)guiControls.get("statusBar")).setText(" " + operationDescription);
    ((Label)guiControls.get("statusBar"))
    .setBackground(SWTResourceManager.getColor(40, 255, 40));
  }

  /**
   * The same layout as setStatusSucceeded, with a red background for failure.
   */
  public void setStatusFailed(String operationDescription) {
    ((Label)guiControls.get("statusBar")).setText(" " + operationDescription);
    ((Label)guiControls.get("statusBar"))
    .setBackground(SWTResourceManager.getColor(255, 40, 40));
  }

  public void setStatusReset() {
    ((Label)guiControls.get("statusBar")).setText("");
    ((Label)guiControls.get("statusBar")).setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));
    // update forces pending paints now, so the cleared bar shows before any long operation that
    // follows.
    this.mainWindow.update();
  }

  /**
   * @return the lelMutableGUIGroups
   */
  public ArrayList<Group> getLelMutableGUIGroups() {
    // Returns the live list, not a copy, so widgets the caller adds take part in
    // modifyLELGuiElements; the two getters below work the same way.
    return lelMutableGUIGroups;
  }

  /**
   * @return the lelMutableGUISpinners
   */
  public ArrayList<Spinner> getLelMutableGUISpinners() {
    return lelMutableGUISpinners;
  }

  /**
   * @return the lelMutableLabels
   */
  public ArrayList<Label> getLelMutableLabels() {
    return lelMutableLabels;
  }

  /**
   * Drops the reference without closing the link or lowering its rates; the next operation builds
   * a new sender.
   */
  public void freeSender() {
    sender = null;
  }

  /**
   * @param exeFile
   * @return
   * @throws Exception
   */
  public boolean launchApp(String exeFile) throws Exception {
    // Returns false when the file does not exist or exec fails, and true once the process has
    // started, without waiting for it to end.
    if (!(new File(exeFile).exists())) {
      return false;
    }

    Process p = null;
    try {
      // The path is passed as a one-element array, so it runs directly, with no arguments and no
      // shell splitting at spaces.
      p = Runtime.getRuntime().exec(new String[] { exeFile });

    } catch (IOException e) {
      log.error("Error: ", e);
      return false;
    }

    // drains a stream of the launched process
    class outputReaderThread extends Thread {

      private InputStream instream;

      public outputReaderThread(InputStream stream) {
        instream = stream;
      }

      /**
       * The read loop runs on its own thread, so both streams are drained at the same time and
       * launchApp returns without waiting for the process.
       */
      @Override
      public void run() {
        String l;
        BufferedReader instreamReader = new BufferedReader(new InputStreamReader(instream));

        try {
          // Lines are read and thrown away; the loop only keeps the pipe from filling, since a
          // process whose output is never read can block.
          while ((l = instreamReader.readLine()) != null) {
          }
        } catch (IOException e) {
          log.error("Error: ", e);
        }
      }

    }

    // One reader runs for standard output and one for standard error. They are ordinary non-daemon
    // threads and run until the process closes its streams.
    outputReaderThread outStream = new outputReaderThread(p.getInputStream());
    outputReaderThread errStream = new outputReaderThread(p.getErrorStream());

    outStream.start();
    errStream.start();

    return true;
  }

  /**
   * @return
   */
  public boolean sendDeviceReset() {
    // Opens the link at full speed, sends FactoryReset under a 3000 ms timeout, pauses 1000 ms and
    // sends Shutdown. Replies are not checked, so true means only that no exception was thrown.
    // The timeout returns to 1000 only on success, but shutdown in finally closes the sender
    // either way.
    try {
      sender = MicroclipCommInit();
      sender.setTimeout(3000);
      sender.sendCommand(new FactoryReset());
      Thread.sleep(DEVICE_RESET_RESTART_TIMEOUT);
      sender.sendCommand(new Shutdown());
      sender.setTimeout(1000);
      return true;
    } catch (Exception e) {
      log.error("Unable to reset device", e);
      return false;
    } finally {
      try {
        MicroclipCommShutdown();
      } catch (Exception e) {
        log.error("Error: ", e);
      }
    }
  }

  /**
   * @return
   */
  public boolean sendResetLogs() {
    // Same sequence as sendDeviceReset with ResetLogs in place of FactoryReset, including the
    // pause and Shutdown; failures are only logged, with no dialog.
    try {
      sender = MicroclipCommInit();
      sender.setTimeout(3000);
      sender.sendCommand(new ResetLogs());
      Thread.sleep(DEVICE_RESET_RESTART_TIMEOUT);
      sender.sendCommand(new Shutdown());
      sender.setTimeout(1000);
      return true;
    } catch (Exception e) {
      log.error("Unable to reset device", e);
      return false;
    } finally {
      try {
        MicroclipCommShutdown();
      } catch (Exception e) {
        log.error("Error: ", e);
      }
    }
  }

  public void setSerialNumberStatus(boolean status) {
    // Example: with setting 0, status true opens the field and false locks it; with setting 2 the
    // field stays open either way.
    int systemConfigSetting = SecurityModel.getSystemConfigSetting();
    // any non-zero system config setting keeps the serial number field enabled.
    if (systemConfigSetting != 0) {

      guiControls.get("factoryOptions serialNumber").setEnabled(true);
    } else {
      guiControls.get("factoryOptions serialNumber").setEnabled(status);
    }
  }
}
