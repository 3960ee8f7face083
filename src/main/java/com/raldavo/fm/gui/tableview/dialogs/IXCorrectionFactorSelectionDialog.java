/*
 * Presents correction-factor rows and a name-to-value library in a KTable through
 * CorrectionFactorSelectorTableModel, and returns the user's selection. A cell-selection listener
 * opens the model's text editor when a first-column cell is clicked and applies the caller's
 * character limit to it. open() builds the widgets, centres the shell on its parent and runs a
 * local event loop until the shell is disposed. Save stores model.getSelectedCorrectionFactors()
 * and closes, while Cancel only closes, so the result stays null on a first open that ends without
 * Save.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.gui.widgets.CorrectionFactorSelectorTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellSelectionListener;
import de.kupzog.ktable.editors.KTableCellEditorText2;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IXCorrectionFactorSelectionDialog extends BaseDialog {
	
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	private List<String[]> oldValues;
	/**
	 * Declared as Object because it holds whatever getSelectedCorrectionFactors() returns; it
	 * stays null until Save.
	 */
	private Object newValues;
	private KTable table;
	private CorrectionFactorSelectorTableModel model;
	private Map<String, String> library;
	/**
	 * Not passed to the model; it is applied to the editor control whenever a first-column cell is
	 * clicked.
	 */
	private int charLimit;	
	
	public IXCorrectionFactorSelectionDialog(Shell parent, int style, List<String[]> oldValues, Map<String, String> library, int charLimit) {
		super(parent, style);
		
		this.oldValues = oldValues;
		this.library = library;
		this.charLimit = charLimit;
	}

	@Override
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("TargetGasSelection"));
		
		// The grab flags let the table area take any extra space if the shell is resized; 340x250
		// is only its preferred size.
		GridData data = new GridData();
		data.heightHint = 250;
		data.widthHint = 340;		
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.horizontalIndent = 10;
		data.verticalIndent = 10;
		
		Composite topComposite = new Composite(selectSH, SWT.NONE);
		topComposite.setLayout(new FillLayout());
		topComposite.setLayoutData(data);
		
		table = new KTable(topComposite, SWT.V_SCROLL | SWT.FULL_SELECTION | 0x80000000);
		
		// The model also gets the shell, presumably so its editors can work against this window.
		model = new CorrectionFactorSelectorTableModel(oldValues, library, selectSH);
		table.setRedraw(true);
		table.setModel(model);
		table.addCellSelectionListener(new KTableCellSelectionListener(){

			// opens the text editor of the first column with the configured character limit
			@Override
			public void cellSelected(int col, int row, int statemask) {
				// Only first-column clicks act here; clicks in any other column are ignored by
				// this listener.
				if(col == 0){
					KTableCellEditor cellEditor = model.getCellEditor(col, row);
					// Only KTableCellEditorText2 editors are opened here, because the cast to Text
					// below depends on that editor type.
					if(cellEditor != null && cellEditor instanceof KTableCellEditorText2){
						Rectangle cellRect = table.getCellRect(col, row);
						// The limit is set after open(), on the control the editor returns at that
						// point; a null control is skipped.
						cellEditor.open(table, col, row, cellRect);
						Text control = (Text)cellEditor.getControl();
						if(control != null){
							// For example, with charLimit 8, typing stops after 8 characters in
							// that cell.
							control.setTextLimit(charLimit);
						}
					}
				}
			}

			@Override
			public void fixedCellSelected(int col, int row, int statemask) {
			}			
		});

		// The button container
		Composite buttonComposite = new Composite(selectSH, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		buttonComposite.setLayout(buttonLayout);
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		// Save button
		Button saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));					
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				IXCorrectionFactorSelectionDialog.this.newValues = IXCorrectionFactorSelectionDialog.this.model.getSelectedCorrectionFactors();
				IXCorrectionFactorSelectionDialog.this.selectSH.close();
			}
		});
		
		// Cancel button
		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {				
				IXCorrectionFactorSelectionDialog.this.selectSH.close();
			}
		});		
	
		table.layout();
		table.redraw();
		// pack() settles the shell's final size, which open() reads for centring.
		selectSH.pack();
		selectSH.layout();
	}

	@Override
	public Object open() {
		init();
		selectSH.layout();
		
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();
		// The result can go negative when the dialog is larger than its parent. For example, a
		// parent at x=0 with width 300 and a dialog 360 wide gives (300-360)/2+0 = -30.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		
		selectSH.setLocation(new Point(locationX, locationY));		
		selectSH.open();
		// The display is taken from the shell after opening, rather than from the parent before
		// init() as in the other dialogs.
		display = selectSH.getDisplay();
		
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// Null on a first open that ends by Cancel or by closing the window.
		return newValues;
	}
}
