/*
 * Imports Microclip event files as a long-running task. process creates a ResultEventUpdater of
 * type FT_MCIE and passes each file, with its serial number, to update; progress is that updater's
 * current count against a fixed 100. With no file list, a single path ending in ".evl" is built
 * from the output directory, the MC short name and the serial number. results is true only if
 * every file returns "good". On an exception, isWrong is set and getDisplay shows the exception's
 * own message.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * This class provides the lngTaskProcess for MicroclipIntelliDoXEventUpdater
 */
public class MicroclipIntelliDoXEventUpdater extends LongExecutionProcess
{
  private boolean isWrong;
  private boolean results;
  private String fileName = "";
  private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
  private String sn;
  private ResultEventUpdater resultEventUpdater;
  private ArrayList<String> fileList;
  private String message = "";

  /**
   * Serial number starts empty, so it is taken from each file's name.
   */
  public MicroclipIntelliDoXEventUpdater(ArrayList<String> fileList)
  {
    this("");
    this.fileList = fileList;
  }

  public MicroclipIntelliDoXEventUpdater(String sn)
  {
    this.sn = sn;
  }

  /**
   * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getCurrentNumber()
   */
  @Override
  public int getCurrentNumber()
  {
    // Returns 0 until process has created the event updater.
    if (resultEventUpdater == null)
    {
      return 0;
    }
    return resultEventUpdater.getCurrentNumber();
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
    // With an empty file list, the loop never runs, so this default makes results false.
    String status = "cvtRunError"; // provide a starting default
    results = false;
    try
    {
      resultEventUpdater = new ResultEventUpdater(Database.getInstance(), ResultEventUpdater.FT_MCIE);
      if (fileList == null)
      {
        // The default path is outDir + "//" + the MC short text + sn + ".evl".
        String outDir = Util.getApplicationProperties("python.output.directory") + "//" + Devices.getText(Devices.ID);
        fileName = new StringBuilder().append(Devices.getShortText(Devices.MC)).append(sn).append(".").append("evl").toString();
        fileName = outDir + "//" + fileName;
        fileList = new ArrayList<>();
        fileList.add(fileName);
      }
      boolean allGood = true;
      // Decided once, so with a file list each file's name supplies a new serial number,
      // overwriting the previous one.
      boolean snFromFile = sn.equals("");
      for (String fileToBeImported : fileList)
      {
        File file = new File(fileToBeImported);
        fileName = fileToBeImported;
        if (snFromFile)
        {
          // Characters 2 to 19 of each file's name. Names shorter than 20 characters throw.
          sn = file.getName().substring(2, 20);
        }
        // Every file's status must be good for the import to succeed.
        status = resultEventUpdater.update(file.getAbsolutePath(), sn);
        if (!"good".equals(status))
        {
          allGood = false;
        }
      }
      if (allGood && status.equals("good"))
      {
        results = true;
      }
      else
      {
        results = false;
      }
    }
    catch (Exception e)
    {
      isWrong = true;
      // Uses the exception's raw message, which may be null; getDisplay then returns null.
      message = e.getMessage();
    }

    // Returns the outcome itself, which is false after an exception because results was reset at
    // the start.
    return results;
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
