/*
 * A modal SWT dialog for editing one CertificateSettings object. It covers the certificate title,
 * the paper and logo settings, an ordered list of sections (each holding an ordered list of
 * segments) and the automatic-generation status. open() fills the value maps, builds the widgets,
 * centres the shell over its parent and runs the event loop until Save or Cancel disposes the
 * shell. The section and segment handlers edit the settings' lists and then call changeSection or
 * updateSegments, which rebuild both tables from settings, selectedSection and
 * selectedSectionIndex. Save and Test both use getSettings(), which combines the current title
 * text and paper widget values with the edited sections. Test builds a PDF from either a model row
 * or a stored test result.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.dao.SystemDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.gui.widgets.PaperAndLogoSettingsDisplay;
import com.raldavo.fm.gui.widgets.ReportSettingsSelector;
import com.raldavo.fm.io.Certificate;
import com.raldavo.fm.io.CertificateSectionSettings;
import com.raldavo.fm.io.CertificateSegmentSettings;
import com.raldavo.fm.io.CertificateSettings;
import com.raldavo.fm.io.IntellidoXCertificate;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Each table row carries its settings object as row data, so the selection helpers can return the
 * object itself. Table indexes match list indexes because rows are always rebuilt in list order.
 */
public class CertificateEditDialog extends Dialog {
	/**
	 * The device's display text, set in createContents. It is used in the window title and log
	 * lines, compared against Devices.getText values to pick the certificate kind, and passed to
	 * the test-result lookup.
	 */
	String deviceName;
	/**
	 * Holds the localized "BumpTest" message when the test type is "B", and the localized
	 * "Calibration" message otherwise.
	 */
	String testName;
	ReportSettingsSelector settingsSelector;

	private Composite baseComp;
	private Composite stringsComp;
	PaperAndLogoSettingsDisplay paperSettingsWidget;
	private Group segmentsGroup;
	private Table sectionsTable;
	private Table segmentTable;
	/**
	 * Shared by changeSection and updateSegments, so it holds whichever table was rebuilt last.
	 */
	private TableItem[] tableItems;
	private Text sectionNameText;
	private Text headerText;
	private Label autoGenerateLabel;
	protected Shell shell;
	protected Display display;

	/**
	 * The object being edited. The section and segment buttons change its section list in place,
	 * and Load Defaults replaces it with a freshly read instance.
	 */
	private CertificateSettings settings;
	private CertificateSectionSettings selectedSection;
	/**
	 * Index of the row to select after the sections table is rebuilt. Each handler sets it
	 * together with selectedSection so that the two match.
	 */
	private int selectedSectionIndex;

	Logger log = Logger.getLogger("CertificateEditDialog");
	static ResourceLocator dialogMsgResource = MessageResourceFactory
			.getDialogMessageResource();
	static ResourceLocator dbMsgResource = MessageResourceFactory
			.getDatabaseMessageResource();
	Map<Integer, String> valueTypes;


	/**
	 * Create the dialog
	 */
	public CertificateEditDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog
	 * 
	 * @return the result
	 */
	public int open(CertificateSettings settings) {
		this.settings = settings;
		log.info("edit custom certificate:" + settings.getDevice() + " "
				+ settings.getTestType());

		// The value maps are filled before any widget exists, so every segment edit dialog opened
		// later receives complete choice lists.
		display = getParent().getDisplay();
		initializeValueMaps();
		createContents();
		shell.layout();

		// Packing first gives the shell its final size, which the centring needs. For example, a
		// parent at x=100 with width 1000 and a dialog 880 wide gives 100 + (1000-880)/2 = 160.
		shell.pack();
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));
		shell.open();
		// Blocks the caller until the shell is disposed by Save, Cancel or closing the window. The
		// return value is 1 on every path.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return 1;
	}
	DatabaseTableModel model;
	int row;

	/**
	 * When a model is set, Test builds its certificate from this table row instead of the database
	 * lookup. The row is read as one-based, so row 1 reads content index 0.
	 */
	public void setModelRow(DatabaseTableModel model, int row){
		this.model = model;
		this.row = row;

	}
	/**
	 * Create contents of the dialog
	 */
	protected void createContents() {
		// APPLICATION_MODAL blocks input to other windows of the application while the editor is
		// open.
		shell = new Shell(getParent().getShell(),
				SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

		deviceName = Devices.getText(settings.getDevice());

		// Only the exact string "B" selects the bump-test name. Any other value, including null,
		// falls through to calibration.
		if ("B".equals(settings.getTestType())) {
			testName = dbMsgResource
					.getMessage("BumpTest");
		} else {
			testName = dbMsgResource.getMessage("Calibration");
		}
		shell.setText(dialogMsgResource.getMessage(
				"CertificateEditorTitle",
				new String[] { deviceName,
						testName }));
		
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);

		// The scroll area has a fixed 850x400 size hint. Its content size comes from baseComp,
		// which is packed at the end of this method so the scroll bars know the full extent.
		ScrolledComposite scrollComp = new ScrolledComposite(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		ScrollBar vBar = scrollComp.getVerticalBar();
		vBar.setIncrement(10);
		scrollComp.setLayout(new FillLayout());
		scrollComp
		.setLayoutData(new GridData(850,400));
		
		baseComp = new Composite(scrollComp, SWT.NONE);
		GridLayout bcGl = new GridLayout();
		baseComp.setLayout(bcGl);
		scrollComp.setContent(baseComp);
		
		createDisplaySettingGroup(baseComp);

		Composite sectionsAndSegmentsComp = new Composite(baseComp, SWT.NONE);
		GridLayout sacGl = new GridLayout();
		sacGl.numColumns = 2;
		sectionsAndSegmentsComp.setLayout(sacGl);
		sectionsAndSegmentsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		
		// The section group must come first. It creates sectionsTable and picks the initial
		// selectedSection, and the segment group then calls changeSection, which needs both.
		createSectionGroup(sectionsAndSegmentsComp);
		createSegmentGroup(sectionsAndSegmentsComp);
		
		baseComp.layout();
		baseComp.pack();
		// The button row sits on the shell below the scroll area, so it stays visible while the
		// content scrolls.
		createButtons(shell);
	}

	private void createSegmentGroup(Composite parent) {
		segmentsGroup = new Group(parent, SWT.NONE);
		GridLayout segmentsGL = new GridLayout();
		segmentsGL.numColumns = 2;
		segmentsGroup.setLayout(segmentsGL);
		segmentsGroup.setText(dialogMsgResource.getMessage("SectionSettings"));

		Composite sectionNameComp = new Composite(segmentsGroup, SWT.NULL);
		GridLayout sectionNameGL = new GridLayout();
		sectionNameGL.numColumns = 3;
		sectionNameComp.setLayout(sectionNameGL);

		Label sectionName = new Label(sectionNameComp, SWT.NONE);
		sectionName.setText(dialogMsgResource.getMessage("SectionName")
				+ ":");
		sectionNameText = new Text(sectionNameComp, SWT.NONE);
		// This listener also fires on programmatic setText calls. The editable guard keeps the
		// read-only TestResult section from receiving its translated label as a name. The equality
		// check ignores text that already matches. changeSection(true) relabels the section list
		// without resetting this text box.
		sectionNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if(!sectionNameText.getEditable()) {
					return;
				}
				String updatedName = sectionNameText.getText();
				if (selectedSection != null && !updatedName.equals(selectedSection.getName())) {
					
					selectedSection.setName(updatedName);

					log.debug("updating through section name modify listener");
					changeSection(true);

				}
			}
		});
		GridData sectionNameGD = new GridData();
		sectionNameGD.widthHint = 150;
		sectionNameText.setLayoutData(sectionNameGD);

	// An empty filler that takes the second cell of the two-column grid, so the segment table and
	// its buttons start on the next row side by side.
	new Label(segmentsGroup, SWT.NULL);
		

		Composite segmentsComposite = new Composite(segmentsGroup, SWT.NULL);
		segmentsComposite.setLayout(new GridLayout());
		Label segementsHeader = new Label(segmentsComposite, SWT.NONE);
		segementsHeader.setText(dialogMsgResource
				.getMessage("SegmentsInThisSection"));
		segementsHeader.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END));

		segmentTable = new Table(segmentsComposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData segmentTableGD = new GridData();
		segmentTableGD.widthHint = 360;
		segmentTableGD.heightHint = 75;
		segmentTable.setLayoutData(segmentTableGD);

		// Fills both tables for the first time, now that segmentTable exists.
		changeSection();

		segmentTable.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				// A double-click edits the selected segment in place and then refreshes its row
				// text.
				CertificateSegmentSettings segment = getSelectedSegment();
				if (segment != null) {
					editSegmentAction(segment);
					updateSegments();
				}
			}

		});

		Composite SegmentButtons = new Composite(segmentsGroup,
				SWT.NONE);

		SegmentButtons.setLayout(new GridLayout());

		Button addSegmentButton = new Button(SegmentButtons, SWT.NONE);
		addSegmentButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, true));
		addSegmentButton.setText(dialogMsgResource
				.getMessage("Add"));
		addSegmentButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The new segment starts as a LINE with no values and is inserted only if the edit
				// dialog returns true. It goes after the selected row, or at the end when nothing
				// is selected. With three segments and row 0 selected, it lands at index 1 and row
				// 1 is selected.
				CertificateSegmentSettings newSegment = new CertificateSegmentSettings(
						CertificateSegmentSettings.LINE, new String[] {});
				boolean wasAdded = editSegmentAction(newSegment);
				if (!wasAdded)
					return;
				int selectionIndex = segmentTable.getSelectionIndex();
				log.debug("add segment at:" + selectionIndex);

				if (selectionIndex == -1
						|| selectionIndex == selectedSection.getSegments()
								.size() - 1) {
					selectedSection.getSegments().add(newSegment);
				} else {
					selectedSection.getSegments().add(selectionIndex + 1,
							newSegment);
				}
				updateSegments();
				// Rebuilding the table clears the selection, so the new row is selected again
				// here. With no earlier selection, that is the last index.
				segmentTable.select(selectionIndex == -1 ? selectedSection
						.getSegments().size() - 1 : selectionIndex + 1);

			}
		});

		Button editSegmentButton = new Button(SegmentButtons, SWT.NONE);
		editSegmentButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, true));
		editSegmentButton.setText(dialogMsgResource
				.getMessage("Edit"));
		editSegmentButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CertificateSegmentSettings segment = getSelectedSegment();
				if (segment != null) {
					editSegmentAction(segment);
					updateSegments();

				} else {
					log.info("No segment selected for editing");
					MessageBox mb = new MessageBox(shell,
							SWT.ICON_INFORMATION | SWT.OK);
					 mb.setMessage(dialogMsgResource.getMessage(dialogMsgResource.getMessage("Select_a_segment")));
					 mb.open();
 
				}
			}
		});

		Button removeSegmentButton = new Button(SegmentButtons, SWT.NONE);

		removeSegmentButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, true));
		removeSegmentButton.setText(dialogMsgResource
				.getMessage("Remove"));
		removeSegmentButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selectionIndex = segmentTable.getSelectionIndex();
				log.info("selected segment:" + selectionIndex);
				if (selectionIndex == -1) {
					log.info("No segment selected for removal");
					MessageBox mb = new MessageBox(shell,
							SWT.ICON_INFORMATION | SWT.OK);
					 mb.setMessage(dialogMsgResource.getMessage(dialogMsgResource.getMessage("Select_a_segment")));
					 mb.open();
				} else {
					log.info("remove segment:" + selectionIndex);
					// The table index can be used directly as the list index because
					// updateSegments adds rows in list order.
					selectedSection.getSegments().remove(selectionIndex);
					updateSegments();
				}
			}
		});

		Button segmentUpButton = new Button(SegmentButtons, SWT.NONE);

		segmentUpButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				true));
		segmentUpButton.setText(dialogMsgResource
				.getMessage("MoveUp"));
		segmentUpButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selectionIndex = segmentTable.getSelectionIndex();
				log.info("selected segment:" + selectionIndex);
				if (selectionIndex == -1) {
					log.info("No segment selected for moving up");
					MessageBox mb = new MessageBox(shell,
							SWT.ICON_INFORMATION | SWT.OK);
					 mb.setMessage(dialogMsgResource.getMessage(dialogMsgResource.getMessage("Select_a_segment")));
					 mb.open();
				} else if (selectionIndex == 0) {

				} else {
					log.info("move segment up:" + selectionIndex);
					CertificateSegmentSettings segment = selectedSection
							.getSegments().get(selectionIndex);
					// Removes the segment, then reinserts it one slot earlier. For [a,b,c] with
					// row 2 selected, the list becomes [a,c,b] and row 1 is selected. Row 0 is
					// left unchanged.
					selectedSection.getSegments().remove(selectionIndex);
					selectedSection.getSegments().add(selectionIndex - 1,
							segment);
					updateSegments();
					segmentTable.select(selectionIndex - 1);
				}
			}
		});

		Button segmentDownButton = new Button(SegmentButtons, SWT.NONE);

		segmentDownButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, true));
		segmentDownButton.setText(dialogMsgResource
				.getMessage("MoveDown"));
		segmentDownButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selectionIndex = segmentTable.getSelectionIndex();
				log.info("selected segment:" + selectionIndex);
				if (selectionIndex == -1) {
					log.info("No segment selected for moving down");
					MessageBox mb = new MessageBox(shell,
							SWT.ICON_INFORMATION | SWT.OK);
					 mb.setMessage(dialogMsgResource.getMessage(dialogMsgResource.getMessage("Select_a_segment")));
					 mb.open();
				} else if (selectionIndex == selectedSection.getSegments()
						.size() - 1) {

				} else {
					log.info("move segment down:" + selectionIndex);
					CertificateSegmentSettings segment = selectedSection
							.getSegments().get(selectionIndex);
					// The mirror of move up. For [a,b,c] with row 0 selected, the list becomes
					// [b,a,c] and row 1 is selected. The last row is left unchanged.
					selectedSection.getSegments().remove(selectionIndex);
					selectedSection.getSegments().add(selectionIndex + 1,
							segment);
					updateSegments();
					segmentTable.select(selectionIndex + 1);
				}
			}
		});

	}

	private void createButtons(Shell shell) {

		Composite buttonsComp = new Composite(shell, SWT.NONE);

		GridData buttonsCompGD = new GridData(GridData.END, SWT.FILL, false,
				false);
		buttonsCompGD.heightHint = 55;
		buttonsComp.setLayoutData(buttonsCompGD);

		GridLayout buttonsCompGL = new GridLayout();
		// Five columns hold, in order, the auto-generation control, Load Defaults, Test, Save and
		// Cancel.
		buttonsCompGL.numColumns = 5;
		buttonsComp.setLayout(buttonsCompGL);

		Composite autoComp = new Composite(buttonsComp, SWT.NONE);
		GridLayout autoCompGL = new GridLayout();
		autoComp.setLayout(autoCompGL);

		Button autoGenerateButton = new Button(autoComp, SWT.NONE);
		autoGenerateButton.setText(dialogMsgResource.getMessage("AutomaticGeneration"));
		autoGenerateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The auto-generation dialog receives the live settings, so its status is read
				// back into the label once it closes.
				new CertificateAutoGenerateDialog(shell, SWT.APPLICATION_MODAL)
				.open(settings);
				updateAutoGenerateLabel();
			}
		});

		autoGenerateLabel = new Label(autoComp, SWT.NONE);
		autoGenerateLabel.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER,
				true, false));
		updateAutoGenerateLabel();

		Button defaultsButton = new Button(buttonsComp, SWT.NONE);

		GridData defaultsButtonGD = new GridData();
		defaultsButtonGD.horizontalIndent = 100;
		defaultsButton.setLayoutData(defaultsButtonGD);
		defaultsButton.setText(dialogMsgResource.getMessage("LoadDefaults"));
		defaultsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Replaces the edited object with a fresh one loaded with read(true), discarding
				// edits made in this dialog. The title, paper widget and first section are then
				// shown again from that object.
				settings = new CertificateSettings(settings.getDevice(),
						settings.getTestType());
				settings.read(true);
				headerText.setText(dialogMsgResource.getMessage(settings.getTitle()));
				headerText.pack();
				stringsComp.pack();

				paperSettingsWidget.setSettings(settings
						.getPaperAndLogoSettings());

				selectedSectionIndex = 0;
				selectedSection = settings.getSections().get(
						selectedSectionIndex);
				changeSection();
				updateAutoGenerateLabel();
			}
		});

		Button testButton = new Button(buttonsComp, SWT.NONE);

		GridData testButtonGD = new GridData();
		testButtonGD.horizontalIndent = 100;
		testButton.setLayoutData(testButtonGD);
		testButton.setText(dialogMsgResource.getMessage("Test"));
		testButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// Any FMApplicationException, such as no stored result, is reported by the
					// handler and the dialog stays open.
					generateAction(0);
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}

			}
		});

		Button saveButton = new Button(buttonsComp, SWT.NONE);

		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				saveAction();
			}

		});

		Button cancelButton = new Button(buttonsComp, SWT.NONE);
		cancelButton.setLayoutData(new GridData());
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Closes the dialog without writing the settings.
				shell.dispose();
			}
		});

	}

	private void createSectionGroup(Composite parent) {
		Group sectionsGroup = new Group(parent, SWT.NONE);
		
		GridLayout sectionsGroupGL = new GridLayout();
		sectionsGroupGL.numColumns = 3;
		sectionsGroup.setLayout(sectionsGroupGL);
		sectionsGroup.setText(dialogMsgResource.getMessage("CertificateSections"));
		
		Composite sectionButtonsComp = new Composite(sectionsGroup, SWT.NULL);
		sectionButtonsComp.setLayout(new GridLayout());

		Button addSectionButton = new Button(sectionButtonsComp, SWT.NONE);
		addSectionButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				true));
		addSectionButton.setText(dialogMsgResource
				.getMessage("Add"));
		addSectionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The new section gets the localized "New" name and an empty segment list. It is
				// inserted after the selected section, or appended when nothing is selected. With
				// four sections and row 1 selected, it becomes index 2 and is selected.
				CertificateSectionSettings newSection = new CertificateSectionSettings(
						dialogMsgResource.getMessage("New"),
						new ArrayList<CertificateSegmentSettings>());

				int origSectionIndex = sectionsTable.getSelectionIndex();
				log.debug("add segment at:" + origSectionIndex);
				int origNumberOfSections = settings.getSections().size();
				if (origSectionIndex == -1
						|| origSectionIndex == origNumberOfSections - 1) {
					settings.getSections().add(newSection);
					selectedSectionIndex = origNumberOfSections;
				} else {
					settings.getSections().add(origSectionIndex + 1,
							newSection);
					selectedSectionIndex = origSectionIndex + 1;
				}

				selectedSection = newSection;
				changeSection();

			}
		});

		Button removeSectionButton = new Button(sectionButtonsComp, SWT.NONE);

		removeSectionButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, true));
		removeSectionButton.setText(dialogMsgResource
				.getMessage("Remove"));
		removeSectionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Confirmation is asked before the selection is checked. With no selected row,
				// confirming removes nothing.
				MessageBox mbox = new MessageBox(shell, SWT.OK
						| SWT.CANCEL);
				mbox.setText(dialogMsgResource
						.getMessage("RemoveSectionConfirmation"));
				 mbox.setMessage(dialogMsgResource.getMessage("Do_you_really_want_to_remove_this_section"));   
				if (mbox.open() == SWT.CANCEL)
					return;

				int sectionIndex = sectionsTable.getSelectionIndex();
				log.info("remove section:" + sectionIndex);

				if (sectionIndex >= 0) {
					settings.getSections().remove(sectionIndex);
					// Clearing the selection makes changeSection fall back to the first remaining
					// section.
					selectedSection = null;
					changeSection();
				}

			}
		});

		Button sectionUpButton = new Button(sectionButtonsComp, SWT.NONE);

		sectionUpButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				true));
		sectionUpButton.setText(dialogMsgResource
				.getMessage("MoveUp"));
		sectionUpButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selectionIndex = sectionsTable.getSelectionIndex();
				log.debug("selected section:" + selectionIndex);
				// Row 0 and no selection are both ignored. Otherwise the section swaps with the
				// one above it and stays selected.
				if (selectionIndex > 0) {
					log.debug("move section up:" + selectionIndex);
					CertificateSectionSettings section = settings.getSections()
							.get(selectionIndex);
					settings.getSections().remove(selectionIndex);
					settings.getSections().add(selectionIndex - 1, section);
					selectedSectionIndex = selectionIndex - 1;
					selectedSection = section;
					changeSection();
				}
			}
		});

		Button sectionDownButton = new Button(sectionButtonsComp, SWT.NONE);

		sectionDownButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, true));
		sectionDownButton.setText(dialogMsgResource
				.getMessage("MoveDown"));
		sectionDownButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selectionIndex = sectionsTable.getSelectionIndex();
				log.debug("selected section:" + selectionIndex);
				if (selectionIndex == -1
						|| selectionIndex == settings.getSections().size() - 1) {

				} else {
					// Moves the section one slot later and keeps it selected. The last row and no
					// selection are ignored.
					log.debug("move section down:" + selectionIndex);
					CertificateSectionSettings section = settings.getSections()
							.get(selectionIndex);
					settings.getSections().remove(selectionIndex);
					settings.getSections().add(selectionIndex + 1, section);
					selectedSectionIndex = selectionIndex + 1;
					selectedSection = section;
					changeSection();
				}
			}
		});

		sectionsTable = new Table(sectionsGroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData sectionsTableGD = new GridData();
		sectionsTableGD.widthHint = 110;
		sectionsTableGD.heightHint = 100;
		sectionsTable.setLayoutData(sectionsTableGD);
		sectionsTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The section comes from the row's data, and the index comes from the table, so
				// the two stay in step.
				selectedSection = getSelectedSection();
				selectedSectionIndex = sectionsTable.getSelectionIndex();
				log.debug("selected section: " + selectedSection);
				changeSection();
			}

		});

		// Starts on the first section, or on none when the list is empty. changeSection applies
		// the same rule later.
		selectedSectionIndex = 0;
		if (settings.getSections().size() > 0) {
			selectedSection = settings.getSections().get(selectedSectionIndex);
		} else {
			selectedSection = null;
		}

	}

	private void createDisplaySettingGroup(Composite parent) {

		Group displaySettingsGroup = new Group(parent, SWT.NONE);
		displaySettingsGroup.setLayoutData(new GridData(SWT.FILL,
				2, false, false));

		displaySettingsGroup.setLayout(new GridLayout());
		displaySettingsGroup.setText(dialogMsgResource.getMessage("DisplaySettings"));

		stringsComp = new Composite(displaySettingsGroup, SWT.NONE);
		GridLayout stringsCompGL = new GridLayout();
		stringsCompGL.numColumns = 2;
		stringsComp.setLayout(stringsCompGL);
		Label headerLabel = new Label(stringsComp, SWT.NONE);
		headerLabel.setText(dialogMsgResource.getMessage("title")
				+ ":");

		headerText = new Text(stringsComp, SWT.BORDER);

		GridData headerTextGD = new GridData(SWT.FILL, GridData.CENTER, true, false);
		headerText.setLayoutData(headerTextGD);
		headerText.setText(dialogMsgResource.getMessage(settings.getTitle()));

		// The widget starts from the settings' paper and logo values. getSettings reads its
		// current values back when saving or testing.
		paperSettingsWidget = new PaperAndLogoSettingsDisplay(
				displaySettingsGroup, SWT.NONE, log,
				settings.getPaperAndLogoSettings());

		Button columnSizesButton = new Button(displaySettingsGroup, SWT.NONE);
		columnSizesButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, true,
				false));
		columnSizesButton.setText(dialogMsgResource
				.getMessage("ColumnSizeSettings"));
		columnSizesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The column size dialog works directly on the live settings object.
				new CertificateColumnSizesDialog(shell,
						SWT.APPLICATION_MODAL, settings).open();
			}
		});
	}

	private CertificateSegmentSettings getSelectedSegment() {
		return (CertificateSegmentSettings) Util.getTableSelection(segmentTable);
	}

	private CertificateSectionSettings getSelectedSection() {
		return (CertificateSectionSettings) Util.getTableSelection(sectionsTable);
	}

	static final int SAVE_OK = 0;
	static final int SAVE_PROBLEM = 1;

	private void changeSection() {
		changeSection(false);
	}

	/**
	 * Rebuilds the sections table and selects selectedSectionIndex. A null selection falls back to
	 * the first section. When updatingName is true, the name text and segment table are left
	 * alone, because the change came from the name text box.
	 */
	private void changeSection(boolean updatingName) {

		if (selectedSection == null) {
			selectedSectionIndex = 0;
			if (settings.getSections().size() > 0) {
				selectedSection = settings.getSections().get(
						selectedSectionIndex);
			} else {
				selectedSection = null;
			}
		}

		if (selectedSection == null) {
			// With no sections, both tables end up empty.
			sectionsTable.removeAll();
			updateSegments();
		} else {
			log.info("Change to section:" + selectedSection.getName());
			sectionsTable.removeAll();

			List<CertificateSectionSettings> sections = settings.getSections();

			tableItems = new TableItem[sections.size()];
			for (int idx = 0; idx < sections.size(); idx++) {
				CertificateSectionSettings section = sections.get(idx);

				tableItems[idx] = new TableItem(sectionsTable, SWT.NONE);

				String sectionName = section.getName();
				// The TestResult section is listed under its translated label, but the stored name
				// stays "TestResult".
				if (sectionName.equals("TestResult"))
					sectionName = dbMsgResource
							.getMessage(sectionName);

				tableItems[idx].setText(sectionName);
				
				tableItems[idx].setData(section);

			}

			sectionsTable.select(selectedSectionIndex);

			if (!updatingName) {

				// prevent section name from being changed for test result
				// section
				String sectionName = selectedSection.getName();
				if (sectionName.equals("TestResult")) {
					sectionName = dbMsgResource
							.getMessage(sectionName);
					// Editability is set before setText, so the listener's editable guard already
					// applies to this call.
					sectionNameText.setEditable(false);
				} else {
					sectionNameText.setEditable(true);

				}
				// This fires the modify listener, which does nothing here. Either the text equals
				// the stored name, or the box is read-only.
				sectionNameText.setText(sectionName);
				updateSegments();
			}

		}
	}

	private void updateSegments() {

		// Always clears first, so a null section leaves an empty table. Packing the group resizes
		// it to the new row texts.
		segmentTable.removeAll();

		if (selectedSection != null) {

			List<CertificateSegmentSettings> segments = selectedSection
					.getSegments();

			tableItems = new TableItem[segments.size()];
			for (int idx = 0; idx < segments.size(); idx++) {
				CertificateSegmentSettings segment = segments.get(idx);

				tableItems[idx] = new TableItem(segmentTable, SWT.NONE);
				tableItems[idx].setText(segment.toString());
				tableItems[idx].setData(segment);

			}

		}
		segmentsGroup.pack();
	}

	private void saveAction() {
		// Saves a snapshot built from the current widgets, shows a confirmation and closes the
		// dialog.
		CertificateSettings currentSettings = getSettings();
		log.info("save custom certificate settings for:" + deviceName + " "
				+ testName);
		currentSettings.write();
		MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION);
		 mb.setMessage(dialogMsgResource.getMessage("SuccessfulSaveCustomCertificateSettings",new String[]{deviceName,testName}));   
		 mb.open();
		shell.dispose();
	}

	private Boolean editSegmentAction(CertificateSegmentSettings segment) {
		// The edit dialog changes the segment in place, using valuesMaps for its choices. Its
		// Object result is read as a Boolean telling whether the edit was accepted.
		return ((Boolean) new CertificateSegmentEditDialog(shell, SWT.NONE,
				segment, this.valuesMaps).open());
	}

	private void generateAction(int outputType) throws FMApplicationException {

		log.info("generate a test certificate for: " + deviceName + " "
				+ testName);
		// In the model path, the certificate comes from the preset table row. The devices whose
		// display text matches C1, BC or WR get an IntellidoXCertificate built from a row map, and
		// all other devices get a Certificate using the current settings.
		if(model != null) {
			// device types C1, BC and WR use the IntellidoX certificate
			if(Devices.getText(Devices.C1).equals(deviceName) || Devices.getText(Devices.BC).equals(deviceName) || Devices.getText(Devices.WR).equals(deviceName)) {
				IntellidoXCertificate cert = new IntellidoXCertificate(model.getContentProvider().getRowAsStringHashMap(row-1));
				if(cert.generatePDF()) {
					cert.display();
				}
			} else {
				Certificate cert = new Certificate(model.getContentProvider().getContentAt(row-1), 
						getSettings());
				if (cert.generatePDF())
					cert.display();
			}
			return;
		} else {
			SystemDao dao = null;
			try {
				// A busy database or an SQL failure is only logged, and the test ends without any
				// message to the user.
				dao = new SystemDao(Database.getInstance());
			} catch (Database.DatabaseBusyException e1) {
				log.warn("database was busy when trying to test custom certificate definition");
				return;
			} catch (SQLException e1) {
				log.warn("SQLException when trying to test custom certificate definition");
				return;
			}
			String[] testRow = dao.getTestResultForDeviceTypeAndTestType(deviceName,
					testName);
			// An empty result for this device and test name becomes a "NoRecordToDisplay" error,
			// which the Test button reports.
			if (testRow.length == 0) {
				throw new FMApplicationException("NoRecordToDisplay",
						new String[] { deviceName, testName });
				
			} else {
				if (Devices.getText(Devices.C1).equals(deviceName) || Devices.getText(Devices.BC).equals(deviceName) || Devices.getText(Devices.WR).equals(deviceName)) {
	
					final IntellidoXCertificate intellidoxCertificate = new IntellidoXCertificate(testRow,	getSettings());
	
					// BusyIndicator shows a busy cursor while the PDF is generated. Failures are
					// wrapped and reported, not thrown.
					BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
						public void run() {
							try {
								if (intellidoxCertificate.generatePDF()) {
									intellidoxCertificate.display();
								}
							} catch (Exception e) {
								ApplicationExceptionHandler.handle(shell,
										new FMApplicationException(e.getMessage()));
							}
						}				
					});
				} else {
					// Stored in the field that the busy-indicator block below generates and
					// displays.
					certificate =new Certificate(testRow, getSettings());
				}
			}
		}
		// Runs after the database path. It does nothing when certificate is null, and reports
		// generation failures to the user.
		BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
			public void run() {
				try {
					if (certificate != null && certificate.generatePDF()) {
						certificate.display();
					}
				} catch (Exception e) {
					ApplicationExceptionHandler.handle(shell,
							new FMApplicationException(e.getMessage()));
				}
			}				
		});

	}
	Certificate certificate;
	/**
	 * Builds a new settings object from the current title text and paper widget values, plus the
	 * column percentages, sections and generation settings of the edited object. The edited object
	 * itself is not changed.
	 */
	private CertificateSettings getSettings() {
		CertificateSettings newSettings = new CertificateSettings(

		settings.getDevice(), settings.getTestType(), headerText.getText(),
				paperSettingsWidget.getSettings(),
				settings.getColumnPercentages(), settings.getSections(),
				settings.getGenerateSettings());

		return newSettings;
	}

	void updateAutoGenerateLabel() {

		// A missing or disabled generation setting shows "NotEnabled" on the info background
		// colour. An enabled one shows "Enabled" on green. The label is packed so it fits the new
		// text.
		if (settings.getGenerateSettings() == null
				|| !settings.getGenerateSettings().isEnabled()) {

			autoGenerateLabel.setText(dialogMsgResource
					.getMessage("NotEnabled"));
			autoGenerateLabel.setBackground(shell.getDisplay()
					.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		} else {
			autoGenerateLabel.setText(dialogMsgResource
					.getMessage("Enabled"));
			autoGenerateLabel.setBackground(shell.getDisplay()
					.getSystemColor(SWT.COLOR_GREEN));
		}
		autoGenerateLabel.pack();
	}
/**
 * Column name prefixes used to sort result columns between the per-sensor and per-inlet tables.
 */
private static String SENSOR = "Sensor";
private static String INLET = "Inlet";
	
	/**
	 * Builds, for each segment type, a map from result column name to its translated label. An
	 * IOException leaves the column list empty, so only the two extra LINE entries remain.
	 */
	private void initializeValueMaps() {
		String[] sqlColumnNames = new  String[0];
		
		 valuesMaps = new HashMap<Integer, Map<String, String>>();
		valuesMaps.put(CertificateSegmentSettings.LINE,
				new HashMap<String, String>());
		valuesMaps.put(CertificateSegmentSettings.SENSOR_TABLE,
				new HashMap<String, String>());
		valuesMaps.put(CertificateSegmentSettings.INLET_TABLE,
				new HashMap<String, String>());
		try {
			sqlColumnNames = DBTableMgr.getTableColumnNames("IntellidoXTestResults");
		} catch (IOException e) {
			log.warn("unable to read in result table columns");
		}
		
		
		for (String column : sqlColumnNames) {
			
			log.debug("column:"+ column);
			 
					// Only the first sensor or inlet column set is kept. For example, "Sensor1Gas"
					// goes to SENSOR_TABLE, "Sensor2Gas" matches neither inner branch and is
					// dropped, and "Serial" goes to LINE.
					if(column.startsWith(SENSOR) || column.startsWith(INLET)) {
						if(column.startsWith(INLET + "1")) {
							valuesMaps.get(CertificateSegmentSettings.INLET_TABLE).put(
									column, Util.getTranslatedCertificateValue(column));
							log.debug(column + ":inlet column");
						} else if(column.startsWith(SENSOR + "1")) {
							valuesMaps.get(CertificateSegmentSettings.SENSOR_TABLE).put(
									column, Util.getTranslatedCertificateValue(column));
							log.debug(column + ":sensor column");
						}
				
		        	} else {
		        		valuesMaps.get(CertificateSegmentSettings.LINE).put(
		        				column, Util.getTranslatedCertificateValue(column));
		        		log.debug(column + ":line");
		        	}

		}
		// Adds two LINE choices that are not result columns: a bracketed blank entry and a
		// manufacturer entry.
		String blank = "<" + MessageResourceFactory.getDialogMessageResource().getMessage("blank") + ">";
		valuesMaps.get(CertificateSegmentSettings.LINE).put(
				"blank", blank);
		valuesMaps.get(CertificateSegmentSettings.LINE).put(
				"Manufacturer", MessageResourceFactory.getDialogMessageResource().getMessage("Manufacturer"));
		
	}
	/**
	 * Keyed by the segment type constants. Filled once by initializeValueMaps and passed to every
	 * segment edit dialog.
	 */
	private Map<Integer, Map<String, String>> valuesMaps;
	
	}
