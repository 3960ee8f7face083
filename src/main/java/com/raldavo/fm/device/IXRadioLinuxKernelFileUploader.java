package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * This class is used to upload file to the module (Linux kernel or file system, one class is used for
 * them)
 * 
 * @see com.raldavo.fm.device.BaseIXFileUploader
 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever
 */
public class IXRadioLinuxKernelFileUploader extends BaseIXFileUploader {

    /**
     * Used to save the current status code.
     */
    private int status;
    /**
     * When flag is true the file content is kernel image content else file system image content.
     */
    private boolean isKernel;

    /**
     * This status code means that the module is being prepared for the upgrade.
     */
    private static final int STATUS_PREPARING = 0;

    /**
     * This status code means the software image are uploading.
     */
    private static final int STATUS_UPLOADINGFILE = 1;

    /**
     * The ICAP name of the file to be uploaded.
     */
    private String fileICAP;

    /**
     * Constructs the <code>IXRadioLinuxKernelFileUploader</code> with a <code>IXDataRetriever</code> and a file name.
     * 
     * @param dataRetriever
     *            the <code>IXDataRetriever</code> that is used to send and receive message.
     * @param fileName
     *            the name of the file to be uploaded.
     * @param isKernel
     *            true if the file is a kernel image, false if it is a file system image.
     * @param fileICAP
     *            the ICAP name of the file.
     */
    public IXRadioLinuxKernelFileUploader(IXDataRetriever dataRetriever, String fileName, boolean isKernel,
            String fileICAP) {

        super(dataRetriever, fileName);

        this.isKernel = isKernel;
        this.fileICAP = fileICAP;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldavo.fm.device.BaseIXFileUploader#getDisplay()
     */
    @Override
    public String getDisplay() {

        // When isWrong() is true the current message is returned unchanged, so error text is not
        // replaced by the progress text below.
        if (isWrong()) {
            return message;
        }

        switch (status) {
        case STATUS_PREPARING:
            message = dialogMessageResource.getMessage("PreparingFirmwareUpgrade");

            break;
        case STATUS_UPLOADINGFILE:
            message = dialogMessageResource.getMessage("FirmwareUpgradePercentage",
                    new String[] { getPercentageFinishedString() });
            break;

        default:
            break;
        }

        return message;
    }

    @Override
    protected void uploadFile() throws FMApplicationException {
        IXCommunicationLogic communicationLogic = null;
        // Starts as "0" so that if anything fails before 919C is read, the finally block sends
        // 91EB rather than 91D6.
        String linuxProcess = "0";
        BufferedInputStream bufferedInputStream = null;

        try {
            status = STATUS_PREPARING;
            File file = new File(fileName);
            // The progress maximum is the file size in bytes.
            setMaxNumber((int) file.length());
            communicationLogic = dataRetriever.getCommunicationLogic();

            //sets the INI command 91D9=1
            communicationLogic.sendAndReceiveMessage("91D9=1".getBytes("US-ASCII"));

            // Status before the upgrade, used again when cleaning up
            linuxProcess = communicationLogic.getPropertyForDevice("C0", "919C");

            // Only when 919C reads "1" at the start is 91EB sent, with a 10 s timeout. 919C is
            // then polled up to 20 times, 3 s apart, which is about 60 s at most. If it never
            // reads "0", the upgrade carries on anyway.
            if (linuxProcess.equals("1")) {

                communicationLogic.setTIMEOUT(10 * 1000);
                dataRetriever.sendAndReceiveMessage("91EB".getBytes("US-ASCII"));
                communicationLogic.setTIMEOUT(3 * 1000);

                for (int i = 0; i < 20; i++) {
                    //query 919C until it equals 0

                    String processStatus = communicationLogic.getPropertyForDevice("C0", "919C");

                    if (processStatus.equals("0")) {
                        break;
                    }

                    Thread.sleep(3000);
                }
            }

            // 91D8 gets a 20 s timeout. The timeout then drops to 2 s so that each attempt in the
            // retry loop fails fast.
            communicationLogic.setTIMEOUT(20 * 1000);
            communicationLogic.sendAndReceiveMessage("91D8".getBytes("US-ASCII"));
            communicationLogic.setTIMEOUT(2 * 1000);

            boolean successful = false;

            // Up to 10 attempts of 91D9=1 followed by B7C4 on C3. A failed attempt is logged and
            // retried.
            for (int k = 0; k < 10; k++) {
                try {
                    communicationLogic.sendAndReceiveMessage("91D9=1".getBytes("US-ASCII"));
                    communicationLogic.sendAndReceiveMessageForDevice("C3", "B7C4".getBytes("US-ASCII"));
                    successful = true;

                    break;
                } catch (Exception e) {

                    log.error("Error: ", e);
                }
            }

            if (!successful) {

                // This final attempt runs outside the retry loop's catch, so its exception leaves
                // the method unless it is one of the types caught below.
                communicationLogic.sendAndReceiveMessageForDevice("C3", "B7C4".getBytes("US-ASCII"));
            }

            //set TimeOut to 3 sec
            communicationLogic.setTIMEOUT(3 * 1000);

            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));

            // Get the currently installed firmware revision
            String firmwareRevision = communicationLogic.getPropertyForDevice("C3", "B7C5");

            // The revision is split on a literal dot and the first part is the major version. For
            // example, "3.1.7" gives "3". A string with no dot is used whole.
            String str = Util.convertHexToFirmwareRevision(firmwareRevision);
            String[] temp = str.split("\\.");
            String major = temp[0];//get major version

            // read the file's first 32 bytes
            bufferedInputStream.read();
            // Two bytes are skipped and the next 30 go into userHeader, so userHeader[14] is file
            // offset 2 + 14 = 16.
            bufferedInputStream.read();

            byte[] userHeader = new byte[30];
            bufferedInputStream.read(userHeader);

            //get the file image major version 
            String major1 = Util.getUnsignedIntFromByte(userHeader[14]);

            log.info(firmwareRevision);
            log.info(major1);

            // the major version of the file must match the one on the radio
            if (!major1.equals(major)) {
                // This is thrown before status becomes STATUS_UPLOADINGFILE and before any file
                // data is sent. The finally cleanup still runs.
                throw new FMApplicationException("RadioFirmwareHardwareIncompatible");
            }

            communicationLogic.setTIMEOUT(5 * 1000);

            // From here on, getDisplay shows the upload percentage and isPreparing returns false.
            status = STATUS_UPLOADINGFILE;
            dataRetriever.setFileToDevice("C3", fileICAP, file);

            // While status is STATUS_UPLOADINGFILE, getDisplay overwrites this text unless
            // isWrong() is true.
            message = "Firmware upgrade in progress please wait...";

            int resetTime = 120;
            if (!isKernel) {
                resetTime = 300;
            }

            // B79C is polled once a second: up to 120 s for a kernel image and 300 s for a file
            // system image. On the last try it throws LinuxUpgradeFailed instead of sleeping.
            for (int i = 0; i < resetTime; i++) {

                //check the status of B79C until it equals 0, otherwise the update failed
                String upgradeStatus = communicationLogic.getPropertyForDevice("C3", "B79C");

                //stop the circle only value = 0
                if (upgradeStatus.equals("0")) {
                    break;
                } else {
                    if (i == resetTime - 1) {
                        throw new FMApplicationException("LinuxUpgradeFailed");
                    } else {
                        Thread.sleep(1000);
                    }
                }
            }
            message = "Finalizing firmware upgrade please wait...";

            //set the timeout to 10 sec for the reset
            communicationLogic.setTIMEOUT(10 * 1000);

            dataRetriever.sendAndReceiveMessage("91EB".getBytes("US-ASCII"));

            Thread.sleep(3 * 1000);

            //set TimeOut to 3 sec
            communicationLogic.setTIMEOUT(3 * 1000);

            // Up to 10 reads of 919C with no pause between them. The value is not checked after
            // the loop.
            String result = "1";
            for (int i = 0; i < 10; i++) {

                result = communicationLogic.getPropertyForDevice("C0", "919C");

                if (result.equals("0")) {
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Encoding and interruption failures are only logged, and uploadFile returns
            // normally. I/O failures and other exceptions propagate after the finally block.
            log.error("Error: ", e);
        } catch (InterruptedException e) {
            log.error("Error: ", e);

        } catch (IOException e) {
            log.error("Error: ", e);
            throw new FMApplicationException("LinuxUpgradeFailed");
        } finally {

            if (bufferedInputStream != null) {

                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    log.error("Error: ", e);
                }
            }

            if (communicationLogic != null) {

                try {

                    // The step taken depends on the 919C value read before the upgrade: 91D6 if it
                    // was "1", otherwise 91EB. In both cases 91D9=0 follows. Failures are only
                    // logged, so they never replace an exception from the try block.
                    if (linuxProcess.equals("1")) {
                        communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91D6"
                                .getBytes("US-ASCII"));
                    } else {
                        communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91EB"
                                .getBytes("US-ASCII"));
                    }

                    communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91D9=0"
                            .getBytes("US-ASCII"));
                } catch (Exception e) {
                    log.error("Error: ", e);
                }
            }
        }
    }

    @Override
    public boolean isPreparing() {

        // status defaults to 0, so this is true from construction until the upload begins.
        return status == STATUS_PREPARING;
    }
}
