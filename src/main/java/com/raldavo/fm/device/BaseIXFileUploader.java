/*
 * Provides a base for long-running uploads over an IX data retriever. Subclasses implement
 * uploadFile. process runs it, records success in results or stores the exception message and sets
 * isWrong, and closes the retriever's link in every case. Progress is read live from the
 * retriever's communication logic and compared against maxNumber, which the caller sets.
 * getDisplay turns that progress into a percentage message.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.log4j.Logger;

public abstract class BaseIXFileUploader extends LongExecutionProcess {

  private boolean results;
  Logger log = Logger.getLogger("BaseIXFileUploader");
  protected ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

  protected boolean canceled;
  protected int maxNumber;
  protected String message = "";
  private boolean isWrong;

  protected IXDataRetriever dataRetriever;
  protected String fileName;

  protected abstract void uploadFile() throws FMApplicationException;

  public BaseIXFileUploader(IXDataRetriever dataRetriever, String fileName) {
    this.dataRetriever = dataRetriever;
    this.fileName = fileName;
  }

  @Override
  public int getCurrentNumber() {
    int current = 0;
    // The communication logic may be null before a link exists, in which case progress is reported
    // as zero.
    IXCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
    if (communicationLogic != null) {
      current = communicationLogic.getCurrentFileSize();
    }
    return current;
  }

  @Override
  public String getDisplay() {
    if (isWrong) {
      return message;
    }
    String message = "";
    String percentageFinishedString = getPercentageFinishedString();
    // Once progress reaches "100%", the message switches to verification text in place of the
    // upload percentage.
    if (percentageFinishedString.equals("100%")) {
      message = dialogMessageResource.getMessage("FirmwareVerification");
    } else {
      message =
          dialogMessageResource.getMessage("FileUploadPercentage",
              new String[] {percentageFinishedString});
    }
    return message;
  }

  @Override
  public String getNotes() {
    return "";
  }

  @Override
  public int getMaxNumber() {
    return maxNumber;
  }

  @Override
  public boolean getResults() {
    return results;
  }

  @Override
  public boolean isWrong() {
    return isWrong;
  }

  /**
   * Resets the communication logic's state, if one exists, so the uploader can be run again.
   */
  public void reset() {

    IXCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
    if (communicationLogic != null) {
      communicationLogic.reset();
    }
  }

  /**
   * Any exception from uploadFile is caught, and the link is closed in finally so it is released
   * on both success and failure.
   */
  @Override
  public Object process() {
    results = false;
    isWrong = false;
    try {
      uploadFile();
      results = true;
    } catch (Exception e) {
      message = e.getMessage();
      isWrong = true;
    } finally {
      dataRetriever.closeLink();
    }
    return results;
  }

  @Override
  public void setCancel(boolean cancel) {
    IXCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
    if (communicationLogic != null) {
      communicationLogic.setCancel(cancel);
    }
    // canceled is stored as well so that subclasses can check for cancellation between their own
    // steps.
    canceled = cancel;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setMaxNumber(int maxNumber) {
    this.maxNumber = maxNumber;
  }

}
