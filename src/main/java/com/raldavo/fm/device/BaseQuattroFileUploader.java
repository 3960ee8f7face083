/*
 * Provides a base for long-running uploads over a Quattro data retriever. Subclasses implement
 * uploadFile, and process runs it, setting results on success. If uploadFile throws
 * FMApplicationException, process logs it, keeps its message for display and sets isWrong.
 * Progress is counted in chunks: both the current size and maxNumber are divided by the
 * communication logic's chunk size. setCancel forwards the flag to that logic.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.QuattroCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.log4j.Logger;

public abstract class BaseQuattroFileUploader extends LongExecutionProcess {

  private boolean results;
  Logger log = Logger.getLogger("BaseQuattroFileUploader");
  protected ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

  protected int maxNumber;

  private boolean isWrong;

  private String errorMessage;

  protected QuattroDataRetriever dataRetriever;
  protected String fileName;

  protected abstract void uploadFile() throws FMApplicationException;

  public BaseQuattroFileUploader(QuattroDataRetriever dataRetriever, String fileName) {
    this.dataRetriever = dataRetriever;
    this.fileName = fileName;
  }

  @Override
  public int getCurrentNumber() {
    int current = 0;
    QuattroCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
    if (communicationLogic != null) {
      // Integer division leaves out a partly sent chunk; for example, 2500 bytes with a chunk size
      // of 1024 gives 2.
      current = communicationLogic.getCurrentFileSize() / communicationLogic.getCHUNK_SIZE();
    }
    return current;
  }

  @Override
  public String getDisplay() {
    // Shows the error message when isWrong is set and a message is available, otherwise progress text.
    if (isWrong && errorMessage != null) {
      return errorMessage;
    }
    String message = "";
    String percentageFinishedString = getPercentageFinishedString();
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
  public int getMaxNumber() {
    int max = 0;
    QuattroCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
    if (communicationLogic != null) {
      // Returns 0 until communication logic exists; once it does, maxNumber is converted from
      // bytes to whole chunks, matching getCurrentNumber.
      max = maxNumber / communicationLogic.getCHUNK_SIZE();
    }
    return max;
  }

  @Override
  public String getNotes() {
    return "";
  }

  @Override
  public boolean getResults() {
    return results;
  }

  @Override
  public boolean isWrong() {
    return isWrong;
  }

  @Override
  public Object process() {
    results = false;
    isWrong = false;
    try {
      uploadFile();
      results = true;
    } catch (FMApplicationException e) {
      log.error(e.getMessage(), e);
      errorMessage = e.getMessage();
      isWrong = true;
    }
    return results;
  }

  @Override
  public void setCancel(boolean cancel) {
    // The cancel flag is not stored in this class, so it has no effect when no communication logic
    // exists.
    QuattroCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
    if (communicationLogic != null) {
      communicationLogic.setCancel(cancel);
    }
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setMaxNumber(int maxNumber) {
    this.maxNumber = maxNumber;
  }

}
