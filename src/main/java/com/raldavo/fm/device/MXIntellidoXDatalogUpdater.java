/*
 * Runs the MX log import as a long-running task. process builds one MXIntelliDoXLogUpdater, sets
 * its flags from the FilterZero parameter, and hands each file to it in turn; progress is the
 * updater's current count against a fixed maximum of 100. With no file list, a single path is
 * built from the output directory, the MX short name and the serial number. results becomes true
 * only if every file returns "good". An exception sets isWrong and a localized failure message,
 * which getDisplay then shows in place of the progress text.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMInMemoryParameterMap;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This class provides the lngTaskProcess for MXIntellidoXDatalogUpdater
 */
public class MXIntellidoXDatalogUpdater extends LongExecutionProcess
{
  Logger log = Logger.getLogger("MXIntellidoXDatalogUpdater");
  private boolean isWrong;
  private boolean results;
  private String fileName = "";
  private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
  private String sn;
  private MXIntelliDoXLogUpdater updater;
  private ArrayList<String> fileList;
  private String message = "";
  private ResourceLocator exceptionMessageResource = MessageResourceFactory.getExceptionMessageResource();

  /**
   * Serial number starts empty, so it is taken from each file's name.
   */
  public MXIntellidoXDatalogUpdater(ArrayList<String> fileList)
  {
    this("");
    this.fileList = fileList;
  }

  public MXIntellidoXDatalogUpdater(String sn)
  {
    this.sn = sn;
  }

  /**
   * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getCurrentNumber()
   */
  @Override
  public int getCurrentNumber()
  {
    // Returns 0 until process has created the updater.
    if (updater != null)
    {
      return updater.getCurrentNumber();
    }
    return 0;
  }

  /**
   * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getDisplay()
   */
  @Override
  public String getDisplay()
  {
    if (isWrong)
    {
      return message;
    }
    return dialogMessageResource.getMessage("FileImportPercentageForSerialNumber", new String[] { fileName, getPercentageFinishedString(), sn });
  }

  /**
   * The maximum number of elements to process.
   * 
   * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getMaxNumber()
   */
  @Override
  public int getMaxNumber()
  {
    return 100;
  }

  /**
   * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getResults()
   */
  @Override
  public boolean getResults()
  {
    return results;
  }

  /**
   * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getNotes()
   */
  @Override
  public String getNotes()
  {
    return "";
  }

  /**
   * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#isWrong()
   */
  @Override
  public boolean isWrong()
  {
    return isWrong;
  }

  /**
   * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#process()
   */

  @Override
  public Object process()
  {
    // If the file list is empty, the loop never runs and this default leaves results false.
    String status = "cvtRunError"; // provide a starting default
    results = false;
    try
    {
      updater = new MXIntelliDoXLogUpdater(Database.getInstance(), MXIntelliDoXLogUpdater.MXID2F);
      String filterZero = (String) FMInMemoryParameterMap.getValueForName("FilterZero");
      // A missing FilterZero parameter falls back to "1".
      if (filterZero != null)
      {
        updater.setFlags(filterZero);
      }
      else
      {
        updater.setFlags("1"); // by default set filter zero to true
      }
      if (fileList == null)
      {
        // The default path is outDir + "//" + the MX short text + sn + ".dal".
        String outDir = Util.getApplicationProperties("python.output.directory") + "//" + Devices.getText(Devices.ID);
        fileName = new StringBuilder().append(Devices.getShortText(Devices.MX)).append(sn).append(".").append("dal").toString();
        fileName = outDir + "//" + fileName;
        fileList = new ArrayList<>();
        fileList.add(fileName);
      }

      boolean allGood = true;
      // Decided once, before the loop, so each file's name replaces the serial number taken from
      // the previous file.
      boolean snFromFile = sn.equals("");
      for (String fileToBeImported : fileList)
      {
        File file = new File(fileToBeImported);
        fileName = fileToBeImported;
        // Characters 2 to 19 of each file's name become its serial number. A shorter name throws
        // and ends in the catch below.
        if (snFromFile)
        {
          sn = file.getName().substring(2, 20);
        }
        // The result is good only if every file's status is good.
        status = updater.update(file.getAbsolutePath(), sn);
        if (!status.equals("good"))
        {
          allGood = false;
        }
      }
      if (allGood && status.equals("good"))
      {
        log.info("MAX XT " + sn + " - Status Succeed");
        results = true;
      }
      else
      {
        log.info("MAX XT " + sn + " - Status Failed");
        results = false;
      }
    }
    catch (Exception e)
    {
      // The serial number shown is the last one set, which may come from the file that failed.
      log.info("MAX XT " + sn + " - Exception happened", e);
      message = exceptionMessageResource.getMessage("IntelliDoXFiledownloadFailure", new String[] { sn });
      isWrong = true;
    }

    // Always returns true; callers learn the outcome through getResults and isWrong.
    return true;
  }

  /**
   * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#setCancel(boolean)
   */
  @Override
  public void setCancel(boolean cancel)
  {
    // Empty no action needed
  }

}
