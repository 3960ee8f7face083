package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * This class is used to upload a firmware file to the sensor MCU.
 * 
 * @see com.raldavo.fm.device.BaseIXFileUploader
 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever
 */
public class IXSensorMCUFirmwareFileUploader extends BaseIXFileUploader {

    /**
     * Constructs the <code>IXSensorMCUFirmwareFileUploader</code> with a <code>IXDataRetriever</code> and a file name.
     * 
     * @param dataRetriever
     *            the <code>IXDataRetriever</code> that is used to send and receive message.
     * @param fileName
     *            the name of the file to be uploaded.
     */
    public IXSensorMCUFirmwareFileUploader(IXDataRetriever dataRetriever, String fileName) {

        super(dataRetriever, fileName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldavo.fm.device.BaseIXFileUploader#uploadFile()
     */
    @Override
    protected void uploadFile() throws FMApplicationException {
        // The progress maximum is the file size, set before any device command is sent.
        File file = new File(fileName);
        setMaxNumber((int) file.length());
        IXCommunicationLogic communicationLogic = null;

        try {
            communicationLogic = dataRetriever.getCommunicationLogic();

            // Initiate sensor mcu file transfer by the INI command 91EA=1
            dataRetriever.sendAndReceiveMessage("91EA=1".getBytes("US-ASCII"));

            // Send the file
            dataRetriever.setFileToDevice("C0", "9110", file);
            String result = "";

            // wait until 91A0 equals 0
            for (int i = 0; i < 10; i++) {

                result = communicationLogic.getPropertyForDevice("C0", "91A0");

                if (!result.equals("0")) {
                    Thread.sleep(1000);
                } else {
                    break;
                }
            }

            // Success needs 91A0 to reach "0" and then 9150 to read "1". Anything else throws
            // IXFirmwareUpgradeFailed.
            if (result.equals("0")) {
                result = communicationLogic.getPropertyForDevice("C0", "9150");

                if (!result.equals("1")) {//update failed
                    throw new FMApplicationException("IXFirmwareUpgradeFailed");
                }
            } else {
                throw new FMApplicationException("IXFirmwareUpgradeFailed");
            }

        } catch (UnsupportedEncodingException e) {
            // Encoding failures are only logged, so the method returns normally.
            log.error("Error: ", e);
        } catch (InterruptedException e) {
            log.error("Error: ", e);
            Thread.currentThread().interrupt();
            throw new FMApplicationException("IXFirmwareUpgradeFailed");
        } finally {

            // 91EA=0 is sent whether or not the transfer succeeded. Any failure here is logged
            // only and does not replace an earlier exception.
            try {
                //end the sensor firmware transfer by INI command 91EA=0
                communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91EA=0".getBytes("US-ASCII"));
            } catch (Exception e) {
                log.error("Error: ", e);
            }
        }
    }
}
