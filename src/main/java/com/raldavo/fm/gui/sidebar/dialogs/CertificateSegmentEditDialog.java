/*
 * Edits one certificate segment's type and chosen values in its own shell. The constructor creates
 * the shell, and open() then calls init() to build the controls, shows the shell and pumps events
 * until it is disposed. init() turns the segment's stored value keys into a key-to-translation
 * map, using the per-type translation table in allValuesMap, and passes it to a two-list selection
 * widget. Changing the type combo refills that widget. Done writes the type and the selected keys
 * back into the segment before closing, and open() reports whether that happened.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.gui.widgets.CustomColumnSelectionWidget;
import com.raldavo.fm.io.CertificateSegmentSettings;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CertificateSegmentEditDialog extends BaseDialog {
	Logger							log						= Logger.getLogger( "CertificateSegmentEditDialog" );
	
	/** Ref to the resource msgs. */
	static ResourceLocator			dialogMsgResource		= MessageResourceFactory.getDialogMessageResource();
	
	/**
	 * Keyed by segment type code; each inner map goes from a value key to its displayed
	 * translation.
	 */
	private Map<Integer, Map<String, String>>	allValuesMap;
	/**
	 * The segment's original values with their translations, in the segment's order; reused when
	 * the user switches back to the original type.
	 */
	private Map<String, String>					currentValuesMap;
	private CertificateSegmentSettings			segment;
	
	Combo									typeCombo;
	/**
	 * Tracks the combo's selected index, which doubles as the segment type code.
	 */
	int type;
	CustomColumnSelectionWidget valueSelectionWidget;
	/**
	 * Set to true only when Done stores the edits; open() returns it, so Cancel or closing the
	 * window yields false.
	 */
	Boolean wasSaved = false;
	
	
	public CertificateSegmentEditDialog( Shell parent, int style, CertificateSegmentSettings segment, Map<Integer, Map<String, String>> valuesMap ) {
		super( parent, style );
		
		this.allValuesMap = valuesMap;
		this.segment = segment;
		
		selectSH = new Shell( getParent().getShell(), SWT.DIALOG_TRIM );
		selectSH.setLayout( new GridLayout() );
		selectSH.setText( dialogMsgResource.getMessage( "EditSegment" ) );
	}
	public Object open() {
		init();
		selectSH.open();
		selectSH.pack();
		selectSH.layout();
		
		display = getParent().getDisplay();
		// Runs its own event loop, so open() blocks until Done, Cancel or closing the window
		// disposes the shell.
		while ( !selectSH.isDisposed() ) {
			if ( !display.readAndDispatch() )
				display.sleep();
		}
		
		return wasSaved;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Protected Methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	protected void init() {
		// Translations come from the table for the segment's current type; the loop below looks up
		// each stored key there, so a key missing from that table maps to null.
		Map<String, String> nameValueMap = allValuesMap.get( segment.getType() );
		currentValuesMap = new LinkedHashMap<String, String>();
		this.type = segment.getType();
		for ( String value : segment.getValues() ) {
			currentValuesMap.put( value, nameValueMap.get( value ) );
			log.info( "value:" + value + ", translation:" + nameValueMap.get( value ) );
		}
		
		Composite topComposite = new Composite( selectSH, SWT.NONE );
		GridLayout topCompositeGL = new GridLayout();
		topCompositeGL.numColumns = 2;
		topComposite.setLayout( topCompositeGL );
		
		//////// Composite comprised of segment type controls  /////////
		Composite typeComposite = new Composite( topComposite, SWT.NONE );
		typeComposite.setLayout(new GridLayout());
		
		Label typeLabel = new Label( typeComposite, SWT.NONE );
		typeLabel.setText( dialogMsgResource.getMessage( "SegmentType" ) + ":" );
		
		// add combo box to select segment type
		typeCombo = new Combo( typeComposite, SWT.READ_ONLY );
		typeCombo.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, true, false ) );
		typeCombo.add( dialogMsgResource.getMessage( "Line" ) );
		typeCombo.add( dialogMsgResource.getMessage( "SensorTable" ) );
		typeCombo.add( dialogMsgResource.getMessage( "InletTable" ) );
		// Combo entries are added in type-code order, so the index selected here and read back
		// later is the type itself; reordering the adds would store the wrong type.
		typeCombo.select( type );
		typeCombo.addSelectionListener( new SelectionListener() {
			//////////////////////////////////////////////////////////////////
			// Event Methods
			//////////////////////////////////////////////////////////////////
			public void widgetSelected( SelectionEvent e ) {
				type = typeCombo.getSelectionIndex();
				log.info( "type changed to:" + type );
				
				Map<String, String> selectedValuesMap = new LinkedHashMap<String, String>();
				// Switching back to the segment's original type restores its original values; any
				// other type starts with an empty selection and offers values from that type's
				// table.
				if ( type == segment.getType() )
					selectedValuesMap = currentValuesMap;
				valueSelectionWidget.update( selectedValuesMap, allValuesMap.get( type ) );
			}
			
			public void widgetDefaultSelected( SelectionEvent e ) {
				log.info( "base report combo default selected index: " + typeCombo.getSelectionIndex() );
			}
		} );

		//////// List selection widget /////////
		valueSelectionWidget = new CustomColumnSelectionWidget(
				topComposite, 
				currentValuesMap, 
				nameValueMap, 
				dialogMsgResource.getMessage( "SelectedValues" ), 
				dialogMsgResource.getMessage( "AvailableValues" ) );
		// Loads the starting selection and the available values for the segment's current type,
		// which is what the combo shows at this point.
		valueSelectionWidget.update( currentValuesMap, allValuesMap.get( type ) );
		
		// Composite comprised of the buttons, so comp will hold a GridLayout.
		Composite bottomButtonComposite = new Composite( selectSH, SWT.NONE );
		bottomButtonComposite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		GridLayout bottomButtonCompLayout = new GridLayout();
		bottomButtonCompLayout.numColumns = 2;
		bottomButtonComposite.setLayout( bottomButtonCompLayout );
		
		// Done button
		Button doneButton = new Button( bottomButtonComposite, SWT.NONE );
		doneButton.setText( dialogMsgResource.getMessage( "Done" ) );
		doneButton.setLayoutData( new GridData( GridData.END, GridData.CENTER, true, true ) );
		doneButton.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent e ) {
				Map<String, String> selected = valueSelectionWidget.getSelectedItems();
				// LINE allows at most 3 values. For example, 4 selected values show an error and
				// leave the dialog open with nothing saved.
				if ( typeCombo.getSelectionIndex() == CertificateSegmentSettings.LINE && selected.keySet().size() > 3 ) {
					MessageBox mb = new MessageBox( selectSH, SWT.ICON_ERROR | SWT.OK );
					mb.setMessage( dialogMsgResource.getMessage( "ValueLimitMessage", new String[] { dialogMsgResource.getMessage( "ValuesLine" ) } ) );
					mb.open();
					return;
				} else {
					// The chosen type is stored with the value keys, not their translations.
					segment.setType( typeCombo.getSelectionIndex() );
					segment.putValues( selected.keySet().toArray( new String[]{} ) );
					wasSaved = true;
					// Disposing the shell ends the loop in open(), which then returns true.
					selectSH.dispose();
				}
			}
		} );
		
		// Cancel button
		Button cancelButton = new Button( bottomButtonComposite, SWT.NONE );
		cancelButton.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent e ) {
				// Closes without changing the segment, leaving wasSaved false.
				selectSH.dispose();
			}
		} );
		cancelButton.setText( dialogMsgResource.getMessage( "Cancel" ) );
		cancelButton.setLayoutData( new GridData( GridData.BEGINNING, GridData.CENTER, true, true ) );
		
	}
	
	
}
