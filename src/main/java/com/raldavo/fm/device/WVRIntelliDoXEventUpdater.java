/*
 * Runs a WR event import as a long-running process with progress reporting, reusing one
 * WVREventUpdater for every file. process either imports the given file list or builds a single
 * .evl path from the python output directory setting, the ID device folder and the serial number.
 * It calls update once per file and counts the run a success only if every file returns "good".
 * Progress treats each file as 100 units, and getDisplay shows the exception message once process
 * has failed.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.ArrayList;

public class WVRIntelliDoXEventUpdater
    extends LongExecutionProcess
{
  private boolean isWrong;
  private boolean results;
  private String fileName = "";

  private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
  private String sn;
  private WVREventUpdater resultEventUpdater;
  private ArrayList<String> fileList;
  private String message = "";
  private int currentIndex = 0;

  /**
   * Leaves the serial empty so that process takes it from each file name.
   */
  public WVRIntelliDoXEventUpdater(ArrayList<String> fileList) {
    this("");
    this.fileList = fileList;
  }

  public WVRIntelliDoXEventUpdater(String sn) {
    this.sn = sn;
  }

  @Override
  public int getCurrentNumber() {
    if (resultEventUpdater == null) {
      return 0;
    }

    // Finished files add 100 each, plus the inner updater's count, capped at the maximum: on the
    // second of three files with inner progress 40, this gives 140 of 300.
    return Math.min(currentIndex * 100 + resultEventUpdater.getCurrentNumber(), getMaxNumber());
  }

  @Override
  public String getDisplay() {
    if (isWrong) {
      return message;
    }

    return dialogMessageResource.getMessage("FileImportPercentageForSerialNumber",
                                            new String[] {fileName, getPercentageFinishedString(), sn});
  }

  @Override
  public int getMaxNumber() {
    if (fileList == null) {
      return 100;
    }

    return 100 * fileList.size();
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
    String status = "cvtRunError";
    results = false;
    try {
      resultEventUpdater = new WVREventUpdater(Database.getInstance(), false);

      if (fileList == null) {
        String outDir = Util.getApplicationProperties("python.output.directory") + "//" +
            Devices.getText(Devices.ID);
        fileName = Devices.getShortText(Devices.WR) + sn + "." + "evl";
        fileName = outDir + "//" + fileName;

        fileList = new ArrayList<String>();
        fileList.add(fileName);
      }

      boolean snFromFile = sn.equals("");
      boolean allGood = true;
      for (String fileToBeImported : fileList) {
        File file = new File(fileToBeImported);
        fileName = fileToBeImported;
        if (snFromFile) {
          // Characters 2 to 19 of the file name, 18 in all, are taken as the serial; a shorter
          // name throws, which ends in the isWrong state.
          sn = file.getName().substring(2, 20);
        }
        status = resultEventUpdater.update(file.getAbsolutePath(), sn);
        allGood = allGood && status.equals("good");
        currentIndex++;
      }

      if (allGood && status.equals("good")) {
        results = true;
      }
      else {
        results = false;
      }

    }
    catch (Exception e) {
      // Any failure, including building the updater, leaves results false and makes getDisplay
      // show this message.
      isWrong = true;
      message = e.getMessage();
    }
    return results;

  }

  @Override
  public void setCancel(boolean b) {

  }
}
