/*
 * Sets the device's date and time to the PC's current time as a long-running task whose progress
 * is 0 or 100 out of a fixed maximum of 100. process() makes one call through the IX proxy,
 * records the outcome in flags read by getResults() and isWrong(), and closes the link afterwards.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class IXSetDatetimeProcess extends LongExecutionProcess {

    protected IXDataRetriever dataRetriever;
    protected ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

    private boolean isWrong;

    Logger log = Logger.getLogger("IXSetDatetime");

    protected int currentNumber;

    private boolean results;
    protected boolean canceled;

    private String sn;

    public IXSetDatetimeProcess(IXDataRetriever dataRetriever, String sn) {
        this.dataRetriever = dataRetriever;
        this.sn = sn;
    }

    @Override
    public int getCurrentNumber() {
        return currentNumber;
    }

    @Override
    public String getNotes() {
        return "";
    }

    @Override
    public String getDisplay() {
        return dialogMessageResource.getMessage("IXSettingDeviceDateTime", new String[] { sn });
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
    public boolean isWrong() {
        return isWrong;
    }

    @Override
    public Object process() {
        results = false;
        currentNumber = 0;

        try {
            // Calendar.getInstance() is taken at this moment, so the device gets the PC's time in
            // the default time zone as of the call.
            AOPFactory.getIXProxy(dataRetriever).setDeviceDateAndTime(Calendar.getInstance());
            results = true;
            currentNumber = 100;
        } catch (Exception e) {
            // Exceptions are swallowed here; failure shows only through isWrong() and a false
            // result, and currentNumber stays 0.
            isWrong = true;
        } finally {
            // The link is closed on success and failure alike, before the result is returned.
            dataRetriever.closeLink();
        }

        return results;
    }

    @Override
    public void setCancel(boolean cancel) {

        // The cancel flag is passed on to the communication logic when one exists; otherwise only
        // the local canceled field changes.
        IXCommunicationLogic comm = dataRetriever.getCommunicationLogic();

        if (comm != null) {
            comm.setCancel(cancel);

        }

        canceled = cancel;
    }

}
