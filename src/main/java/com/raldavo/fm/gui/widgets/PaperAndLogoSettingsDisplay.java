/*
 * Builds a five-column grid form for editing paper orientation, logo file, paper type and logo
 * size, filled from the PaperAndLogoSettings object passed to the constructor. The logo file field
 * is read-only and changes only through a file dialog, which saves the last chosen directory in a
 * memory property. setSettings copies a given object's values into the controls. getSettings
 * writes the controls back into the object held since construction and returns that same instance,
 * not the one passed to setSettings.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.io.PaperAndLogoSettings;
import com.raldavo.fm.io.Report;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class PaperAndLogoSettingsDisplay extends Composite 
{
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Key under which Util saves and reads the directory of the last logo file chosen.
	 */
	private static final String logoFileDirProperty = "PaperAndLogoSettingsDisplay.logoFileDirectory";
	
	Combo orientationCombo;
	Text logoFileText;
	Combo paperTypeCombo;
	Spinner logoSizeSpinner;
	PaperAndLogoSettings settings;
	Logger log;
	
	
	/**
	 * The settings instance is kept and later changed in place by getSettings, so the caller's
	 * object receives every edit.
	 */
	public PaperAndLogoSettingsDisplay(Composite parent, int style, Logger log, PaperAndLogoSettings settings) 
	{
		super(parent, style);
		this.log = log;
		this.settings = settings;
	    createContent();
	}

	private void createContent() 
	{
		// This sets layout data on the composite itself, which takes effect only if the parent
		// uses a GridLayout.
		setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
	    final GridLayout gridLayout = new GridLayout();
	    // Each row holds exactly five cells: orientation label, combo, logo label, text and
	    // button, then paper type label, combo, size label, spinner and a filler.
	    gridLayout.numColumns = 5;
	    setLayout(gridLayout);

	    // paper orientation
	    Label paperOrientationLabel = new Label(this, SWT.NONE);
	    paperOrientationLabel.setText(dialogMsgResource.getMessage("paperOrientation") + ":");
	    orientationCombo = new Combo(this, SWT.NONE);
	    orientationCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
	    orientationCombo.add(dialogMsgResource.getMessage("portrait"));
	    orientationCombo.add(dialogMsgResource.getMessage("landscape"));
	    // The orientation value is used as an item index, so 0 selects portrait and 1 landscape.
	    orientationCombo.select(settings.getOrientation());
	    
	    // choose logo file
	    Label logoFileLabel = new Label(this, SWT.NONE);
	    logoFileLabel.setText(dialogMsgResource.getMessage("logoFile") + ":");
	    logoFileLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	    logoFileText = new Text(this, SWT.BORDER);
	    logoFileText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
	    logoFileText.setText(settings.getLogoFile());
	    logoFileText.setEditable(false);
	    // This GridData replaces the one set above, so the field keeps a 275 pixel width hint
	    // instead of filling the cell.
	    GridData logoFileGD = new GridData();
	    logoFileGD.widthHint = 275;
	    logoFileText.setLayoutData(logoFileGD);
	    // The caret is placed after the last character of the path.
	    logoFileText.setSelection(settings.getLogoFile().length());
	    
	    Button chooseFileButton = new Button(this, SWT.NONE);
	    chooseFileButton.addSelectionListener(new SelectionAdapter() 
	    {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				final Shell shell = chooseFileButton.getShell();
				FileDialog fd = new FileDialog(shell);
				fd.setText(dialogMsgResource.getMessage("SelectLogoFile"));
				fd.setFileName(logoFileText.getText());
				
				// The saved directory is used only when the field is empty; otherwise the dialog
				// starts from the current file name.
				if (logoFileText.getText().length() == 0)
				{
					String logoFileDir = Util.getMemoryProperty(logoFileDirProperty);
					
					if (logoFileDir != null)
						fd.setFilterPath(logoFileDir);
				}
				
				// open returns null on cancel, which leaves both the field and the saved directory
				// unchanged.
				String filename = fd.open();
				
				if (filename != null)
				{
					logoFileText.setText(filename);
					// After open, getFilterPath holds the directory the file was picked from, so
					// the next empty-field dialog starts there.
					Util.saveMemoryProperty(logoFileDirProperty, fd.getFilterPath());
					logoFileText.setSelection(filename.length());
				}

			} 					
		} );
	    chooseFileButton.setText(dialogMsgResource.getMessage("change"));

	    // paper type
	    Label paperTypeLabel = new Label(this, SWT.NONE);
	    paperTypeLabel.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, false, false));
	    paperTypeLabel.setText(dialogMsgResource.getMessage("paperType") + ":");
	    paperTypeCombo = new Combo(this, SWT.NONE);
	    paperTypeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
	    // The combo is not read-only, so getSettings stores whatever text is typed, even text that
	    // is not in the list.
	    paperTypeCombo.setItems(Report.getPageTypes()); // list of strings
	    paperTypeCombo.setText(settings.getPaperType());
	    
	    // logo sizing
	    Label logoSizingLabel = new Label(this, SWT.NONE);
	    logoSizingLabel.setText(dialogMsgResource.getMessage("logoSize(%)") + ":");
	    logoSizeSpinner = new Spinner(this, SWT.BORDER);
	    // This limits the logo size to between 1 and 400 percent.
	    logoSizeSpinner.setMaximum(400);
	    logoSizeSpinner.setMinimum(1);
	    logoSizeSpinner.setSelection(settings.getLogoSizing());
	    // filler cell
	    new Label(this, SWT.NONE);
	    pack();
	}

	@Override
	public void dispose()
	{
		super.dispose();
	}
	
	protected void checkSubclass()
	{
	}

	/**
	 * refresh does nothing; the controls change only through setSettings, the dialog or the user.
	 */
	public void refresh()
	{
	}
	
	/**
	 * This updates only the controls and keeps the stored settings object, so getSettings still
	 * writes into the constructor's instance.
	 */
	public void setSettings(PaperAndLogoSettings settings)
	{
		orientationCombo.select(settings.getOrientation());
		logoFileText.setText(settings.getLogoFile());
		paperTypeCombo.setText(settings.getPaperType());
		logoSizeSpinner.setSelection(settings.getLogoSizing());
	}
	
	public PaperAndLogoSettings getSettings()
	{
		settings.setLogoFile(logoFileText.getText());
		// getSelectionIndex returns -1 when the combo's text matches no item, and that value is
		// stored as it is.
		settings.setOrientation(orientationCombo.getSelectionIndex());
		settings.setLogoSizing(logoSizeSpinner.getSelection());
		settings.setPaperType(paperTypeCombo.getText());
		
		return settings;
	}
}
