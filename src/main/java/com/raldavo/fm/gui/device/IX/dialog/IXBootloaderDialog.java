/*
 * Shows a modal dialog where the user picks a firmware file, checks the file's layout, and shows
 * the detected file type and revision before handing the file to the upload dialog. init builds
 * the widgets and wires the buttons. Choosing a file runs checkFile at once to fill the read-only
 * type and revision fields. Send runs bootload, which checks the file again and opens
 * IXDeviceFirmwareUploadDialog with the id that checkFile stored in fileICAPId. open must be
 * called to build and show the shell, and it blocks in the SWT event loop until the shell is
 * disposed.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IXBootloaderDialog {
	public static final ResourceLocator dialogMsgResource=MessageResourceFactory.getDialogMessageResource();


	public static final int GAS_MCU=0;
	public static final int SENSOR_MCU=1;
	public static final int RADIO_APPLICATION=2;
	public static final int RADIO_LINUX_KERNEL=3;
	public static final int RADIO_LINUX_FILESYSTEM=8;
	public static final int BASIC_CONFIG=4;
	public static final int RADIO_CONFIG=5;
	public static final int RADIO_FACTORY_CONFIG=6;
	public static final int BASIC_UI_DICTIONARY=7;

	Logger log=Logger.getLogger("IXBootloaderDialog");

	private Button okButton;
	private Button closeButton;
	private Shell parent;
	private Shell selectSH;
	private Text fileNameTextBox;
	private Text fileTypeText;
	private Text firmwareRevision;
	/**
	 * Hex id taken from header bytes 18 and 17 by checkFile. It is reset to an empty string at the
	 * start of every check and set only after both CRC checks pass. bootload runs the check again
	 * right before reading it, so it matches the file being sent.
	 */
	protected String fileICAPId;

	public IXBootloaderDialog(Shell parent){
		this.parent=parent;
	}

	/**
	 * Builds the shell through init, then centers it on the parent. For example, a parent at x=100
	 * with width 800 and a dialog of width 300 gives locationX = (800-300)/2+100 = 350. It then
	 * pumps events until the shell is disposed, so the caller stays blocked the whole time.
	 */
	public Object open() {
		// Create the dialog window
		Display display = parent.getDisplay();
		init();
		selectSH.layout();
		// Position the dialog
		Rectangle parentSize = parent.getBounds();
	    Rectangle mySize = selectSH.getBounds();
	    int locationX = (parentSize.width-mySize.width)/2+parentSize.x;
	    int locationY = (parentSize.height-mySize.height)/2+parentSize.y;
	    selectSH.setLocation(new Point(locationX,locationY));
		// Open the dialog
		selectSH.open();
		// Event loop
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Always returns null
		return null;
	}


	/**
	 * Lays out three rows: the read-only file path with its chooser button, a two-column group of
	 * type and revision fields, and the Send and Close buttons. pack at the end sizes the shell,
	 * so open can read its real bounds for centering.
	 */
	protected void init(){
		selectSH = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout( new GridLayout() );
		selectSH.setText("Impact Extreme " +
				dialogMsgResource.getMessage(
						"Bootloader"));

		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);

		fileNameTextBox = new Text(composite, SWT.BORDER);
		fileNameTextBox.setEditable(false);
		GridData gridData_1 = new GridData(SWT.FILL, GridData.CENTER, true, false);
		gridData_1.widthHint = 240;
		fileNameTextBox.setLayoutData(gridData_1);

		Button chooseFileButton = new Button(composite, SWT.NONE);
		chooseFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				try{
					Shell shell = chooseFileButton.getShell();
					FileDialog fd = new FileDialog(shell);
					fd.setText(dialogMsgResource.getMessage("choose_firmware"));
					String filename = fd.open();
					// A cancelled chooser returns null, which clears the path so Send rejects it
					// as empty. A chosen file is checked at once, and any failure is reported in
					// this dialog.
					if(filename != null){
						fileNameTextBox.setText(filename);
						checkFile(filename);
					}
					else
						fileNameTextBox.setText("");
				}
				catch(FMApplicationException e){
					ApplicationExceptionHandler.handle(selectSH, e);
				}
			}
		});
		chooseFileButton.setText( dialogMsgResource.getMessage("choose_file"));

		Composite group = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		group.setLayout(gridLayout2);
		group.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		Label fileTypeLabel = new Label(group, SWT.NONE);
		fileTypeLabel.setText("File Type:");
		fileTypeText = new Text(group, SWT.BORDER);
		fileTypeText.setText("");
		fileTypeText.setEditable(false);
		GridData gridData = new GridData();
		gridData.widthHint = 150;
		fileTypeText.setLayoutData(gridData);

		Label revisionLabel = new Label(group, SWT.NONE);
		revisionLabel.setText("Firmware revision:");
		firmwareRevision = new Text(group, SWT.BORDER);
		firmwareRevision.setText("");
		firmwareRevision.setEnabled(false);
		GridData gridData1 = new GridData();
		gridData1.widthHint = 150;
		firmwareRevision.setLayoutData(gridData1);

		Composite buttons=new Composite(selectSH,SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER,GridData.CENTER,false,false));
	    GridLayout gridLayout=new GridLayout();
	    gridLayout.numColumns=2;
	    gridLayout.horizontalSpacing=10;
	    buttons.setLayout(gridLayout);

	    okButton = new Button(buttons,SWT.NULL);
	    okButton.setText(dialogMsgResource.getMessage("Send"));

	    okButton.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent arg0) {
	    		try {
	    			bootload();
	    		} catch (FMApplicationException e) {
	    			ApplicationExceptionHandler.handle(selectSH, e);
	    		}

	    	}
		});

	    closeButton =new Button(buttons,SWT.NULL);
	    closeButton.setText(dialogMsgResource.getMessage("Close"));
	    closeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
            	selectSH.dispose();
            }
        });
	    selectSH.pack();
	}

	/**
	 * The file is checked again here rather than relying on the earlier check, so fileICAPId and
	 * the shown fields describe the exact file being uploaded. A blank path fails with the
	 * PleaseChooseAFile key before any file access, since the text is trimmed first.
	 */
	private void bootload() throws FMApplicationException{
		String fileName = fileNameTextBox.getText().trim();
		if(fileName.length() == 0)
			throw new FMApplicationException("PleaseChooseAFile");
		checkFile(fileName);
		new IXDeviceFirmwareUploadDialog(parent, true, true, fileICAPId, fileName).open();
	}

	/**
	 * Expects a header CRC, then a 30-byte header, then a body; the length arithmetic below
	 * assumes the CRC takes 2 bytes. The fields are cleared first, so a failing file never leaves
	 * the previous file's type or revision on screen.
	 */
	private void checkFile(String fileName)throws FMApplicationException{
		fileTypeText.setText("");
		fileICAPId="";
		firmwareRevision.setText("");


		HashMap< Integer, String> targetMap=new HashMap<Integer, String>();
		targetMap.put(GAS_MCU,"");
		targetMap.put(SENSOR_MCU,"C0");
		targetMap.put(RADIO_APPLICATION,"C0");
		targetMap.put(RADIO_LINUX_KERNEL,"C3");
		targetMap.put(BASIC_CONFIG,"02");
		String[] typeAndRevision = new String[2];
		BufferedInputStream bufferedInputStream=null;
		try{

			File file=new File(fileName);
			long length=file.length();
			bufferedInputStream=new BufferedInputStream(new FileInputStream(file));
			UnsignedShort realHeaderCRC= new UnsignedShort(bufferedInputStream);
			byte[] header=new byte[30];
			bufferedInputStream.read(header);

			// Both CRCs start from the seed 0xffff. The header CRC covers only the 30 header
			// bytes, not the stored CRC in front of them.
			int calculateCRC=0xffff;
			calculateCRC=Util.calculateCRC(calculateCRC, header);
			if(realHeaderCRC.intValue()!=calculateCRC)
				throw new FMApplicationException("WrongHeaderCRC");
			// The body size is the file size minus the 2-byte CRC and the header, and it must
			// equal the little-endian length in header bytes 10 to 13. For example, a 1032-byte
			// file needs 1000 there, stored as E8 03 00 00.
			int realFileLength=(int) length-2-30;
			int fileLength=(int)Util.getUnsignedIntFromLittleendianBytes(new byte[]{header[10],header[11],header[12],header[13]});

			if(realFileLength != fileLength)
				throw new FMApplicationException("WrongFileSize");
			byte[] fileBody=new byte[realFileLength];
			bufferedInputStream.read(fileBody);
			// Header bytes 0 and 1 hold the expected body CRC, little-endian, compared against the
			// CRC computed over the body.
			int fileCRC=(int)Util.getUnsignedIntFromLittleendianBytes(new byte[]{header[0],header[1]});
			calculateCRC=0xffff;
			calculateCRC=Util.calculateCRC(calculateCRC,fileBody);
			if(fileCRC!=calculateCRC)
				throw new FMApplicationException("WrongFileCRC");

			// Bytes 18 and 17 are taken in that order and hex-encoded, so header[18]=0x91 with
			// header[17]=0x41 gives "9141". Hex yields lowercase digits, so the id is upper-cased
			// below to match keys such as "B844".
			byte[] encode=new Hex().encode(new byte[]{header[18],header[17]});
			//CALCULATE FILE TYPE
			HashMap<String,String> hashMap=new HashMap<String,String>();
			hashMap.put("9141", "BASICUNIT_FIRMWARE");
			hashMap.put("9110", "SENSORUNIT_FIRMWARE");
			hashMap.put("B844", "RADIO_APPLICATION");
			hashMap.put("B749", "RADIO_LINUX_KERNEL");
			hashMap.put("B74A", "RADIO_LINUX_FILE_SYSTEM");
			hashMap.put("B851", "FACTORY_CONFIG_BULK_RADIO");
			hashMap.put("9105", "USER_UI_DICTIONARY");
			hashMap.put("B743", "RadioBootloader");

			fileICAPId = new String(encode, "US-ASCII").toUpperCase(Locale.US);

			// Only ids listed in this map are accepted. Any other value stops the check after
			// fileICAPId has already been set.
			if(!hashMap.containsKey(fileICAPId)) {
				throw new FMApplicationException("UnknownFirmwareType");
			}
			typeAndRevision[0]=hashMap.get(fileICAPId);

			// The revision is header bytes 14, 15 and 16 joined by dots, so bytes 2, 1 and 7 read
			// as "2.1.7".
			StringBuffer buffer=new StringBuffer();
			buffer.append(Util.getUnsignedIntFromByte(header[14]));
			buffer.append(".");
			buffer.append(Util.getUnsignedIntFromByte(header[15]));
			buffer.append(".");

			buffer.append(Util.getUnsignedIntFromByte(header[16]));
			typeAndRevision[1] = buffer.toString();
			fileTypeText.setText(typeAndRevision[0]);
			firmwareRevision.setText(typeAndRevision[1]);
		}
		catch (Exception e) {
			log.error("Error: ",e);
			throw new FMApplicationException(e.getMessage());
		}finally{
			if(bufferedInputStream!=null)
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
		}
	}
}
