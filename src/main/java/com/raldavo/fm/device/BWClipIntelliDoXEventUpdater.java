package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * Imports event files into the database through ResultEventUpdater. Progress is reported out of
 * 100.
 */
public class BWClipIntelliDoXEventUpdater extends LongExecutionProcess {

  private boolean results;
  private String message = "";
  private boolean isWrong;
  private final ResourceLocator dialogMessageResource =
      MessageResourceFactory.getDialogMessageResource();
  private String fileName = "";
  private ResultEventUpdater resultEventUpdater;
  private String sn;
  /**
   * if the list is not used, new a single ArrayList and generate the fileName by the device type and
   * sn;
   */
  private ArrayList<String> fileList;

  public BWClipIntelliDoXEventUpdater(ArrayList<String> fileList) {
    // An empty serial number makes process() take the serial from each file's name.
    this("");
    this.fileList = fileList;
  }

  public BWClipIntelliDoXEventUpdater(String sn) {
    this.sn = sn;
  }

  @Override
  public int getCurrentNumber() {
    // Reports 0 until process() has created the updater.
    if (resultEventUpdater == null) {
      return 0;
    }
    return resultEventUpdater.getCurrentNumber();
  }

  @Override
  public String getDisplay() {
    if (isWrong) {
      return message;
    }
    return dialogMessageResource.getMessage("FileImportPercentageForSerialNumber", new String[] {
        fileName, getPercentageFinishedString(), sn});
  }

  @Override
  public int getMaxNumber() {
    return 100;
  }

  @Override
  public boolean getResults() {
    return results;
  }

  @Override
  public String getNotes() {
    return "";
  }

  @Override
  public boolean isWrong() {
    return isWrong;
  }

  @Override
  public Object process() {
    // If the file list is empty, status stays "cvtRunError" and results are false.
    String status = "cvtRunError";
    results = false;
    try {
      resultEventUpdater = new ResultEventUpdater(Database.getInstance(), ResultEventUpdater.FT_PLD);
      // fileList == null, generate the event file name;
      if (fileList == null) {
        final String outDir =
            Util.getApplicationProperties("python.output.directory") + "//"
                + Devices.getText(Devices.ID);
        fileName =
            Devices.getShortText(Devices.BC) + sn + "."
                + "evl";
        fileName = outDir + "//" + fileName;
        fileList = new ArrayList<String>();
        fileList.add(fileName);
      }
      boolean snFromName = sn.equals("");
      boolean allGood = true;
      for (String fileToBeImported : fileList) {
        File file = new File(fileToBeImported);
        // sn is null string "", set the sn from file name.
        if (snFromName) {
          // Takes characters 2 to 19 of each file name, so file names need at least 20
          // characters.
          sn = file.getName().substring(2, 20);
        }
        status = resultEventUpdater.update(file.getAbsolutePath(), sn);
        if (!"good".equals(status))
          allGood = false;
      }
      // The result is true only if every file imported reported good.
      if (allGood && status.equals("good")) {
        results = true;
      } else {
        results = false;
      }
    } catch (Exception e) {
      // getDisplay then shows the exception message instead of the progress text.
      isWrong = true;
      message = e.getMessage();
    }
    return results;
  }

  @Override
  public void setCancel(boolean cancel) {
  }
}
