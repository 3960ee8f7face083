/*
 * Provides a production window in which a serial number is entered and a generated configuration
 * is written to a connected device. Pressing Save, or Enter in a non-empty serial field, clears
 * the status colour, validates the serial, then runs setIXSettingsBySerialNumber on the UI thread.
 * That method merges a default config, regional defaults and serial-derived values into one file,
 * adds a production template in front of it, and uploads the result through a progress dialog. Any
 * exception turns the status label red and is reported through ApplicationExceptionHandler, a
 * normal return turns it green, and the serial field is cleared after every attempt.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.IXConfigConverter;
import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXProductionConfigFileUploader;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.IXConnectionFactory;
import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IXFactoryDialog extends BaseDialog {
	public static final ResourceLocator guiMessageResource = MessageResourceFactory
            .getGUIMessageResource();
	protected Map<String, String> deviceValues = new HashMap<String,String>();

	public IXFactoryDialog(Shell parent, int style) {
		super(parent, style);		
	}

	@Override
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		// The size is fixed and the shell is never packed, so 400x370 is what the user sees.
		selectSH.setSize(400, 370);
		selectSH.setText("ImpactXtreme Configuration");
		
		// Serial number input
		Composite snComposite = new Composite(selectSH, SWT.NONE);						
		GridLayout snLayout = new GridLayout();
		snLayout.numColumns = 2;
		snComposite.setLayout(snLayout);
		
		Label snLabel = new Label(snComposite, SWT.NONE);
		snLabel.setText("Serial Number:");
		
		final Text snText = new Text(snComposite, SWT.BORDER);		
		snText.setLayoutData(new GridData(200, SWT.DEFAULT));		
		
		Composite buttonComposite = new Composite(selectSH, SWT.NONE);
		
		// The same two-column layout object is reused here, which puts Save and Close side by
		// side.
		buttonComposite.setLayout(snLayout);
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		final Button saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.setText("Save to Device");
		
		final Button closeButton = new Button(buttonComposite, SWT.NONE);
		closeButton.setText("Close");
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {				
				IXFactoryDialog.this.selectSH.close();					
			}
		});
		
		// The label has no text; only its background colour reports the result of the last save.
		final Label statusLabel = new Label(selectSH, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        saveButton.addSelectionListener( new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent event) {
				// The colour is reset to neutral before each attempt, so an earlier green or red
				// does not linger.
				statusLabel.setBackground(Display.getDefault()
						.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				// asyncExec defers the work until after this handler returns, but it still runs on
				// the UI thread and blocks the UI while it runs.
				selectSH.getDisplay().asyncExec(new Runnable() {
					public void run() {
						try {
							String sn = snText.getText().trim();
							// A serial that fails checkIX raises the "SerailNumberInvalid" key,
							// which the first catch reports and marks red.
							if (!new SerialNumberCheck(sn).checkIX(false))
                            {
                                throw new FMApplicationException("SerailNumberInvalid");
                            }
                            String dir = Util.getApplicationProperties("database.application.definition.dir");
							// The production template directory is passed in as dir; default.txt
							// is read from it later.
							dir = dir + "/production/IX";

						    setIXSettingsBySerialNumber(dir,sn);
                            // This is reached only when setIXSettingsBySerialNumber returns
                            // normally, that is, when the upload reported exactly one success.
                            statusLabel.setBackground(FMConstants.Color_Green);
						} catch (FMApplicationException e) {
							ApplicationExceptionHandler.handle(selectSH, e);
                            statusLabel.setBackground(FMConstants.Color_Red);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ApplicationExceptionHandler.handle(selectSH,
                                    new FMApplicationException("SaveToDeviceFailed"));
                            statusLabel.setBackground(FMConstants.Color_Red);
						}finally{
							// The field is cleared whether the save succeeded or failed, ready for
							// the next serial.
							snText.setText("");
						}
					}
				});
			}			
		});
		
		// keyReleased fires after the key goes up; Enter in an empty field does nothing.
		snText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e)
			{				
				// Notifying with SWT.Selection runs the Save listener, so Enter acts
				// like clicking Save.
				if(e.character == SWT.CR && snText.getText().length() > 0)
					saveButton.notifyListeners(SWT.Selection, new Event());											
			}			
		});		
	}

    /**
     * Builds the factory configuration file for one serial and uploads it, throwing on any failure
     * so the caller can mark the status red. The serial must be at least seven characters long, or
     * charAt(6) throws StringIndexOutOfBoundsException.
     */
    public void setIXSettingsBySerialNumber(String dir, String serialNumber) throws Exception
    {
        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;
        FileInputStream fileInputStreamRegionalDefault = null;
        // The serial is hex-encoded by AppUtil before it goes into the map under "SerialNumber".
        String sn = AppUtil.arrayToHexEncodedString(new String[] {serialNumber},
                Integer.valueOf(18), "US-ASCII");
        String wirelessType = "0";
        // The seventh character chooses WirelessType: 'W' gives "1", while 'S' or any other
        // character leaves "0".
        char typeChar = serialNumber.charAt(6);
        if (typeChar == 'W') {
            wirelessType = "1";
        } else if (typeChar == 'S') {
            wirelessType = "0";
        }
        // Later putAll calls overwrite earlier keys, so values from the default config and then
        // the regional file win over the three entries set here.
        Map<String, String> values = new HashMap<String, String>();
        values.put("SerialNumber",sn);
        values.put("WirelessType",wirelessType);
        
        // create an "automatic" config file for IX
        values.put("ManufactureDate",Util.getCurrentDateString());

			String dataDir = Util.getApplicationProperties("config.data.device");
			String defaultFile = dataDir + "/" + "defaultIXCFG.BWT";
			IXConfigConverter ixConfigConverter = new IXConfigConverter();
			// The default config is parsed into key/value pairs, and the same converter later
			// turns the merged map back into a file.
			values.putAll(ixConfigConverter.parseConfig(defaultFile));
        
        // get the regional NV defaults
        defaultFile = Util.getIXRegionalDefaultFile(0);
		values.putAll(Util.readIXNVFile(defaultFile));
        
		// mapToFile's return value is used below as the path of a file to read.
		String mapToFile = ixConfigConverter.mapToFile(values);
		String file = Util.getApplicationProperties("python.output.directory") + "//" + "IXFactoryConfig.bwt";
        try
        {
            // The output is overwritten each time and consists of the bytes of default.txt
            // followed by the bytes of the mapped file, copied one byte at a time.
            fileOutputStream = new FileOutputStream(new File(file));
            fileInputStream = new FileInputStream(new File(dir, "default.txt"));
            fileInputStreamRegionalDefault = new FileInputStream(new File(mapToFile));
            int byteRead;
            while ((byteRead = fileInputStream.read()) != -1)
            {
                fileOutputStream.write(byteRead);
            }
            while ((byteRead = fileInputStreamRegionalDefault.read()) != -1)
            {
                fileOutputStream.write(byteRead);
            }
        }
        finally
        {
            // The streams are opened in order, so a failure on one leaves the later ones null and
            // only the opened streams are closed.
            if (fileInputStream != null)
                fileInputStream.close();
            if (fileInputStreamRegionalDefault != null)
                fileInputStreamRegionalDefault.close();    
            if (fileOutputStream != null)
                fileOutputStream.close();
        }
       
        // save the generated config file to the device
        ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
        // A single queued process uploads the file over the connection supplied by the factory
        // singleton.
        IXCommunicationLink link = IXConnectionFactory.getInstance().getIXConnection();                    
        arrayList.add(new LongExecutionProcess[] { new IXProductionConfigFileUploader(new IXDataRetrieverImpl(new IXCommunicationLogic(link)),file) });                
        ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, "Saving To Device", arrayList, false);                    
        // The first result is cast to Integer and must equal 1, the number of processes queued,
        // for the save to count as successful.
        Object[] results = progressBarDialog.open();                    
        // check for save
        Integer numberOfSucess = (Integer) results[0];                    
        boolean success = numberOfSucess == 1;
        
        if (!success) {
            // Rethrown to the Save handler, which reports the error and turns the status label
            // red.
            throw new FMApplicationException("SaveToDeviceFailed");
        }       
    }
}
