/*
 * Shows separate date and time pickers and, on Save, merges them into one Date. The year, month
 * and day come from the date picker and the hour, minute and second come from the time picker. For
 * example, a picked day combined with a time of 14:05:30 yields that day at 14:05:30. open()
 * blocks until the shell is gone and returns the merged value, or null if Cancel or the close box
 * was used.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class IXSetDateTimeDialog extends BaseDialog {
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	/**
	 * Set only by a complete Save; null otherwise.
	 */
	private Date value;

	public IXSetDateTimeDialog(Shell parent, int style) {
		super(parent, style);
	}

	protected void init() {		
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText("Set DateTime");
		
		Composite topComposite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		topComposite.setLayout(gridLayout);

		Label fromLabel = new Label(topComposite, SWT.NONE);
		fromLabel.setText("Date:");
		final CDateTime date = new CDateTime(topComposite, 4194306);
		// The date picker shows year, month and day only, and the time picker below shows hours,
		// minutes and seconds.
		date.setPattern("yyyy-MM-dd");
		date.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label toLabel = new Label(topComposite, SWT.NONE);
		toLabel.setText("Time:");
		final CDateTime time = new CDateTime(topComposite, 16777216);
		time.setPattern("HH:mm:ss");
		time.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		Composite buttonComposite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		buttonComposite.setLayout(gridLayout2);
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		Button saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// If either picker has no selection, Save does nothing and the dialog stays open.
				if (date.getSelection() == null || time.getSelection() == null) {
					return;
				}
				// Both calendars use the default time zone, so field copying stays consistent with
				// how the pickers' Dates are read.
				Calendar dateCalendar = Calendar.getInstance();
				Calendar timeCalendar = Calendar.getInstance();
				dateCalendar.setTime(date.getSelection());
				timeCalendar.setTime(time.getSelection());
				// Only hour, minute and second are copied; the millisecond field stays whatever
				// the date picker's Date carried.
				dateCalendar.set(Calendar.HOUR_OF_DAY,timeCalendar.get(Calendar.HOUR_OF_DAY));
				dateCalendar.set(Calendar.MINUTE,timeCalendar.get(Calendar.MINUTE));
				dateCalendar.set(Calendar.SECOND,timeCalendar.get(Calendar.SECOND));
				value = dateCalendar.getTime();
				selectSH.close();
			}
		});

		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.close();
			}
		});

        selectSH.layout();
        selectSH.pack();
	}
	
	/**
	 * Returns null unless Save completed with both pickers filled.
	 */
	public Date open() {
		display = getParent().getDisplay();
		
		init();
		selectSH.open();
		selectSH.layout();

		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		return value;
	}
}
