/*
 * Presents a modal chooser for loading or saving a device configuration, with a dock, a file on
 * disk, or (load only) built-in defaults as the source or target. OK passes the chosen radio index
 * to handleMFDSelection, which finishes the file and default cases itself. For a dock it opens a
 * second shell built by createMDSelectorContents, whose OK calls handleMDSelection. Loads are
 * checked and then shown in a DeviceConfigDialog. Saves write a copy of the values map with the AQ
 * ATEX flags inverted, then report success. The static curLoadedSelectType and curLoadedFile carry
 * the last choice across instances.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.ConfigFileManager;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.mdoc.MicroDock;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.gui.widgets.MicroDockSelectorConfig;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeviceConfigFileSelectDialog extends BaseDialog {
	
    /**
     * LOAD and SAVE are the two values of type; each constructor sets one, and the handlers test
     * it at every step to choose between reading and writing.
     */
    public static final int LOAD = 0;
    public static final int SAVE = 1;

    /**
     * A configuration file picked from disk for loading must be exactly this many bytes; a 4095-
     * or 4097-byte file is rejected with the invalid-file message before it is parsed.
     */
    private static final int MDConfigFile_Size = 4096;
    
    /**
     * Both text arrays hold seven entries in the order of the index constants below, so
     * text[OPTION_F] is the hard-drive label in either mode.
     */
    protected static final String[] loadText = {
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.Configuration"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.LoadExistingFromMicroDock"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.LoadExistingFromHardDrive"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.LoadDefaultFile"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.SelectExistingBWConfigFile"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.SelectMicroDock"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.UnableToOpenFile")};

    /**
     * Slot OPTION_DF is empty here because the save chooser never creates the default-file option.
     */
    protected static final String[] saveText = {
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.SaveConfiguration"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.SaveToMicroDocks"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.SaveToHardDrive"),
        "",
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.SaveConfigFile"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.SaveToMicroDocks"),
        dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.UnableToSave")};

    /**
     * Points at loadText or saveText, chosen by the constructor; the labels and messages in both
     * dialogs are read through it.
     */
    protected String[] text;

    // Text array indexes
    protected static final int OPTION_TITLE = 0;
    protected static final int OPTION_MD = 1;
    protected static final int OPTION_F = 2;
    protected static final int OPTION_DF = 3;
    protected static final int FILE_TITLE = 4;
    protected static final int MD_TITLE = 5;
    protected static final int FILE_OPEN_SAVE_ERR = 6;

    protected Object result;

    Logger log = Logger.getLogger("DeviceConfigFileSelectDialog");
    
    //For the MD selection dialog
    protected Shell mdSH;
    protected ConfigFileManager cfm;

    protected int type;
    
    Text fileNameTB;
    MicroDockSelectorConfig mdS;
    /**
     * In save mode, origFileType says where the configuration came from: with SELECT_F,
     * origFileName is a path that pre-fills the file dialog, and with SELECT_MD it is a dock
     * serial number preselected in the dock list.
     */
    int origFileType;
    String origFileName;
    /**
     * The SELECT values double as indexes into the radio button array in init, as the selection
     * code handed to DeviceConfigDialog, and as the file type compared with origFileType.
     */
    static final int SELECT_MD = 0;
    static final int SELECT_F = 1;
    static final int SELECT_DF = 2;

    /**
     * Loads replace this map with what was read; saves read it but write from copies, so neither
     * the outer map nor its AQ inner map is changed by a save.
     */
    Map<String, Map<String, String>> values;
    
    //Selection type and file of the last load
    static int curLoadedSelectType = SELECT_MD;
    /**
     * Being static, these are shared by every instance; curLoadedSelectType is set as soon as a
     * load choice is confirmed, even if that load then fails, while curLoadedFile is set only
     * after a file-branch load or save succeeds.
     */
    static String curLoadedFile = "";

    /**
     * Set up for load dialog
     * @param parent
     * @param style
     */
    public DeviceConfigFileSelectDialog(Shell parent, int style) {
        super(parent, style);
        // The load constructor leaves values null until a load fills it.
        type = DeviceConfigFileSelectDialog.LOAD;
        text = loadText;
	}

    /**
     * Set up for save dialog
     * @param parent
     * @param style
     * @param values Map of the current MD configuration 
     */
    public DeviceConfigFileSelectDialog(Shell parent, int style,
    		Map<String, Map<String, String>> values, int fileType, String fileName) {
        super(parent, style);
        // Keeps a reference to the caller's map; nothing is read from it until a save is
        // confirmed.
        this.values = values;
        type = DeviceConfigFileSelectDialog.SAVE;
        text = saveText;
        origFileType = fileType;
        origFileName = fileName;
	}

	public DeviceConfigFileSelectDialog(Shell parent) {
		// Same as the first constructor but with a fixed trimmed, application-modal style.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		type = DeviceConfigFileSelectDialog.LOAD;
		text = loadText;
	}

	@Override
	protected void init() {
		// Builds the chooser: three radio options on load, two on save, with the dock option
		// selected unless a save came from a file.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        selectSH.setLayout(new GridLayout());
        selectSH.setMinimumSize(300, 150);
        selectSH.setText(text[OPTION_TITLE]);
        
        final Button[] optionsB = new Button[3];
        optionsB[SELECT_MD] = new Button(selectSH, SWT.RADIO);
        optionsB[SELECT_MD].setSelection(true);
        optionsB[SELECT_MD].setText(text[OPTION_MD]);
        optionsB[SELECT_F] = new Button(selectSH, SWT.RADIO);
        optionsB[SELECT_F].setText(text[OPTION_F]);

        if (type == DeviceConfigFileSelectDialog.LOAD) {
            optionsB[SELECT_DF] = new Button(selectSH, SWT.RADIO);
            optionsB[SELECT_DF].setText(text[OPTION_DF]);
        } else if (origFileType == SELECT_F) {
        	optionsB[SELECT_MD].setSelection(false);
        	optionsB[SELECT_F].setSelection(true);
        }

        Composite composite = new Composite(selectSH, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        final Button okB = new Button(composite, SWT.PUSH);
        okB.setText(dialogMsgResource.getMessage("OK"));
        okB.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		// A busy cursor shows for the whole handling, including the nested event loop of
        		// the dock list when that option is chosen.
        		BusyIndicator.showWhile(selectSH.getDisplay(), new Runnable() {
        			public void run() {
        				handleMFDSelection(getRadioSelection(optionsB));	
        			}
        		});
            }
        });

        Button cancelB = new Button(composite, SWT.PUSH);
        cancelB.setText(dialogMsgResource.getMessage("Cancel"));
        cancelB.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		// Cancel disposes the chooser without touching values or the static fields.
        		selectSH.dispose();
            }
        });
		selectSH.pack();
	}

	/**
	 * Only the file and default branches set gotVals; the dock branch hands the follow-up to
	 * handleMDSelection and ends with gotVals false, so the closing block does nothing for it.
	 */
	protected void handleMFDSelection(int selection) {
		//Reset the cur type if we're loading
		if (type == LOAD) {
        	curLoadedSelectType = selection;
        }
        // A fresh ConfigFileManager is made per call; the cfm field is shadowed here.
        ConfigFileManager cfm = new ConfigFileManager();
        MessageBox mb = new MessageBox(selectSH);
        boolean gotVals = false;
        String fileName = "";
        if (selection == SELECT_MD) {
        	log.debug("opening the MicroDock selector");
        	createMDSelectorContents();
    		// The dock shell opens before the chooser closes, and this method then pumps events
    		// until the dock shell is disposed, either by its Cancel button or by
    		// handleMDSelection closing it.
    		mdSH.open();  
    		selectSH.close();
            while (!mdSH.isDisposed()) {
                if (!display.readAndDispatch())
                	display.sleep();
            }
        } else if (selection == SELECT_F ) {
        	log.debug("opening the file selector");
        	
        	int fdType = SWT.OPEN;
        	if (type == DeviceConfigFileSelectDialog.SAVE) {
        		fdType = SWT.SAVE;
            }
            FileDialog fd = new FileDialog(selectSH, fdType);
            fd.setText(text[FILE_TITLE]);
            fd.setFilterExtensions(new String[]{"*.bwt", "*"});
            if (type == DeviceConfigFileSelectDialog.SAVE && origFileType == SELECT_F) {
            	fd.setFileName(origFileName);
            }
            // FileDialog.open returns null when the user cancels, which leaves the chooser open
            // and changes nothing.
            fileName = fd.open();
            if (fileName != null) {      	
                File file = new File(fileName);
                // Load checks run in order: existence, then the 4096-byte size, then parsing, then
                // the "MC" section; the first failure shows a message and returns with the chooser
                // still open.
                if(type == DeviceConfigFileSelectDialog.LOAD && !file.exists()) {
                	mb.setMessage(text[FILE_OPEN_SAVE_ERR] + fileName);
                	mb.open();
                	return;
                }
                if(type == DeviceConfigFileSelectDialog.LOAD && file.length() != MDConfigFile_Size) {
                	mb.setMessage(String.format(dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.InvalidFile"), fileName));
                	mb.open();
                	return;
                }
                try {
                	if (type == DeviceConfigFileSelectDialog.LOAD) {
                		values = cfm.getValues(fileName);
                	} else {
		        		// Non-"_E" ATEX keys are flipped in a copy of the caller's map before
		        		// writing, so "0" becomes "1" and any other value becomes "0". For
		        		// example, "1" becomes "0" and "2" also becomes "0".
		        		Map<String, Map<String, String>> saveValues = new LinkedHashMap<String, Map<String, String>>(values);
		        		Map<String, String> AQMap = values.get(Devices.getShortText(Devices.AQ));
	                	if (AQMap != null) {
	                		AQMap = new LinkedHashMap<String, String>(AQMap);
		            		//Invert the ATEX performance/compliance flags (the "_E" entries excluded)
		            		for (String key : AQMap.keySet()) {
		                		if (key.contains("ATEX_performance_compliance") && !key.contains("_E")) {
		                			String newValue = AQMap.get(key).equals("0") ? "1" : "0";
		                			AQMap.put(key, newValue);
		                		}
		                	}
			            	// The AQ entry in the copy is replaced by what extractUpdatedFields
			            	// returns for the flipped map and the "_E" suffix; the caller's maps
			            	// stay as they were.
			            	Map<String, String> AQUpdatedFieldsMap = AppUtil.extractUpdatedFields(AQMap, "_E");
			            	saveValues.put(Devices.getShortText(Devices.AQ), AQUpdatedFieldsMap);
			            }
		            	
		            	// File saves pass false as the last argument where dock saves pass true,
		            	// and unlike dock saves they skip the baseline blanking adjustment.
		            	cfm.putValues(fileName, saveValues, false);
                		
                	}
                } catch (Exception ioe) {
                	// Any exception from reading or writing lands here, not only IOException, and
                	// the chooser stays open.
                	log.warn("save/load exception:", ioe);
                	mb.setMessage(text[FILE_OPEN_SAVE_ERR] + fileName);
                	mb.open();
                	return;
                }
                // A parsed file with no "MC" key is treated as not being a configuration file.
                if(type == DeviceConfigFileSelectDialog.LOAD && !values.containsKey("MC")) {
                	mb.setMessage(String.format(dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.InvalidFile"), fileName));
                	mb.open();
                	return;
                }
                gotVals = true;
                
                //Save the current file
                curLoadedFile = fileName;
            }
        } else {
        	log.debug("using default configuration file");
    		try {
				// The no-argument getValues reads the default configuration; only IOException is
				// caught here.
				values = cfm.getValues();
				gotVals = true;
			} catch (IOException ioe) {
				mb.setMessage(dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.UnableToReadDefaults"));
	        	mb.open();
	        	return;
			}
        }
        if (gotVals) {
        	// The parent is fetched before the chooser closes; a load then opens the editor with
        	// the file name (empty for defaults) and the selection code, and a save only reports
        	// success.
        	Shell parentSH = selectSH.getParent().getShell();
        	selectSH.close();
        	if (type == LOAD) {
        		new DeviceConfigDialog(parentSH, SWT.APPLICATION_MODAL, fileName, selection, values).open();
        	} else {
        		MessageBox mb2 = new MessageBox(parentSH);
            	mb2.setMessage(dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.SuccessfullySavedMDConfig"));
            	mb2.open();	
        	}
        }
	}

	/**
     * Create the contents of the dialog listing the available MicroDocks
     */
    protected void createMDSelectorContents() {
        // Builds the dock list shell, a two-column grid with the selector spanning both columns
        // above OK and Cancel; the caller opens it.
        mdSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        mdSH.setLayout(gridLayout);
        mdSH.layout();
        mdSH.setSize(600, 140);
        mdSH.setText(text[MD_TITLE]);

        String defaultSN = "";
        // For SELECT_MD, origFileName is passed to the selector as the default serial number.
        if (type == SAVE && origFileType == SELECT_MD) {
        	defaultSN = origFileName;
        }
        // In save mode from a dock, defaultSN carries origFileName into the selector; otherwise it
        // is empty.
        mdS = new MicroDockSelectorConfig(mdSH, SWT.NONE, true, defaultSN);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd.horizontalSpan = 2;
        mdS.setLayoutData(gd);
        mdS.setFocus();

        final Button okB = new Button(mdSH, SWT.PUSH);
        okB.setText(dialogMsgResource.getMessage("OK"));
        okB.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		// OK passes the docks picked in the selector to handleMDSelection, which leaves
        		// this shell open on any error so the user can pick again.
        		handleMDSelection(mdS.getSelectedMicrodocks());
            }
        });

        Button cancelB = new Button(mdSH, SWT.PUSH);
        cancelB.setText(dialogMsgResource.getMessage("Cancel"));
        cancelB.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		mdSH.dispose();
            }
        });
    }
    
    /**
     * Loading reads only the first selected dock, while saving writes every selected dock; a null
     * or empty list shows a message and leaves the dock shell open.
     */
    protected void handleMDSelection(ArrayList<MicroDock> mDocks) {
        ConfigFileManager cfm = new ConfigFileManager();

        MessageBox mb = new MessageBox(mdSH);
        if (mDocks == null || mDocks.size() == 0) {
        	mb.setMessage(dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.NoMDSelected"));
        	mb.open();
        	return;
        }

        String fileName = null;
        try {
        	if (type == LOAD) {
	            //display the values and let the user modify
	            MicroDock mDock = mDocks.get(0);
	            // The path is joined with a slash, and the file name on the dock is fixed.
	            fileName = mDock.getPath() + "/BWCONFIG.BWT";
	            log.debug("loading file:" + fileName);
				values = cfm.getValues(fileName);        	
        	} else {
        		// Each selected dock is written in turn with the same values map, prepared once. If
        		// a write fails, the docks before it have already been written.
        			Map<String, Map<String, String>> saveValues = new LinkedHashMap<String, Map<String, String>>(values);
        			Map<String, String> AQMap = values.get(Devices.getShortText(Devices.AQ));
                	if (AQMap != null) {
                		AQMap = new LinkedHashMap<String, String>(AQMap);
	            		//Invert the ATEX performance/compliance flags (the "_E" entries excluded)
	            		for (String key : AQMap.keySet()) {
	                		if (key.contains("ATEX_performance_compliance") && !key.contains("_E")) {
	                			String newValue = AQMap.get(key).equals("0") ? "1" : "0";
	                			AQMap.put(key, newValue);
	                		}
	                	}
		            	Map<String, String> AQUpdatedFieldsMap = AppUtil.extractUpdatedFields(AQMap, "_E");
		            	// Unlike the file save, the dock save also passes the extracted AQ map to
		            	// Util.adjustQuattroBaselineBlankingMax before storing it in the copy.
		            	Util.adjustQuattroBaselineBlankingMax(AQUpdatedFieldsMap);
		            	saveValues.put(Devices.getShortText(Devices.AQ), AQUpdatedFieldsMap);
		            }
		            
        		for (MicroDock mDock : mDocks) {
        			// For example, a dock whose path is "/mnt/dock" is written at
        			// "/mnt/dock/BWCONFIG.BWT".
        			fileName = mDock.getPath() + "/BWCONFIG.BWT";
        			cfm.putValues(fileName, saveValues, true);
                	
        		} //end for  
        	}
        } catch (IOException ioe) {
        	log.error(ioe);
        	// The message names the file of the dock being read or written when the IOException
        	// occurred, and the dock shell stays open.
        	mb.setMessage(text[FILE_OPEN_SAVE_ERR] + fileName);
        	mb.open();
        	return;
        }  
        // This is the same "MC" check as the file load, run only after the read succeeded.
        if (type == LOAD && !values.containsKey("MC")) {
        	mb = new MessageBox(mdSH);
        	mb.setMessage(String.format(dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.InvalidFile"), fileName));
        	mb.open();
        	return;
        }
        
    	//Need to get the parent before we dispose the shell
    	Shell parentSH = mdSH.getParent().getShell();
    	mdSH.close();
    	if (type == LOAD) {
    		// The dock's serial number stands in for the file name.
    		new DeviceConfigDialog(parentSH, SWT.APPLICATION_MODAL, mDocks.get(0).getSN(), SELECT_MD, values).open();        	
    	} else {
    		MessageBox mb2 = new MessageBox(parentSH);
    		mb2.setMessage(dialogMsgResource.getMessage("DeviceConfigFileSelectDialog.SuccessfullySavedMDConfig"));
        	mb2.open();	
    	}
    }

	@Override
	protected int getRadioSelection(Button[] radioButtons) {
		// Returns the index of the first selected radio button, which matches the SELECT constants
		// because init creates the buttons in that order; with none selected it falls back to the
		// dock option.
		for (int idx = 0; idx < radioButtons.length; idx++) {
            if (radioButtons[idx].getSelection()) {
            	return idx;
            }
        }
		return SELECT_MD; //Default
	}
}
