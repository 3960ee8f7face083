package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * This class is used to upload the user UI dictionary file to the module.
 * 
 * @see com.raldavo.fm.device.BaseIXFileUploader
 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever
 */
public class IXUserUIDictionaryFileUploader extends BaseIXFileUploader {

    /**
     * Constructs the <code>IXUserUIDictionaryFileUploader</code> with a <code>IXDataRetriever</code> and a file name.
     * 
     * @param dataRetriever
     *            the <code>IXDataRetriever</code> that is used to send and receive message.
     * @param fileName
     *            the name of the file to be uploaded.
     */
    public IXUserUIDictionaryFileUploader(IXDataRetriever dataRetriever, String fileName) {

        super(dataRetriever, fileName);
    }

    @Override
    protected void uploadFile() throws FMApplicationException {
        File uiDictionary = new File(fileName);

        // The progress maximum is the dictionary file size in bytes.
        setMaxNumber((int) uiDictionary.length());

        try {
            //start sending the user UI dictionary file by the INI command 91EA=1
            dataRetriever.sendAndReceiveMessage("91EA=1".getBytes("US-ASCII"));

            //send the user UI dictionary to the module via the ICAP command 9105
            AOPFactory.getIXProxy(dataRetriever).setFileToDevice("C0", "9105", uiDictionary);
        } catch (UnsupportedEncodingException e) {
            // Only encoding failures are caught. An FMApplicationException from the transfer
            // propagates after the finally block.
            log.error("Error: ", e);
        } finally {

            // 91EA=0 is always sent, even if 91EA=1 or the transfer failed. Failures here are only
            // logged.
            try {
                //end sending the user UI dictionary file by INI command 91EA=0

                dataRetriever.getCommunicationLogic().sendAndReceiveMessageWithoutCheckingCancelStatus(
                        "91EA=0".getBytes("US-ASCII"));
            } catch (Exception e) {
                log.error("Error: ", e);
            }
        }
    }
}
