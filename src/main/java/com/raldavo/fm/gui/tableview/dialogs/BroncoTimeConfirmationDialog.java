/*
 * Builds a modal dialog that shows the current time in a chosen time zone and can write the
 * current UTC time and the chosen zone to a device. init() lays out the zone drop-down, a
 * read-only time field and Save/Close buttons, and sets the zone to Etc/UTC. The drop-down
 * listener keeps the timezone field and the time text in step with the selection. Save opens a
 * link through BroncoDataRetrieverImpl, sends the date and zone, closes the link, reports the
 * outcome in a message box and then closes the dialog.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.BroncoDataRetrieverImpl;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.TimeZoneSelectorWidget;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BroncoTimeConfirmationDialog  extends BaseDialog{
	
	Logger log=Logger.getLogger("BroncoTimeConfirmationDialog");
	
	public static final ResourceLocator guiMessageResource=MessageResourceFactory.getGUIMessageResource();
	
	ResourceLocator exceptionMessageResource = MessageResourceFactory.getExceptionMessageResource();
	
	/**
	 * Holds only the zone id taken from a drop-down entry, such as "Etc/UTC", and is used to
	 * render the time text.
	 */
	private String timezone;
	
	private Shell parentShell;

	public BroncoTimeConfirmationDialog(Shell parent, int style) {
		super(parent, style);
		this.parentShell = parent;
	}
	
	/**
	 * The stored zone is overwritten when init() runs, because init() assigns Etc/UTC before the
	 * field is read in this class.
	 */
	public BroncoTimeConfirmationDialog(Shell parent, int style,String timezone) {
		super(parent, style);
		this.parentShell = parent;
		this.timezone=timezone;
	}
	
	@Override
	protected void init() {
		// Application-modal, so the parent window takes no input while this shell is open.
		selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL
				| SWT.DIALOG_TRIM);
		selectSH.setLayout(new GridLayout());
		selectSH.setText("BW Ultra Time Confirmation");
	
		Composite snComposite = new Composite(selectSH, SWT.NONE);
		GridLayout snLayout = new GridLayout();
		snLayout.numColumns = 2;
		snComposite.setLayout(snLayout);
		GridData snData = new GridData();
		snData.horizontalSpan = 3;
		snComposite.setLayoutData(snData);
		// This call replaces the layout data set two lines above, so the panel fills the width and
		// spans two columns.
		snComposite.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, false, 2, 1));
		
		Label confirmStr=new Label(snComposite,SWT.NONE);
		confirmStr.setText(guiMessageResource.getMessage(
					"IntelliDoXTimeConfirmationLabel"));

		confirmStr.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, false, false, 2, 0));
		
		// Entries are expected in the form "(UTC +00:00)  Etc/UTC", with two spaces between the
		// offset label and the zone id.
		String[] values = TimeZoneSelectorWidget.getValues();
		
		final LabeledDropDownWidget timezoneWidget = new LabeledDropDownWidget("",
				snComposite, guiMsgResource.getMessage("TimeZone") + ": ",
				values, 200, true);
		
		// Splitting on two spaces gives ["(UTC +00:00)", "Etc/UTC"], and index 1 gives the id
		// "Etc/UTC".
		timezone = "(UTC +00:00)  Etc/UTC".split("  ")[1];
		timezoneWidget.getDropDown().setText("(UTC +00:00)  Etc/UTC");
		
		Label timeLabel = new Label(snComposite, SWT.NONE);
		timeLabel.setText(guiMessageResource.getMessage("Time") + ": ");
		final Text timeText = new Text(snComposite, SWT.BORDER);
		timeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		timeText.setText(Util.currentTime(timezone, "EEEE, MMMM dd, yyyy, h:mm aaaa"));
		// Disabled because the field only reflects the selected zone; it is never read back.
		timeText.setEnabled(false);
		

		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		composite.setLayout(buttonLayout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		Button saveButton = new Button(composite, SWT.NONE);
		saveButton.setText("Save to device");
		
		Button closeButton = new Button(composite, SWT.NONE);
		closeButton.setText("Close");
		closeButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event) {
				selectSH.close();
			}
		});
		
		final Label statusLabel = new Label(selectSH, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, false));
		
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// showWhile runs the work on the UI thread and returns when it finishes, so the
				// result message box appears before the dialog closes.
				BusyIndicator.showWhile(selectSH.getDisplay(), new Runnable() {							
					public void run() {
						BroncoDataRetrieverImpl retriever = null;
						try {
							retriever = new BroncoDataRetrieverImpl();
							retriever.openLink();
							TimeZone timeZone=TimeZone.getTimeZone("UTC");
							// Sends the current instant as a UTC Calendar together with the full
							// drop-down label, not the split-off id.
							retriever.setDeviceDateAndTime(Calendar.getInstance(timeZone), timezoneWidget.getSelectedText());
							MessageBox successMb = new MessageBox(getParent().getShell(), SWT.OK);
							successMb.setMessage(dialogMsgResource.getMessage("DeviceSetDateTimeSuccess"));
							successMb.open();
						} catch (Exception e) {
							log.error(e.getMessage());
							MessageBox failureMb = new MessageBox(getParent().getShell(), SWT.ICON_WARNING | SWT.OK);
							failureMb.setMessage(exceptionMessageResource.getMessage("DeviceCommunicationError", new Object[] {Devices.getText(Devices.BR)}));
							failureMb.open();
						} finally {
							// The link is closed whenever the retriever was built, even if opening
							// it failed. A failure to close is only printed.
							if(retriever != null) {
								try {
									retriever.closeLink();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
				// Runs after the busy work returns, so the dialog closes after both success and
				// failure.
				selectSH.close();
			}
		});
		
		timeText.setFocus();
		selectSH.pack();

		// The listener is added after pack(). The time is rendered once per selection and does not
		// keep ticking.
		timezoneWidget.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Combo source = (Combo) event.getSource();
				timezone = source.getText().split("  ")[1];
				timeText.setText(Util.currentTime(timezone,
						"EEEE, MMMM dd, yyyy, h:mm aaaa"));
			}
		});

		// Ignore mouse-wheel scrolling on the time zone drop-down
		timezoneWidget.getDropDown().addListener(SWT.MouseWheel,
				new Listener() {
					public void handleEvent(Event event) {
						// Setting doit to false cancels the wheel event, so scrolling cannot
						// change the zone or fire the listener above.
						event.doit = false;
					}
				});

	}
}
