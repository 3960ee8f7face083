/*
 * Browses device logs in a page that pairs a tree of log sources with an inherited table.
 * addDeviceTVTreeElements builds one header per enabled device type, and under it event-log,
 * data-log and bump/calibration items; serial, date and session children are added later, when
 * their parent is clicked. Each item carries keys set with setData (HeaderOnly, DeviceType,
 * Datalog Serial, date, Session, archives), and the tree selection listener reads them to choose a
 * switchTo method that builds an SqlSelectQuery and loads it into the table. The fields
 * logDeviceType, logDeviceName, logDate and displayingDataLogs hold the current selection: the
 * archive, remove, export and details handlers read them back, and getDatabaseImpl uses the flag
 * to choose between the superclass database and a per-serial datalog database. Each switchTo
 * method updates this state before it runs its query inside BusyIndicator.showWhile.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.dao.ConneX1Dao;
import com.raldavo.fm.dao.DatalogDao;
import com.raldavo.fm.dao.IXDao;
import com.raldavo.fm.dao.SystemDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.DatalogArchiveManager;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.DeviceDatalogDatabaseImpl;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.ViewExporter;
import com.raldavo.fm.gui.tableview.dialogs.DatalogDetails;
import com.raldavo.fm.gui.tableview.dialogs.DatalogUnarchiveDialog;
import com.raldavo.fm.gui.tableview.dialogs.DatalogsArchiveDialog;
import com.raldavo.fm.gui.tableview.dialogs.DatalogsExportMultipleDialog;
import com.raldavo.fm.gui.tableview.dialogs.IntellidoXResultDetails;
import com.raldavo.fm.gui.tableview.dialogs.ResultDetails;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.DateUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.springframework.jdbc.BadSqlGrammarException;

/**
 * Data view for populating tree widget with application logs displayed in the
 * data table.
 */
public class LogDataViewPage extends DeviceDBTableViewDataPage {

	/**
	 * Date text of the selected date item, returned by getLogsDate to the archive and remove
	 * dialogs. Serial-level, IX and generic leaf selections reset it to "". The constructor never
	 * sets it, so it stays null until the first such selection.
	 */
	String logDate;
	/**
	 * Serial number of the datalog database being shown. The constructor sets it to "", the event
	 * and bump/cal views set it to null, and serial, date and session selections set it to the
	 * serial. getDatabaseImpl passes it, together with logDeviceType, to the datalog repository.
	 */
	String logDeviceName;
	/**
	 * Device-type text of the current view, in the form Devices.getText returns, so it can be
	 * compared with those values and turned back into an id with Devices.getID. It is set only by
	 * tree selections, the export loop and the switchTo methods that take a type parameter.
	 */
	String logDeviceType;
	/**
	 * True while the table shows rows from a per-serial datalog database. getDatabaseImpl branches
	 * on it, the details handler opens DatalogDetails when it is set, and the selection listener
	 * uses it to decide whether to enable the details item.
	 */
	boolean displayingDataLogs;

	/** The tree of devices and their log categories */
	private Tree tree;

	/**
	 * Refers to the last bump/calibration item built by addDeviceTVTreeElements. Each device
	 * header and the all-results header overwrite it, so after a build it points at whichever of
	 * them was added last.
	 */
	private TreeItem BumpCalResultsTreeItem;

	/**
	 * Per-serial database last returned by getDatabaseImpl. It is shut down before the next one is
	 * opened, so this field keeps at most one of them open at a time.
	 */
	private Database lastViewdDB;

	/**
	 * Constructs a new view page using the given composite as the parent.
	 * 
	 * @param parent
	 *            the parent for the new composite
	 * @param title
	 *            the title for the page.
	 * @param columnsToSuppress
	 *            an array of strings containing the column names to be
	 *            suppressed (not displayed)
	 */
	public LogDataViewPage(Composite parent, String title,
			String[] columnsToSuppress) {

		// The field tree is assigned only in addDeviceTVTreeElements, and the tree listeners below
		// are attached to it, so that override must already have run inside the superclass
		// constructor. None of this class's fields have initializers, so values set by overrides
		// during super are not reset once super returns.
		super(parent, title, columnsToSuppress);

		// Archive handler. It opens the archive dialog for the current type, serial and date, and
		// when the dialog succeeds it reloads every log of the serial and rebuilds the serial's
		// date children under serialNumberTreeItem.
		archiveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// The table stays hidden if the dialog does not succeed, because only the
					// success path calls switchToDataLogs, which makes it visible again.
					ktable.setVisible(false);
					String logsDeviceType = getLogsDeviceType();
					String logsSN = getLogsSN();
					log
							.info("Pushed archive button for:" + logsDeviceType
									+ " " + logsSN + " " + getLogsDate());
					// The ARCHIVE constant puts the shared dialog class in archive mode; the
					// remove handler opens the same class with REMOVE. The boolean that open
					// returns decides whether the view is reloaded.
					boolean success = new DatalogsArchiveDialog(getShell(),
							SWT.APPLICATION_MODAL, DatalogsArchiveDialog.ARCHIVE).open(logsDeviceType,
							logsSN, getLogsDate());
					if (success) {
						// The two-argument switchToDataLogs shows all remaining logs of the serial
						// and leaves logDate as it was.
						switchToDataLogs(logsDeviceType, logsSN);
						// Removing the selected date item in this rebuild sends no selection
						// event, so the next click on the tree is not skipped.
						addDatesForSerialNumber(serialNumberTreeItem,
								logsDeviceType, logsSN);
					}
				} catch (SQLException e) {
					// Only addDatesForSerialNumber throws SQLException in this block. Because it
					// removes children only after its query succeeds, the serial keeps its old
					// date list when the query fails.
					log.error("Error: ", e);
					ApplicationExceptionHandler.handle(getShell(),
							new FMApplicationException(e.getMessage()));
				}
			}
		});

		// The export-multiple button can be absent, so its listener is attached only when the
		// field is set; showExportMultiButton applies the same guard.
		if (exportMultiButton != null) {
			// Exports the data logs of several serials of one device type, one CSV file per
			// serial. For each chosen serial it repoints logDeviceName, runs the dialog's filtered
			// query into this page's own table, and then writes the table model out.
			exportMultiButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					String logsDeviceType = getLogsDeviceType();
					String logsSN = getLogsSN();
					log.info("Pushed Export Multiple button for:"
							+ logsDeviceType + " " + logsSN + " "
							+ getLogsDate());
					// The candidate serials are the datalog databases found for the current type,
					// the same list that fills the tree under its data-logs header.
					String[] serialNumbers = DeviceDatalogDatabaseImpl
							.getAvailableDatalogDBs(logsDeviceType).toArray(
									new String[0]);
					DatalogsExportMultipleDialog datalogsExportMultipleDialog = new DatalogsExportMultipleDialog(
							getShell(), SWT.APPLICATION_MODAL);
					// When open returns false nothing is exported and the current view is left as
					// it was.
					if (!datalogsExportMultipleDialog.open(logsDeviceType,
							content, hiddenColumns, serialNumbers)) {
						return;
					}
					String directory = datalogsExportMultipleDialog
							.getDirectory();
					// The dialog supplies the filters, the target directory and the chosen
					// serials; the page filter bar is not used to filter the export.
					SqlSelectQueryFilter[] queryFilters = datalogsExportMultipleDialog
							.getFilters();
					String[] selectedSerialNumbers = datalogsExportMultipleDialog
							.getSelectedSerialNumbers();

					// Every pass overwrites logDeviceName and logDeviceType, so after the loop the
					// page state names the last exported serial, not the item selected in the
					// tree. getDatabaseImpl returns a per-serial database only while
					// displayingDataLogs is true, and this loop leaves that flag as it found it.
					for (String sn : selectedSerialNumbers) {
						log.info("sn:" + sn);
						logDeviceName = sn;
						logDeviceType = logsDeviceType;
						try {
							String dLogTableName = Devices
									.getDLogTableName(Devices
											.getID(logDeviceType));
							// The inserter is built on getDatabaseImpl and prepared with the
							// data-log table's column definitions, its constraints and a
							// LogTime_idx index on LogTime, the same preparation the two-argument
							// switchToDataLogs performs.
							DatabaseInserter inserter = new DatabaseInserter(
									getDatabaseImpl());
							inserter.prepare(dLogTableName, DBTableMgr
									.getTableColumnDefinitions(dLogTableName),
									DBTableMgr.getConstraints(dLogTableName),
									"LogTime_idx",
									new String[] { "LogTime" });
							SqlSelectQuery query = new SqlSelectQuery(
									Devices.getDLogTableName(Devices
											.getID(logDeviceType)));
							// The dialog's filters are added directly to the query; nothing else
							// narrows the rows, so an empty filter array exports the whole table.
							query.addFilters(queryFilters);
							pageFilterBar.setShowDaysAgo(true);
							// Type IX passes the climate columns as the second argument, the same
							// split switchToDataLogs makes. Other types pass only ID and
							// DeviceSessionId here, without Selected_Location.
							if (logDeviceType.equals(Devices.getText(Devices.IX))) {
								attemptSetContentQuery(query, new String[] {
										"ID", "DeviceSessionId", "Temperature",
									"RelativeHumidity", "HeatIndex" }, false);
							} else {
								attemptSetContentQuery(query, new String[] {
										"ID", "DeviceSessionId" }, false);
							}

							// The serial number becomes the file name, with a slash separator.
							// E.g. directory "/out" and serial "A12" give "/out/A12.csv".
							String exportFile = directory + "/" + sn + ".csv";
							log.info("Exporting to " + exportFile);
							// The CSV is written from model, the table model the query above
							// loaded, not from a separate result set.
							ViewExporter.generateCSV(exportFile, model);
						} catch (Exception e) {
							// The catch is inside the loop, so a failure on one serial clears the
							// view and shows the error, and the loop then carries on with the next
							// serial.
							log.error("Error querying datalogs", e);
							switchToNoDisplayedLogs();
							ApplicationExceptionHandler.handle(getShell(),
									new FMApplicationException(e.getMessage()));
						}

					}
				}
			});
		}

		// Remove handler. It compares the number of datalog databases before and after the remove
		// dialog. A changed count sends control to the branch that rebuilds the serial list and
		// clears the view; an unchanged count reloads the current serial and its dates.
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String logsDeviceType = getLogsDeviceType();
				String logsSN = getLogsSN();
				// Captured before the dialog opens so that the count can be compared afterwards.
				List<String> beforeDatalogDeviceDBList = DeviceDatalogDatabaseImpl
						.getAvailableDatalogDBs(logsDeviceType);
				boolean success = new DatalogsArchiveDialog(getShell(),
						SWT.APPLICATION_MODAL, DatalogsArchiveDialog.REMOVE)
						.open(getLogsDeviceType(), getLogsSN(), getLogsDate());
				if (success) {
					List<String> afterDatalogDeviceDBList = DeviceDatalogDatabaseImpl
							.getAvailableDatalogDBs(logsDeviceType);
					// Example: three serial databases before and two after takes the rebuild
					// branch; three and three takes the reload branch.
					if (afterDatalogDeviceDBList.size() != beforeDatalogDeviceDBList
							.size()) {
						// serialNumberTreeItem is the serial item recorded by the selection
						// listener, so its parent is the data-logs header whose serial children
						// are replaced.
						TreeItem parentItem = serialNumberTreeItem
								.getParentItem();
						// removeAll disposes the serial item too, so serialNumberTreeItem points
						// at a disposed item until another serial is selected.
						parentItem.removeAll();
						addDatalogDeviceDBTreeItems(parentItem, Devices
								.getID(logsDeviceType));
						// the removed serial's view and its buttons go with it
						switchToNoDisplayedLogs();
						archiveButton.setVisible(false);
						removeButton.setVisible(false);
						chartButton.setVisible(false);
						showExportMultiButton(false);
					} else {
						// The same reload as the archive handler: all logs of the serial, then a
						// fresh Archives item and date list.
						switchToDataLogs(logsDeviceType, logsSN);
						try {
							// Removing the selected date item in this rebuild sends no selection
							// event, so the next click on the tree is not skipped.
							addDatesForSerialNumber(serialNumberTreeItem,
									logsDeviceType, logsSN);
						} catch (SQLException e1) {
							log.error(e1);
							ApplicationExceptionHandler.handle(getShell(),
									new FMApplicationException(e1.getMessage()));
						}
					}

				}
			}
		});

		// Collapsing an item also collapses all of its descendants, so reopening it shows its
		// children folded.
		tree.addTreeListener(new TreeAdapter() {
			@Override
			public void treeCollapsed(TreeEvent te) {
				TreeItem item = ((TreeItem) te.item);
				collapse(item);
			}
		});

		// Central dispatch for tree clicks. It first hides every action button and disables the
		// details item, then routes on the item's data. HeaderOnly true or missing means a header,
		// and only the Archives header does anything. DeviceType IX goes to the IX branch, and
		// every other item is routed by its parent's text, its own text and its keys, with each
		// view turning its own buttons back on.
		tree.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] selection = tree.getSelection();
				// GTK's type-ahead search in the tree can leave no item selected
				if (selection.length == 0)
					return;
				// logType is the clicked item's own text, compared below with the localized labels
				// of the fixed event, bump/cal and data-log items.
				String logType = selection[0].getText();
				// Every click starts from this cleared button state, so a button stays visible
				// only if the branch taken below shows it again.
				certificateButton.setVisible(false);
				detailsMenuItem.setEnabled(false);
				removeButton.setVisible(false);
				chartButton.setVisible(false);
				archiveButton.setVisible(false);
				showExportMultiButton(false);

				// Items that never had HeaderOnly set count as headers and only clear the view.
				// Example: a top-level device header has HeaderOnly true, so clicking it leaves an
				// empty table.
				if (selection[0].getData("HeaderOnly") == null || //$NON-NLS-1$
						((Boolean) selection[0].getData("HeaderOnly"))) {//$NON-NLS-1$
					switchToNoDisplayedLogs();
					// The Archives item is the only header with the archives key. Its parent is
					// the serial item, which holds the serial, and three levels up (serial,
					// data-logs header, device header) is the header whose text is the type.
					if (selection[0].getData("archives") != null) {//$NON-NLS-1$
						logDeviceName = (String) selection[0].getParentItem()
								.getData("Datalog Serial");//$NON-NLS-1$
						logDeviceType = selection[0].getParentItem()
								.getParentItem().getParentItem().getText();
						log.info("Archives header for device SN:"//$NON-NLS-1$
								+ logDeviceName + " log device type:" //$NON-NLS-1$
								+ logDeviceType);
						// DatalogArchiveManager takes a list of device types, so the single type
						// is wrapped in one; the true argument is passed through unchanged.
						ArrayList<String> deviceTypes = new ArrayList<String>();
						deviceTypes.add(logDeviceType);
						DatalogArchiveManager manager = new DatalogArchiveManager(
								deviceTypes, logDeviceName, true);
						@SuppressWarnings("rawtypes")
						Map archivedLogs = manager
								.getArchivedLogs();
						// An empty map means this serial has no archives; the user sees an
						// information box and the tree is left unchanged.
						if (archivedLogs.keySet().size() == 0) {
							MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION);
							mb.setText(dialogMessageResource.getMessage("DatalogUnarchiveDialog.title"));
							mb.setMessage(dialogMessageResource.getMessage("There_are_no_archived_datalogs_for")
									+ ": " + logDeviceName);
							mb.open();
						} else {
							// The dialog receives the archive map found above; the result of open,
							// cast to Boolean, decides whether the view and date list are
							// reloaded.
							Boolean successful = (Boolean) new DatalogUnarchiveDialog(
									getShell(), SWT.NONE, logDeviceType,
									logDeviceName, archivedLogs).open();
							if (successful) {
								switchToDataLogs(logDeviceType, logDeviceName);
								try {
									// Rebuild the date list under the serial item (the Archives
									// item's parent) so that unarchived dates show up. Removing the
									// selected Archives item inside this handler sends no selection
									// event, so the next click is not skipped.
									addDatesForSerialNumber(selection[0]
											.getParentItem(), logDeviceType,
											logDeviceName);
								} catch (SQLException e1) {
									log.error(e1);
									ApplicationExceptionHandler.handle(
											getShell(),
											new FMApplicationException(e1
													.getMessage()));
								}
							}
						}
					}
				} else {
					// Type-IX items are dispatched separately. This branch always ends in the
					// return below, so treeControl and the details-menu rule after it never run
					// for type IX.
					Integer deviceTypeInt = (Integer) selection[0]
							.getData("DeviceType");
					// DeviceType is set on fixed IX leaves, on serial items, and on date and
					// session items. Items without it, such as the generic event and bump/cal
					// items, go to the generic branch further down.
					if (deviceTypeInt != null
							&& (deviceTypeInt.intValue() == Devices.IX)) {
						// Each key is tested in turn rather than with else-if. A serial item
						// carries only Datalog Serial, a date item only date and a session item
						// only Session, so at most one of the three blocks runs; fixed leaves
						// carry none of them and are matched by the text checks afterwards.
						String datalogSN = (String) selection[0]
								.getData("Datalog Serial");
						String deviceType = Devices.getText(Devices.IX);
						logDeviceType = deviceType;
						// Reset so that a serial or leaf click does not pass an older date to the
						// archive and remove dialogs; the date block below sets it again for date
						// items.
						logDate = "";

						// Serial item: show all its logs, offer remove (administrators only),
						// archive and export, record the item for those handlers, and rebuild its
						// Archives and date children.
						if (datalogSN != null) {
							switchToDataLogs(Devices.getText(Devices.IX), datalogSN);
							if (SecurityModel.getInstance()
									.isAdminAuthenticated()) {
								removeButton.setVisible(true);
							}
							archiveButton.setVisible(true);
							showExportMultiButton(true);
							serialNumberTreeItem = selection[0];
							try {
								addDatesForSerialNumber(selection[0],
										deviceType, datalogSN);
							} catch (SQLException e1) {
								log.error(e1);
								ApplicationExceptionHandler.handle(getShell(),
										new FMApplicationException(e1
												.getMessage()));
							}
						}

						// Date item: its parent is the serial item, whose Datalog Serial names the
						// database. The day's logs are shown, and the date's children are replaced
						// by its sessions.
						if (selection[0].getData("date") != null) { //$NON-NLS-1$
							logDate = (String) selection[0].getData("date");
							String sn = (String) selection[0].getParentItem()
									.getData("Datalog Serial");
							switchToDataLogs(Devices.getText(Devices.IX), sn, logDate);
							chartButton.setVisible(true);
							if (SecurityModel.getInstance()
									.isAdminAuthenticated()) {
								removeButton.setVisible(true);
							}
							archiveButton.setVisible(true);
							showExportMultiButton(true);
							try {
								// Sessions are read through IXDao from Database.getInstance(), not
								// from the serial's datalog database.
								addSessionsForDateAndIXSerialNumber(
										selection[0], sn, logDate);
							} catch (SQLException e1) {
								log.error(e1);
								ApplicationExceptionHandler.handle(getShell(),
										new FMApplicationException(e1
												.getMessage()));
							}
						}

						// Session item: two levels up is the serial item. The array is stored as
						// IXDao returned it, and switchToIXDataLogs reads its id, start and end
						// from positions 0, 1 and 2.
						String[] session = (String[]) selection[0]
								.getData("Session");
						if (session != null) {
							String sn = (String) selection[0].getParentItem()
									.getParentItem().getData("Datalog Serial");
							switchToIXDataLogs(Devices.getText(Devices.IX), sn,
									session);
						}

						// Fixed IX leaves are recognised by their localized text, using the same
						// message keys addDeviceTVTreeElements used to label them, so a key change
						// has to be made in both places.
						String text = selection[0].getText();
						if (text.equals(dialogMessageResource
								.getMessage("ImportEventLog"))) { //$NON-NLS-1$
							switchToIXEventLogs();
						}
						if (text.equals(dialogMessageResource
								.getMessage("Inbox"))) { //$NON-NLS-1$
							switchToIXMessageLogs("Received"); //$NON-NLS-1$
						}
						if (text.equals(dialogMessageResource
								.getMessage("Outbox"))) { //$NON-NLS-1$
							switchToIXMessageLogs("Sent"); //$NON-NLS-1$
						}
						if (text.equals(dialogMessageResource
								.getMessage("Callog"))) { //$NON-NLS-1$
							switchToIXCalLogs();
						}
						if (text.equals(dialogMessageResource
								.getMessage("Bumplog"))) { //$NON-NLS-1$
							switchToIXBumpLogs();
						}
						if (text.equals(dialogMessageResource
								.getMessage("ImportGasAlarmSummary"))) { //$NON-NLS-1$
							switchToIXGasAlarmEventLogs();
						}
						return;
					}
					// Every item that reaches this point has a parent; the check means a
					// parentless item goes straight to treeControl.
					if (selection[0].getParentItem() != null) {
						// logDevice is the parent's text. For event, bump/cal and type-ID data-log
						// items that is the device type, but for serial, date and session items it
						// is a header label, serial or date, and the branches for those items
						// replace logDeviceType with values read further up.
						String logDevice = selection[0].getParentItem()
								.getText();
						// These defaults serve the event and bump/cal views; the data-log branches
						// below set the fields again.
						displayingDataLogs = false;
						logDeviceName = null;
						logDeviceType = logDevice;
						logDate = "";
						if (logType
								.equals(guiResourceLocator
										.getMessage("logView.EventLogsTreeItem"))) {//$NON-NLS-1$
							switchToEventLogs(logDevice);
						} else if (logType
								.equals(guiResourceLocator
										.getMessage("logView.BumpCalResultsTreeItem"))) {//$NON-NLS-1$
							// The certificate button and details item are shown for every bump/cal
							// item, including the one under the all-results header.
							certificateButton.setVisible(true);
							detailsMenuItem.setEnabled(true);
							// Bump/cal results are routed by device type. Types C1 and ID use the
							// IntellidoX column set, and types BC, MC, WR, BR, MC2 and MX use the
							// general one. Everything else goes to the MicroDock2 view, including
							// the item under the all-results header, whose parent text is the
							// all-results label.
							if (logDevice.equals(Devices.getText(Devices.C1))
									|| logDevice.equals(Devices.getText(Devices.ID))) {
								switchToIntellidoXBumpCalResults(logDevice);
							} else if (logDevice.equals(Devices.getText(Devices.BC))
									|| logDevice.equals(Devices.getText(Devices.MC))
									|| logDevice.equals(Devices.getText(Devices.WR))
									|| logDevice.equals(Devices.getText(Devices.BR))
									|| logDevice.equals(Devices.getText(Devices.MC2))
									|| logDevice.equals(Devices.getText(Devices.MX))) {
								switchToBumpCalResults(logDevice);
							} else {
								switchToMicrodockBumpCalResults(logDevice);
							}
						} else if (logType
								.equals(guiResourceLocator
										.getMessage("logView.DataLogsTreeItem"))) {//$NON-NLS-1$
							// Only the type-ID data-logs item is created with HeaderOnly false, so
							// it is the only data-logs header that reaches this point.
							if (logDevice.equals(Devices.getText(Devices.ID))) {
								// Other types' data-logs items are headers and never reach here,
								// so for them this branch does nothing.
								switchToIntellidoXDatalogs();
							}
						} else if (selection[0].getData("Datalog Serial") != null) { //$NON-NLS-1$
							// Serial item: the parent is the data-logs header, and two levels up
							// is the device header whose text is the type.
							displayingDataLogs = true;
							if (SecurityModel.getInstance()
									.isAdminAuthenticated()) {
								removeButton.setVisible(true);
							}
							// Recorded for the archive and remove handlers, which rebuild this
							// item's children and use its parent.
							serialNumberTreeItem = selection[0];
							archiveButton.setVisible(true);
							showExportMultiButton(true);
							logDeviceName = (String) selection[0]
									.getData("Datalog Serial");//$NON-NLS-1$
							logDeviceType = selection[0].getParentItem()
									.getParentItem().getText();
							logDate = "";
							log
									.debug("device SN:" + logDeviceName + " log device type:" //$NON-NLS-1$ //$NON-NLS-2$
											+ logDeviceType);
							switchToDataLogs(logDeviceType, logDeviceName);
							try {
								addDatesForSerialNumber(selection[0],
										logDeviceType, logDeviceName);
							} catch (SQLException e1) {
								log.error(e1);
								ApplicationExceptionHandler.handle(getShell(),
										new FMApplicationException(e1
												.getMessage()));
							}
						} else if (selection[0].getData("date") != null) { //$NON-NLS-1$
							// Date item: the parent is the serial item, and three levels up is the
							// device header. logDate and the date passed to switchToDataLogs hold
							// the same text.
							displayingDataLogs = true;
							if (SecurityModel.getInstance()
									.isAdminAuthenticated()) {
								removeButton.setVisible(true);
							}
							archiveButton.setVisible(true);
							showExportMultiButton(true);
							chartButton.setVisible(true);
							logDate = (String) selection[0].getData("date");
							logDeviceName = (String) selection[0]
									.getParentItem().getData("Datalog Serial");//$NON-NLS-1$
							logDeviceType = selection[0].getParentItem()
									.getParentItem().getParentItem().getText();
							String date = (String) selection[0].getData("date");//$NON-NLS-1$
							log
									.debug("device SN:" + logDeviceName + " log device type:" //$NON-NLS-1$ //$NON-NLS-2$
											+ logDeviceType);
							switchToDataLogs(logDeviceType, logDeviceName,
									date);
							// ConneX1 dates list their sessions, as the IX dates above do
							if (logDeviceType.equals(Devices.getText(Devices.C1))) {
								// getTimestampString turns the tree's date text into the string
								// ConneX1Dao is queried with. That string is stored as session[1],
								// which switchToConnX1DataLogs later parses with the pattern
								// yyyy-MM-dd HH:mm:ss.
								try {
									addSessionsForDateAndConneX1SerialNumber(selection[0],
											logDeviceName, DateUtil.getTimestampString(date));
								} catch (SQLException e1) {
									// A failed session lookup is only logged, with no dialog; the
									// date keeps its previous children because they are removed
									// only after the query.
									log.error(e1);
								}
							}
						} else if (selection[0].getData("Session") != null) {
							// Only type-C1 session items get here, since IX session items return
							// in the IX branch. Two levels up is the serial item.
							String[] session = (String[]) selection[0]
									.getData("Session");
							String sn = (String) selection[0].getParentItem()
									.getParentItem().getData("Datalog Serial");
							switchToConnX1DataLogs(Devices.getText(Devices.C1), sn,
									session);
						}
					}
					// Collapses the expanded siblings of the clicked item together with their
					// subtrees, so only one branch stays open at each level.
					treeControl(selection[0]);
					// For data logs the details menu item is enabled only for device types MX and
					// AQ. For bump/cal results it was already enabled above.
					if (displayingDataLogs
							&& (logDeviceType.equals(Devices.getText(Devices.MX)) || logDeviceType
									.equals(Devices.getText(Devices.AQ)))) {
						detailsMenuItem.setEnabled(true);
					}
				}
			}
		});

		// Opens a details dialog for the first selected row. Data-log views use DatalogDetails;
		// bump/cal results of the listed types use IntellidoXResultDetails with the row's values
		// from the content provider; anything else uses ResultDetails. The last two refresh the
		// page with updateDataPage once the dialog returns.
		detailsMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With several rows selected, only the first is used.
				int[] rows = ktable.getRowSelection();
				if (rows.length > 0) {
					// The table can end with an extra blank row; selecting it shows a message
					// instead of opening a dialog with no data.
					if (model.isExtraBlankRow(new int[] { rows[0] })) {
						MessageBox mb = new MessageBox(getShell());
						mb.setText(dialogMessageResource
								.getMessage("InvalidSelection"));
						mb.setMessage(dialogMessageResource
								.getMessage("emptyRowMessageDetails"));
						mb.open();
						return;
					}
					if (displayingDataLogs) {
						new DatalogDetails(getShell(), SWT.NONE, rows[0], model)
								.open();
					} else if (logDeviceType.equals(Devices.getText(Devices.ID))
							|| logDeviceType.equals(Devices.getText(Devices.BC))
							|| logDeviceType.equals(Devices.getText(Devices.C1))
							|| logDeviceType.equals(Devices.getText(Devices.MC))
							|| logDeviceType.equals(Devices.getText(Devices.MX))
							|| logDeviceType.equals(Devices.getText(Devices.BR))
							|| logDeviceType.equals(Devices.getText(Devices.WR))
							|| logDeviceType.equals(Devices.getText(Devices.MC2))) {
						try {
							// Table rows are one higher than content-provider rows, so the
							// provider is asked for rows[0] - 1. Example: table row 1, the first
							// data row, reads provider row 0.
							new IntellidoXResultDetails(getShell(),
									SWT.NONE, rows[0],
									getContentProvider()
											.getRowAsStringHashMap(rows[0] - 1),
									model).open();
							updateDataPage();
						} catch (Database.DatabaseBusyException e1) {
							// Errors reaching the content provider are only logged; no dialog
							// opens and updateDataPage is skipped because it follows open inside
							// the try.
							log.error(e1.getStackTrace());
						} catch (SQLException e1) {
							log.error(e1.getStackTrace());
						}
					} else {
						new ResultDetails(getShell(), SWT.NONE, rows[0], model)
								.open();
						updateDataPage();
					}
				}
			}
		});

		// The page starts outside data-log mode, so getDatabaseImpl first returns the superclass
		// database; logDeviceName starts as "" rather than null.
		displayingDataLogs = false;
		logDeviceName = "";
	}

	/**
	 * Switches the currently displayed items to the data logs of one IX
	 * session.
	 * 
	 * @param deviceType
	 * @param sn
	 * @param session
	 *            session id, start time and end time
	 */
	protected void switchToIXDataLogs(final String deviceType,
			final String sn, final String[] session) {
		// State is set before the query runs so that getDatabaseImpl and the action handlers see
		// this session's type and serial.
		displayingDataLogs = true;
		logDeviceName = sn;
		logDeviceType = deviceType;
		ktable.setVisible(true);
		// BusyIndicator.showWhile runs the runnable on the calling UI thread while showing a busy
		// cursor and returns only when it finishes, so the code after it sees the query already
		// set.
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					// Both time bounds are inclusive, and each fragment after the first carries
					// its own leading and. Example: session {"7", S, E} gives LogTime >= 'S', and
					// LogTime <= 'E', and DeviceSessionId ='7'.
					String[] whereClause = {
							"LogTime >= '" + session[1] + "'",
							"and LogTime <= '" + session[2] + "'",
							"and DeviceSessionId ='" + session[0] + "'" };
					String tableName = Devices.getDLogTableName(Devices
							.getID(logDeviceType));
					String[] tableColumnNames = null;
					try {
						// Column names come from the table definition; an IOException is only
						// logged, and tableColumnNames stays null.
						tableColumnNames = DBTableMgr
								.getTableColumnNames(tableName);
					} catch (IOException e) {
						log
								.error("can not get the column names for table="
										+ tableName);
					}
					SqlSelectQuery query = new SqlSelectQuery(tableName, Arrays
							.asList(tableColumnNames), whereClause);
					// setShowDaysAgo is false for the session and single-day views and true for
					// the whole-table views.
					pageFilterBar.setShowDaysAgo(false);
					attemptSetContentQuery(query, new String[] {
							"DEVICESESSIONID", "Temperature",
							"RelativeHumidity", "HeatIndex" }, false);
				} catch (SQLException e) {
					log.error("Error querying datalogs", e);
					// A failed query leaves an empty view with the table and filter bar hidden.
					switchToNoDisplayedLogs();
					ApplicationExceptionHandler.handle(getShell(),
							new FMApplicationException(e.getMessage()));
				}
				// This runs after the catch, so the filter bar is reset whether or not the query
				// succeeded.
				pageFilterBar.selectNoFilterApplied();
			}
		});
		// Runs after showWhile returns and prints the content provider's URL, if one is set.
		logDatabaseLocation();
	}

	/**
	 * Switches the currently displayed items to the data logs of one ConneX1
	 * session.
	 * 
	 * @param deviceType
	 * @param sn
	 * @param session
	 *            session id and date
	 */
	protected void switchToConnX1DataLogs(final String deviceType,
			final String sn, final String[] session) {
		displayingDataLogs = true;
		logDeviceName = sn;
		logDeviceType = deviceType;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					// session[1] is the timestamp string built from the date item by
					// addSessionsForDateAndConneX1SerialNumber; session[0] is the session id.
					String date = session[1];
					final SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// The upper bound is exactly one day later and exclusive. Example: if
					// session[1] is day D at 00:00:00, the rows run from D 00:00:00 up to, but not
					// including, D+1 00:00:00.
					String oneDayAfterDate = formatter.format(DateUtil
							.addDays(formatter.parse(date), 1));
					String[] whereClause = { "LogTime >= '" + date + "'",
							"and LogTime < '" + oneDayAfterDate + "'",
							"and DEVICESESSIONID =" + session[0] };
					String tableName = Devices.getDLogTableName(Devices
							.getID(logDeviceType));
					String[] tableColumnNames = null;
					try {
						tableColumnNames = DBTableMgr
								.getTableColumnNames(tableName);
					} catch (IOException e) {
						log
								.error("can not get the column names for table="
										+ tableName);
					}
					SqlSelectQuery query = new SqlSelectQuery(tableName, Arrays
							.asList(tableColumnNames), whereClause);
					pageFilterBar.setShowDaysAgo(false);
					attemptSetContentQuery(query, new String[] {
							"DEVICESESSIONID", "SELECTED_LOCATION" }, false);
				} catch (SQLException e) {
					log.error("Error querying datalogs", e);
					switchToNoDisplayedLogs();
					ApplicationExceptionHandler.handle(getShell(),
							new FMApplicationException(e.getMessage()));
				} catch (ParseException e1) {
					// If the date cannot be parsed the error is only logged: no new query is set
					// and no dialog opens, and the filter bar is still reset after the catch.
					log.error("Error parsing date", e1);
				}
				pageFilterBar.selectNoFilterApplied();
			}
		});
		logDatabaseLocation();
	}

	/**
	 * Collapses all of the items but the one that is selected
	 */
	private void treeControl(TreeItem treeItem) {
		// Get the items under the selected items parent
		TreeItem parentItem = treeItem.getParentItem();

		// Top-level items have no parent, so selecting one collapses nothing.
		if (parentItem != null) {
			TreeItem[] items = parentItem.getItems();
			for (int i = 0; i < items.length; i++) {
				// Siblings that are already collapsed are skipped; for an expanded sibling,
				// collapse also folds every descendant.
				if (!items[i].equals(treeItem) && items[i].getExpanded()) {
					// If one of the tree items is expanded, collapse all of the
					// tree items under it
					collapse(items[i]);
				}
			}
		}
	}

	/**
	 * Recursively collapses an item and then each of its descendants; the tree-collapse listener
	 * and treeControl both use it.
	 */
	protected void collapse(TreeItem item) {
		item.setExpanded(false);
		for (TreeItem i : item.getItems()) {
			collapse(i);
		}
	}

	/**
	 * Adds the root of the Device Data tree and its branches.
	 * 
	 * @param tree
	 *            the given tree which gets the added elements.
	 * @return the updated tree.
	 */
	@Override
	protected Tree addDeviceTVTreeElements(Tree tree) {
		// Stored so the listeners added in the constructor and collapseTree act on the tree built
		// here.
		this.tree = tree;

		// Add a header for each enabled device type
		List<Integer> deviceTypes = Devices.getEnabledDevices();
		// Sorting the ids in place fixes the order of the device headers, whatever order
		// getEnabledDevices returns them in.
		Collections.sort(deviceTypes);
		for (Integer deviceType : deviceTypes) {
			// Add tree items for each device:
			final TreeItem deviceHeaderTreeItem = new TreeItem(tree, SWT.NONE);
			// The header text is the device-type text that the listeners later read back as
			// logDeviceType, so it has to match Devices.getText for that id.
			deviceHeaderTreeItem.setText(Devices.getText(deviceType));

			// Set the flag to indicate that this tree item is just to
			// denote what follows...
			deviceHeaderTreeItem.setData("HeaderOnly", true);

			// Device type IX gets its own set of log views
			if (deviceType.intValue() == Devices.IX) {
				// Add gas alarm summary
				final TreeItem GasalarmLogsTreeItem = new TreeItem(
						deviceHeaderTreeItem, SWT.NONE);
				GasalarmLogsTreeItem.setText(dialogMessageResource
						.getMessage("ImportGasAlarmSummary")); //$NON-NLS-1$
				// Each fixed IX leaf gets HeaderOnly false and DeviceType IX, which sends it to
				// the listener's IX branch, where it is matched by its text.
				GasalarmLogsTreeItem.setData("HeaderOnly", false);
				GasalarmLogsTreeItem.setData("DeviceType", Devices.IX); //$NON-NLS-1$

				// Add event log
				final TreeItem eventLogsTreeItem = new TreeItem(
						deviceHeaderTreeItem, SWT.NONE);
				eventLogsTreeItem.setText(dialogMessageResource
						.getMessage("ImportEventLog")); //$NON-NLS-1$
				eventLogsTreeItem.setData("HeaderOnly", false);
				eventLogsTreeItem.setData("DeviceType", Devices.IX); //$NON-NLS-1$

				// Add message log with inbox and outbox items
				final TreeItem messageLogsTreeItem = new TreeItem(
						deviceHeaderTreeItem, SWT.NONE);
				// The message-log item is a header; its Inbox and Outbox children open
				// switchToIXMessageLogs with Received and Sent.
				messageLogsTreeItem.setText(dialogMessageResource
						.getMessage("ImportMessagelog"));
				messageLogsTreeItem.setData("HeaderOnly", true);

				final TreeItem messageInboxTreeItem = new TreeItem(
						messageLogsTreeItem, SWT.NONE);
				messageInboxTreeItem
						.setText(dialogMessageResource.getMessage("Inbox")); //$NON-NLS-1$
				messageInboxTreeItem.setData("HeaderOnly", false);
				messageInboxTreeItem.setData("DeviceType", Devices.IX); //$NON-NLS-1$

				final TreeItem messageOutboxTreeItem = new TreeItem(
						messageLogsTreeItem, SWT.NONE);
				messageOutboxTreeItem
						.setText(dialogMessageResource.getMessage("Outbox")); //$NON-NLS-1$
				messageOutboxTreeItem.setData("HeaderOnly", false);
				messageOutboxTreeItem.setData("DeviceType", Devices.IX); //$NON-NLS-1$

				// Add Data logs
				final TreeItem DataLogsTreeItem = new TreeItem(
						deviceHeaderTreeItem, SWT.NONE);
				DataLogsTreeItem.setText(guiResourceLocator
						.getMessage("logView.DataLogsTreeItem"));//$NON-NLS-1$
				// The IX data-logs item is a header. Its serial children carry DeviceType IX, so
				// clicks on them reach the IX branch.
				DataLogsTreeItem.setData("HeaderOnly", true); //$NON-NLS-1$
				addDatalogDeviceDBTreeItems(DataLogsTreeItem, deviceType);

				// Add calibration log
				final TreeItem calLogsTreeItem = new TreeItem(
						deviceHeaderTreeItem, SWT.NONE);
				calLogsTreeItem.setText(dialogMessageResource
						.getMessage("Callog")); //$NON-NLS-1$
				calLogsTreeItem.setData("HeaderOnly", false);
				calLogsTreeItem.setData("DeviceType", Devices.IX); //$NON-NLS-1$

				// Add bump log
				final TreeItem bumpLogsTreeItem = new TreeItem(
						deviceHeaderTreeItem, SWT.NONE);
				bumpLogsTreeItem.setText(dialogMessageResource
						.getMessage("Bumplog")); //$NON-NLS-1$
				bumpLogsTreeItem.setData("HeaderOnly", false);
				bumpLogsTreeItem.setData("DeviceType", Devices.IX); //$NON-NLS-1$
				// Type IX skips the generic event, data-log and bump/cal items added below.
				continue;
			}

			// Add Event logs
			if (Devices.hasEventTable(deviceType)) {
				// An event-log item is added only for types that have an event table. It has no
				// DeviceType, so the generic branch recognises it by its text.
				final TreeItem EventLogsTreeItem = new TreeItem(
						deviceHeaderTreeItem, SWT.NONE);
				EventLogsTreeItem.setText(guiResourceLocator
						.getMessage("logView.EventLogsTreeItem"));//$NON-NLS-1$
				EventLogsTreeItem.setData("HeaderOnly", false); //$NON-NLS-1$
			}

			// Add Data logs
			if (Devices.hasDLogTable(deviceType)) {
				final TreeItem DataLogsTreeItem = new TreeItem(
						deviceHeaderTreeItem, SWT.NONE);
				DataLogsTreeItem.setText(guiResourceLocator
						.getMessage("logView.DataLogsTreeItem"));//$NON-NLS-1$
				// add tree items for each logs found in the corresponding
				// database
				if (deviceType.intValue() != Devices.ID) {
					DataLogsTreeItem.setData("HeaderOnly", true); //$NON-NLS-1$
				} else {
					DataLogsTreeItem.setData("HeaderOnly", false); //$NON-NLS-1$
				}
				addDatalogDeviceDBTreeItems(DataLogsTreeItem, deviceType);
			}

			// Add calibration/bump results
			BumpCalResultsTreeItem = new TreeItem(deviceHeaderTreeItem, SWT.NONE);
			BumpCalResultsTreeItem.setText(guiResourceLocator
					.getMessage("logView.BumpCalResultsTreeItem"));//$NON-NLS-1$
			BumpCalResultsTreeItem.setData("HeaderOnly", false);
		}

		// The all-results header appears only when SystemDao reports the named dock type enabled.
		// Its bump/cal child has the all-results label as its parent text, which
		// switchToMicrodockBumpCalResults treats as no device filter.
		if (new SystemDao()
				.isDockEnabledForDockType("MicroDock2")) {

			// Add test results from MicroDock
			final TreeItem deviceHeaderTreeItem = new TreeItem(tree, SWT.NONE);
			deviceHeaderTreeItem.setText(guiResourceLocator
					.getMessage("logView.AllResultsTreeItem"));
			deviceHeaderTreeItem.setExpanded(true);
			deviceHeaderTreeItem.setData("HeaderOnly", true);

			BumpCalResultsTreeItem = new TreeItem(deviceHeaderTreeItem, SWT.NONE);
			BumpCalResultsTreeItem.setText(guiResourceLocator
					.getMessage("logView.BumpCalResultsTreeItem"));//$NON-NLS-1$
			BumpCalResultsTreeItem.setExpanded(true);
			BumpCalResultsTreeItem.setData("HeaderOnly", false);
		}

		tree.redraw();
		return tree;
	}

	/**
	 * Adds one selectable child for each serial that has a datalog database for the type, using
	 * the serial as both the label and the Datalog Serial key. An empty list leaves the header
	 * with no children.
	 */
	private void addDatalogDeviceDBTreeItems(TreeItem dataLogsTreeItem,
			Integer deviceType) {
		List<String> datalogDeviceDBList = DeviceDatalogDatabaseImpl
				.getAvailableDatalogDBs(Devices.getText(deviceType));
		for (int i = 0; i < datalogDeviceDBList.size(); i++) {
			String serialNum = datalogDeviceDBList.get(i);
			TreeItem serialNumTreeItem = new TreeItem(dataLogsTreeItem, SWT.NONE);
			serialNumTreeItem.setText(serialNum);
			serialNumTreeItem.setData("Datalog Serial", serialNum); //$NON-NLS-1$
			serialNumTreeItem.setData("HeaderOnly", false);//$NON-NLS-1$
			// DeviceType is the integer id, so IX serials go to the IX branch and serials of other
			// types go to the generic serial branch.
			serialNumTreeItem.setData("DeviceType", deviceType);//$NON-NLS-1$

		}
	}

	/**
	 * Replaces a serial item's children with an Archives header followed by one item per distinct
	 * date in that serial's datalog database, then expands the item.
	 */
	private void addDatesForSerialNumber(TreeItem serialNumTreeItem,
			String deviceType, String serialNum) throws SQLException {
		// Opens the serial's database straight from the repository rather than through
		// getDatabaseImpl, so lastViewdDB is left untouched.
		Database impl = DatalogDatabaseRepository
				.getDeviceDatalogDatabaseImpl(deviceType, serialNum);
		DatalogDao datalogDao = new DatalogDao(impl);

		@SuppressWarnings("rawtypes")
		List uniqueDates = datalogDao
				.getYearMonthAndDateForDeviceType(deviceType);

		// Children are removed only after the query succeeds, so a failed query leaves the old
		// list in place.
		serialNumTreeItem.removeAll();
		TreeItem archivesItem = new TreeItem(serialNumTreeItem, SWT.NONE);
		archivesItem.setText(dialogMessageResource.getMessage("Archives")); //$NON-NLS-1$
		// The listener only checks that the archives key is non-null; the value 1 itself is never
		// read.
		archivesItem.setData("archives", 1); //$NON-NLS-1$
		archivesItem.setData("HeaderOnly", true); //$NON-NLS-1$
		for (Object date : uniqueDates) {
			TreeItem dateItem = new TreeItem(serialNumTreeItem, SWT.NONE);
			dateItem.setText((String) date);
			dateItem.setData("date", date);//$NON-NLS-1$
			dateItem.setData("HeaderOnly", false);//$NON-NLS-1$
			// The dispatch sends date items to the type-IX branch only when this value equals Devices.IX.
			dateItem.setData("DeviceType", Devices.getID(deviceType));//$NON-NLS-1$

		}
		serialNumTreeItem.setExpanded(true);
	}

	/**
	 * Replaces the children of a date item (passed in as serialNumTreeItem) with numbered session
	 * items for that date and serial.
	 */
	private void addSessionsForDateAndIXSerialNumber(TreeItem serialNumTreeItem,
			String serialNum, String date) throws SQLException {
		IXDao ixDao = new IXDao(Database.getInstance());
		List<String[]> sessions = ixDao.getSessionlogByDateAndSerialNumber(
				date, serialNum);

		serialNumTreeItem.removeAll();
		int i = 0;
		for (String[] session : sessions) {
			i++;
			TreeItem dateItem = new TreeItem(serialNumTreeItem, SWT.NONE);
			// Sessions are numbered from 1 in the order the query returns them. Example: the
			// second session is labelled with the localized Session text followed by 2.
			dateItem.setText(dialogMessageResource.getMessage("Session") + i);
			// The array from IXDao is stored as it is; switchToIXDataLogs reads positions 0, 1 and
			// 2 from it.
			dateItem.setData("Session", session);
			dateItem.setData("HeaderOnly", false);//$NON-NLS-1$
			// Keeps session items in the type-IX branch of the dispatch.
			dateItem.setData("DeviceType", Devices.IX);//$NON-NLS-1$

		}
		serialNumTreeItem.setExpanded(true);
	}

	/**
	 * Session items for type C1 carry {session id, date}, the layout switchToConnX1DataLogs reads.
	 * They are labelled "Session1", "Session2" and so on, and existing children are kept if the
	 * query fails.
	 */
	private void addSessionsForDateAndConneX1SerialNumber(
			TreeItem serialNumTreeItem, String serialNum, String date)
			throws SQLException {
		// Sessions are read from the serial's own datalog database, unlike IX sessions, which come
		// from the shared database.
		ConneX1Dao conneX1Dao = new ConneX1Dao(DatalogDatabaseRepository
				.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.C1), serialNum));

		List<Integer> sessions = conneX1Dao
				.getSessionidsByDateAndSerialNumber(date);

		serialNumTreeItem.removeAll();
		int i = 0;
		for (Integer sessionid : sessions) {
			i++;
			TreeItem dateItem = new TreeItem(serialNumTreeItem, SWT.NONE);
			dateItem.setText("Session" + i);
			// The id is converted to a string to fit the String[] layout, and date is the
			// timestamp string passed in by the caller.
			dateItem.setData("Session", new String[] { String.valueOf(sessionid), date });
			dateItem.setData("HeaderOnly", false);//$NON-NLS-1$
			// DeviceType C1 keeps these items out of the IX branch, so the generic Session block
			// handles them.
			dateItem.setData("DeviceType", Devices.C1);//$NON-NLS-1$

		}
		serialNumTreeItem.setExpanded(true);
	}

	/**
	 * Logs the database URL of the current content provider; it does nothing while content is
	 * null.
	 */
	protected void logDatabaseLocation() {
		if (content != null) {
			log.info("Using database " + content.getDatabaseURL());
		}
	}

	/**
	 * Switches the table to use the MD Bump/Calibration logs.
	 */
	protected void switchToMicrodockBumpCalResults(final String logDevice) {
		// Clearing displayingDataLogs makes getDatabaseImpl return the superclass database, which
		// holds the shared IntellidoXTestResults table read here.
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					// An explicit list of five sensors and five inlets, including the device-wide
					// STEL-period columns; every name has to exist in the table.
					String[] tableColumnNames = new String[] { "TestDateTime",
							"SerialNumber", "Test", "TestResult", "DeviceUser",
							"Supervisor", "DeviceStatus", "ReprogramStatus",
							"DeviceType", "Location", "MDSerialNumber",
							"MDLocation", "LastCal", "NextCal", "LastBump",
							"NextBump", "DataLogInterval", "STELPeriod",
							"H2SSTELPeriod", "COSSTELPeriod", "PumpEnabled",
							"AudioSensors", "VideoSensors", "Sensor1Type",
							"Sensor1ZeroStatus", "Sensor1Result",
							"Sensor1FinalReading", "Sensor1LowAlarm",
							"Sensor1HighAlarm", "Sensor1STELAlarm",
							"Sensor1TWAAlarm", "Sensor1NextCalibrationDue",
							"Sensor2Type", "Sensor2ZeroStatus", "Sensor2Result",
							"Sensor2FinalReading", "Sensor2LowAlarm",
							"Sensor2HighAlarm", "Sensor2STELAlarm",
							"Sensor2TWAAlarm", "Sensor2NextCalibrationDue",
							"Sensor3Type", "Sensor3ZeroStatus", "Sensor3Result",
							"Sensor3FinalReading", "Sensor3LowAlarm",
							"Sensor3HighAlarm", "Sensor3STELAlarm",
							"Sensor3TWAAlarm", "Sensor3NextCalibrationDue",
							"Sensor4Type", "Sensor4ZeroStatus", "Sensor4Result",
							"Sensor4FinalReading", "Sensor4LowAlarm",
							"Sensor4HighAlarm", "Sensor4STELAlarm",
							"Sensor4TWAAlarm", "Sensor4NextCalibrationDue",
							"Sensor5Type", "Sensor5ZeroStatus", "Sensor5Result",
							"Sensor5FinalReading", "Sensor5LowAlarm",
							"Sensor5HighAlarm", "Sensor5STELAlarm",
							"Sensor5TWAAlarm", "Sensor5NextCalibrationDue",
							"Inlet1Concentration", "Inlet1Type", "Inlet1Notes",
							"Inlet1Used", "Inlet2Concentration", "Inlet2Type",
							"Inlet2Notes", "Inlet2Used", "Inlet3Concentration",
							"Inlet3Type", "Inlet3Notes", "Inlet3Used",
							"Inlet4Concentration", "Inlet4Type", "Inlet4Notes",
							"Inlet4Used", "Inlet5Concentration", "Inlet5Type",
							"Inlet5Notes", "Inlet5Used", "Definable1",
							"Definable2", "Definable3", "Definable4",
							"TestNotes", "UserEmail", "SupervisorEmail",
							"DockType" };
					SqlSelectQuery query = new SqlSelectQuery(
							"IntellidoXTestResults", Arrays
									.asList(tableColumnNames));
					// The first condition has an empty connector and each later one begins with
					// AND, so conditions must be added in this order.
					query.addWhereCondition(new SqlSelectQuery.WhereCondition("",
							"DockType='MicroDock2'"));
					// Types MC and MC2 match DEVICETYPE by prefix, e.g. a logDevice of "X" also
					// matches "X2". Other types must match exactly. A null logDevice or the
					// all-results label adds no filter, which shows every MicroDock2 result.
					if (logDevice != null
							&& (logDevice.equals(Devices.getText(Devices.MC)) || logDevice
									.equals(Devices.getText(Devices.MC2)))) {
						query
								.addWhereCondition(new SqlSelectQuery.WhereCondition("AND ",
										"DEVICETYPE like '" + logDevice + "%'"));
					} else if (logDevice != null
							&& !logDevice
									.equals(guiResourceLocator
											.getMessage("logView.AllResultsTreeItem"))) {
						query.addWhereCondition(new SqlSelectQuery.WhereCondition("AND ",
								"DEVICETYPE='" + logDevice + "'"));
					}
					pageFilterBar.setShowDaysAgo(true);
					// Views on shared tables call setContentQuery; data-log and IX views call
					// attemptSetContentQuery.
					setContentQuery(query, new String[] { "ID" }, false);
					pageFilterBar.selectNoFilterApplied();
					// Unlike most views, this one logs the database location inside the runnable,
					// and only when no exception was thrown.
					logDatabaseLocation();
				} catch (Exception e) {
					// Any failure while building or setting the query shows an error dialog; the
					// table stays visible.
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
	}

	/**
	 * Switches the table to use the Intellidox Bump/Calibration logs.
	 */
	protected void switchToIntellidoXBumpCalResults(final String logDevice) {
		// Clearing the flag makes getDatabaseImpl return the superclass database for this query.
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					// A six-sensor list with test limits, per-sensor STEL and TWA periods and
					// firmware and board versions, without the device-wide STEL-period columns.
					String[] tableColumnNames = new String[] { "TestDateTime",
							"SerialNumber", "Test", "TestResult", "DeviceUser",
							"Supervisor", "DeviceStatus",
							"DeviceFirmwareVersion",
							"DeviceHardwareVersion", "DockFirmwareVersion",
							"DockMainBoardVersion",
							"DockUIBoardVersion", "DockRouterBoardVersion",
							"DockSensorBoardVersion", "ReprogramStatus",
							"UnitConfigUpdateStatus", "DeviceType", "Location",
							"MDSerialNumber", "MDLocation", "CSABumpTest",
							"LastBump", "NextBump", "LastCal", "NextCal",
							"DataLogInterval", "AudioSensors", "VideoSensors",
							"IntelliFlashResult", "ViberatorResult",
							"Sensor1Type", "Sensor1ZeroStatus", "Sensor1Result",
							"Sensor1FinalReading", "Sensor1LowerTestLimit",
							"Sensor1UpperTestLimit", "Sensor1LowAlarm",
							"Sensor1HighAlarm", "Sensor1STELAlarm",
							"Sensor1TWAAlarm", "Sensor1STELPeriod",
							"Sensor1TWAPeriod",
							"Sensor1NextCalibrationDue", "Sensor2Type",
							"Sensor2ZeroStatus", "Sensor2Result",
							"Sensor2FinalReading", "Sensor2LowerTestLimit",
							"Sensor2UpperTestLimit", "Sensor2LowAlarm",
							"Sensor2HighAlarm", "Sensor2STELAlarm",
							"Sensor2TWAAlarm", "Sensor2STELPeriod",
							"Sensor2TWAPeriod",
							"Sensor2NextCalibrationDue", "Sensor3Type",
							"Sensor3ZeroStatus", "Sensor3Result",
							"Sensor3FinalReading", "Sensor3LowerTestLimit",
							"Sensor3UpperTestLimit", "Sensor3LowAlarm",
							"Sensor3HighAlarm", "Sensor3STELAlarm",
							"Sensor3TWAAlarm", "Sensor3STELPeriod",
							"Sensor3TWAPeriod",
							"Sensor3NextCalibrationDue", "Sensor4Type",
							"Sensor4ZeroStatus", "Sensor4Result",
							"Sensor4FinalReading", "Sensor4LowerTestLimit",
							"Sensor4UpperTestLimit", "Sensor4LowAlarm",
							"Sensor4HighAlarm", "Sensor4STELAlarm",
							"Sensor4TWAAlarm", "Sensor4STELPeriod",
							"Sensor4TWAPeriod",
							"Sensor4NextCalibrationDue", "Sensor5Type",
							"Sensor5ZeroStatus", "Sensor5Result",
							"Sensor5FinalReading", "Sensor5LowerTestLimit",
							"Sensor5UpperTestLimit", "Sensor5LowAlarm",
							"Sensor5HighAlarm", "Sensor5STELAlarm",
							"Sensor5TWAAlarm", "Sensor5STELPeriod",
							"Sensor5TWAPeriod",
							"Sensor5NextCalibrationDue", "Sensor6Type",
							"Sensor6ZeroStatus", "Sensor6Result",
							"Sensor6FinalReading", "Sensor6LowerTestLimit",
							"Sensor6UpperTestLimit", "Sensor6LowAlarm",
							"Sensor6HighAlarm", "Sensor6STELAlarm",
							"Sensor6TWAAlarm", "Sensor6STELPeriod",
							"Sensor6TWAPeriod",
							"Sensor6NextCalibrationDue", "Inlet1Concentration",
							"Inlet1Type", "Inlet1Notes", "Inlet1Used",
							"Inlet2Concentration", "Inlet2Type", "Inlet2Notes",
							"Inlet2Used", "Inlet3Concentration", "Inlet3Type",
							"Inlet3Notes", "Inlet3Used", "Inlet4Concentration",
							"Inlet4Type", "Inlet4Notes", "Inlet4Used",
							"Definable1", "Definable2", "Definable3",
							"Definable4", "TestNotes", "UserEmail",
							"SupervisorEmail",
							"DockType",
							"ShipConfigMode", "HibernateModeResult" };
					SqlSelectQuery query = new SqlSelectQuery(
							"IntellidoXTestResults", Arrays
									.asList(tableColumnNames));
					// Only results from the type-ID dock. A logDevice other than type ID narrows
					// this further by DEVICETYPE.
					query
							.addWhereCondition(new SqlSelectQuery.WhereCondition("", "DockType='"
									+ Devices.getText(Devices.ID)
									+ "'"));

					// Example: a logDevice equal to the type-ID text adds no further condition;
					// the type-C1 text adds AND DEVICETYPE with that text.
					if (logDevice != null
							&& !logDevice.equals(Devices.getText(Devices.ID))) {
						query.addWhereCondition(new SqlSelectQuery.WhereCondition("AND ",
								"DEVICETYPE='" + logDevice + "'"));
					}
					query.setOrderByClause("TestDateTime", false);

					pageFilterBar.setShowDaysAgo(true);
					setContentQuery(query, new String[] { "ID" }, false);
					pageFilterBar.selectNoFilterApplied();
					logDatabaseLocation();
				} catch (Exception e) {
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
	}

	/**
	 * Switches the table to use the calibration/bump logs.
	 */
	protected void switchToBumpCalResults(final String logDevice) {
		// Serves the device types the listener routes here; the column list and device filter both
		// depend on logDevice.
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					String[] tableColumnNames;
					// Types MC and MC2 add H2SSTELPeriod and COSSTELPeriod. Type BR drops the STEL
					// and TWA columns for sensors 1 and 4 and keeps only the next-calibration-due
					// column for sensor 6. Every other type uses the full six-sensor list.
					if (logDevice != null
							&& (logDevice.equals(Devices.getText(Devices.MC))
							|| logDevice.equals(Devices.getText(Devices.MC2)))) {
						tableColumnNames = new String[] { "TestDateTime",
								"SerialNumber", "Test", "TestResult",
								"DeviceUser", "Supervisor", "DeviceStatus",
								"DeviceFirmwareVersion",
								"DeviceHardwareVersion",
								"DockFirmwareVersion", "DockMainBoardVersion",
								"DockUIBoardVersion",
								"DockRouterBoardVersion",
								"DockSensorBoardVersion", "ReprogramStatus",
								"UnitConfigUpdateStatus", "DeviceType",
								"Location", "MDSerialNumber", "MDLocation",
								"CSABumpTest", "LastBump", "NextBump",
								"LastCal", "NextCal", "DataLogInterval",
								"H2SSTELPeriod",
								"COSSTELPeriod", "AudioSensors",
								"VideoSensors", "IntelliFlashResult",
								"ViberatorResult", "Sensor1Type",
								"Sensor1ZeroStatus", "Sensor1Result",
								"Sensor1FinalReading", "Sensor1LowerTestLimit",
								"Sensor1UpperTestLimit", "Sensor1LowAlarm",
								"Sensor1HighAlarm", "Sensor1STELAlarm",
								"Sensor1TWAAlarm", "Sensor1STELPeriod",
								"Sensor1TWAPeriod",
								"Sensor1NextCalibrationDue", "Sensor2Type",
								"Sensor2ZeroStatus", "Sensor2Result",
								"Sensor2FinalReading", "Sensor2LowerTestLimit",
								"Sensor2UpperTestLimit", "Sensor2LowAlarm",
								"Sensor2HighAlarm", "Sensor2STELAlarm",
								"Sensor2TWAAlarm", "Sensor2STELPeriod",
								"Sensor2TWAPeriod",
								"Sensor2NextCalibrationDue", "Sensor3Type",
								"Sensor3ZeroStatus", "Sensor3Result",
								"Sensor3FinalReading", "Sensor3LowerTestLimit",
								"Sensor3UpperTestLimit", "Sensor3LowAlarm",
								"Sensor3HighAlarm", "Sensor3STELAlarm",
								"Sensor3TWAAlarm", "Sensor3STELPeriod",
								"Sensor3TWAPeriod",
								"Sensor3NextCalibrationDue", "Sensor4Type",
								"Sensor4ZeroStatus", "Sensor4Result",
								"Sensor4FinalReading", "Sensor4LowerTestLimit",
								"Sensor4UpperTestLimit", "Sensor4LowAlarm",
								"Sensor4HighAlarm", "Sensor4STELAlarm",
								"Sensor4TWAAlarm", "Sensor4STELPeriod",
								"Sensor4TWAPeriod",
								"Sensor4NextCalibrationDue", "Sensor5Type",
								"Sensor5ZeroStatus", "Sensor5Result",
								"Sensor5FinalReading", "Sensor5LowerTestLimit",
								"Sensor5UpperTestLimit", "Sensor5LowAlarm",
								"Sensor5HighAlarm", "Sensor5STELAlarm",
								"Sensor5TWAAlarm", "Sensor5STELPeriod",
								"Sensor5TWAPeriod",
								"Sensor5NextCalibrationDue", "Sensor6Type",
								"Sensor6ZeroStatus", "Sensor6Result",
								"Sensor6FinalReading", "Sensor6LowerTestLimit",
								"Sensor6UpperTestLimit", "Sensor6LowAlarm",
								"Sensor6HighAlarm", "Sensor6STELAlarm",
								"Sensor6TWAAlarm", "Sensor6STELPeriod",
								"Sensor6TWAPeriod",
								"Sensor6NextCalibrationDue",
								"Inlet1Concentration", "Inlet1Type",
								"Inlet1Notes", "Inlet1Used",
								"Inlet2Concentration", "Inlet2Type",
								"Inlet2Notes", "Inlet2Used",
								"Inlet3Concentration", "Inlet3Type",
								"Inlet3Notes", "Inlet3Used",
								"Inlet4Concentration", "Inlet4Type",
								"Inlet4Notes", "Inlet4Used", "Definable1",
								"Definable2", "Definable3", "Definable4",
								"TestNotes", "UserEmail", "SupervisorEmail",
								"DockType",
								"ShipConfigMode", "HibernateModeResult" };

					} else if (logDevice != null
							&& logDevice.equals(Devices.getText(Devices.BR))) {
						tableColumnNames = new String[] { "TestDateTime",
								"SerialNumber", "Test", "TestResult",
								"DeviceUser", "Supervisor", "DeviceStatus",
								"DeviceFirmwareVersion",
								"DeviceHardwareVersion",
								"DockFirmwareVersion", "DockMainBoardVersion",
								"DockUIBoardVersion",
								"DockRouterBoardVersion",
								"DockSensorBoardVersion", "ReprogramStatus",
								"UnitConfigUpdateStatus", "DeviceType",
								"Location", "MDSerialNumber", "MDLocation",
								"CSABumpTest", "LastBump", "NextBump",
								"LastCal", "NextCal", "DataLogInterval",
								"AudioSensors", "VideoSensors",
								"IntelliFlashResult", "ViberatorResult",
								"Sensor1Type", "Sensor1ZeroStatus",
								"Sensor1Result", "Sensor1FinalReading",
								"Sensor1LowerTestLimit",
								"Sensor1UpperTestLimit", "Sensor1LowAlarm",
								"Sensor1HighAlarm", "Sensor1NextCalibrationDue",
								"Sensor2Type", "Sensor2ZeroStatus",
								"Sensor2Result", "Sensor2FinalReading",
								"Sensor2LowerTestLimit",
								"Sensor2UpperTestLimit", "Sensor2LowAlarm",
								"Sensor2HighAlarm", "Sensor2STELAlarm",
								"Sensor2TWAAlarm", "Sensor2STELPeriod",
								"Sensor2TWAPeriod",
								"Sensor2NextCalibrationDue", "Sensor3Type",
								"Sensor3ZeroStatus", "Sensor3Result",
								"Sensor3FinalReading", "Sensor3LowerTestLimit",
								"Sensor3UpperTestLimit", "Sensor3LowAlarm",
								"Sensor3HighAlarm", "Sensor3STELAlarm",
								"Sensor3TWAAlarm", "Sensor3STELPeriod",
								"Sensor3TWAPeriod",
								"Sensor3NextCalibrationDue", "Sensor4Type",
								"Sensor4ZeroStatus", "Sensor4Result",
								"Sensor4FinalReading", "Sensor4LowerTestLimit",
								"Sensor4UpperTestLimit", "Sensor4LowAlarm",
								"Sensor4HighAlarm", "Sensor4NextCalibrationDue",
								"Sensor5Type", "Sensor5ZeroStatus",
								"Sensor5Result", "Sensor5FinalReading",
								"Sensor5LowerTestLimit",
								"Sensor5UpperTestLimit", "Sensor5LowAlarm",
								"Sensor5HighAlarm", "Sensor5STELAlarm",
								"Sensor5TWAAlarm", "Sensor5STELPeriod",
								"Sensor5TWAPeriod",
								"Sensor5NextCalibrationDue",
								"Sensor6NextCalibrationDue",
								"Inlet1Concentration", "Inlet1Type",
								"Inlet1Notes", "Inlet1Used",
								"Inlet2Concentration", "Inlet2Type",
								"Inlet2Notes", "Inlet2Used",
								"Inlet3Concentration", "Inlet3Type",
								"Inlet3Notes", "Inlet3Used",
								"Inlet4Concentration", "Inlet4Type",
								"Inlet4Notes", "Inlet4Used", "Definable1",
								"Definable2", "Definable3", "Definable4",
								"TestNotes", "UserEmail", "SupervisorEmail",
								"DockType",
								"ShipConfigMode", "HibernateModeResult" };

					} else {
						tableColumnNames = new String[] { "TestDateTime",
								"SerialNumber", "Test", "TestResult",
								"DeviceUser", "Supervisor", "DeviceStatus",
								"DeviceFirmwareVersion",
								"DeviceHardwareVersion",
								"DockFirmwareVersion", "DockMainBoardVersion",
								"DockUIBoardVersion",
								"DockRouterBoardVersion",
								"DockSensorBoardVersion", "ReprogramStatus",
								"UnitConfigUpdateStatus", "DeviceType",
								"Location", "MDSerialNumber", "MDLocation",
								"CSABumpTest", "LastBump", "NextBump",
								"LastCal", "NextCal", "DataLogInterval",
								"AudioSensors", "VideoSensors",
								"IntelliFlashResult", "ViberatorResult",
								"Sensor1Type", "Sensor1ZeroStatus",
								"Sensor1Result", "Sensor1FinalReading",
								"Sensor1LowerTestLimit",
								"Sensor1UpperTestLimit", "Sensor1LowAlarm",
								"Sensor1HighAlarm", "Sensor1STELAlarm",
								"Sensor1TWAAlarm", "Sensor1STELPeriod",
								"Sensor1TWAPeriod",
								"Sensor1NextCalibrationDue", "Sensor2Type",
								"Sensor2ZeroStatus", "Sensor2Result",
								"Sensor2FinalReading", "Sensor2LowerTestLimit",
								"Sensor2UpperTestLimit", "Sensor2LowAlarm",
								"Sensor2HighAlarm", "Sensor2STELAlarm",
								"Sensor2TWAAlarm", "Sensor2STELPeriod",
								"Sensor2TWAPeriod",
								"Sensor2NextCalibrationDue", "Sensor3Type",
								"Sensor3ZeroStatus", "Sensor3Result",
								"Sensor3FinalReading", "Sensor3LowerTestLimit",
								"Sensor3UpperTestLimit", "Sensor3LowAlarm",
								"Sensor3HighAlarm", "Sensor3STELAlarm",
								"Sensor3TWAAlarm", "Sensor3STELPeriod",
								"Sensor3TWAPeriod",
								"Sensor3NextCalibrationDue", "Sensor4Type",
								"Sensor4ZeroStatus", "Sensor4Result",
								"Sensor4FinalReading", "Sensor4LowerTestLimit",
								"Sensor4UpperTestLimit", "Sensor4LowAlarm",
								"Sensor4HighAlarm", "Sensor4STELAlarm",
								"Sensor4TWAAlarm", "Sensor4STELPeriod",
								"Sensor4TWAPeriod",
								"Sensor4NextCalibrationDue", "Sensor5Type",
								"Sensor5ZeroStatus", "Sensor5Result",
								"Sensor5FinalReading", "Sensor5LowerTestLimit",
								"Sensor5UpperTestLimit", "Sensor5LowAlarm",
								"Sensor5HighAlarm", "Sensor5STELAlarm",
								"Sensor5TWAAlarm", "Sensor5STELPeriod",
								"Sensor5TWAPeriod",
								"Sensor5NextCalibrationDue", "Sensor6Type",
								"Sensor6ZeroStatus", "Sensor6Result",
								"Sensor6FinalReading", "Sensor6LowerTestLimit",
								"Sensor6UpperTestLimit", "Sensor6LowAlarm",
								"Sensor6HighAlarm", "Sensor6STELAlarm",
								"Sensor6TWAAlarm", "Sensor6STELPeriod",
								"Sensor6TWAPeriod",
								"Sensor6NextCalibrationDue",
								"Inlet1Concentration", "Inlet1Type",
								"Inlet1Notes", "Inlet1Used",
								"Inlet2Concentration", "Inlet2Type",
								"Inlet2Notes", "Inlet2Used",
								"Inlet3Concentration", "Inlet3Type",
								"Inlet3Notes", "Inlet3Used",
								"Inlet4Concentration", "Inlet4Type",
								"Inlet4Notes", "Inlet4Used", "Definable1",
								"Definable2", "Definable3", "Definable4",
								"TestNotes", "UserEmail", "SupervisorEmail",
								"DockType",
								"ShipConfigMode", "HibernateModeResult" };
					}
					SqlSelectQuery query = new SqlSelectQuery(
							"IntellidoXTestResults", Arrays
									.asList(tableColumnNames));

					// The opening parenthesis in this condition and the closing one in the next
					// group the two dock types together, so any AND condition added later applies
					// to both. Example: type BC gives (DockType='<ID text>' OR DockType='<second
					// dock>') AND DEVICETYPE='<BC text>'.
					query.addWhereCondition(new SqlSelectQuery.WhereCondition("", "(DockType='"
							+ Devices.getText(Devices.ID) + "'"));
					query.addWhereCondition(new SqlSelectQuery.WhereCondition("OR ",
							"DockType='MicroDock2')"));
					// Types MC and MC2 are picked out by serial numbers starting with KA rather than
					// by DEVICETYPE. Type ID adds no device filter.
					if (logDevice != null) {
						if (logDevice.equals(Devices.getText(Devices.MC))
								|| logDevice.equals(Devices.getText(Devices.MC2))) {
							query
									.addWhereCondition(new SqlSelectQuery.WhereCondition(
											"AND ", "SerialNumber like 'KA%'"));
						} else if (!logDevice.equals(Devices.getText(Devices.ID))) {
							query.addWhereCondition(new SqlSelectQuery.WhereCondition("AND ",
									"DEVICETYPE='" + logDevice + "'"));
						}
					}

					query.setOrderByClause("TestDateTime", false);

					pageFilterBar.setShowDaysAgo(true);
					setContentQuery(query, new String[] { "ID" }, false);
					pageFilterBar.selectNoFilterApplied();
					logDatabaseLocation();
				} catch (Exception e) {
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
	}

	/**
	 * Switches the table to use the Intellidox data logs.
	 */
	protected void switchToIntellidoXDatalogs() {
		// Reached only from type ID's selectable data-logs item; the flag is cleared so the
		// superclass database is used.
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					// No column list, where clause or device filter; the filter bar alone narrows
					// the rows.
					SqlSelectQuery query = new SqlSelectQuery(
							"IntellidoXDataLog");
					pageFilterBar.setShowDaysAgo(true);
					setContentQuery(query, new String[] { "ID" }, false);
					pageFilterBar.selectNoFilterApplied();
					logDatabaseLocation();
				} catch (Exception e) {
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
	}

	/**
	 * Switches the table to use the event logs.
	 */
	protected void switchToEventLogs(final String logDevice) {
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					SqlSelectQuery query = null;
					// Type BC gets an explicit column list. Other types read their whole event
					// table, named by Devices for the type's id.
					if (logDevice.equals(Devices.getText(Devices.BC))) {
						String[] tableColumnNames = {
								"SerialNumber",
								"FirmwareVersion",
								"StartTime",
								"UtcStartTime",
								"RemainingMinutes",
								"LifeRemaining",
								"SensorType",
								"EventType",
								"Peak",
								"Duration",
								"LowSetPoint",
								"HighSetPoint",
								"TotalAlarmTime",
								"TotalEvents",
								"DeviceStatus",
								"DeviceUser",
								"Supervisor",
								"Location",
								"Definable1",
								"Definable2",
								"Definable3",
								"Definable4",
								"UserEmail",
								"SupervisorEmail",
										"RemainingHibernateTime" };

						List<String> columnList = new ArrayList<String>(Arrays
								.asList(tableColumnNames));
						// With system config setting 1, two extra columns are appended at the end
						// of the type-BC list.
						if (SecurityModel.getSystemConfigSetting() == 1) {
							columnList.add("Temperature");
							columnList.add("BatteryVoltageInAlarm");
						}
						query = new SqlSelectQuery("BCEvents", columnList);

					} else {
						query = new SqlSelectQuery(Devices
								.getEventTableName(Devices.getID(logDevice)));
					}

					// Types MC and MC2 are limited to serial numbers starting with KA.
					if (logDevice.equals(Devices.getText(Devices.MC))
							|| logDevice.equals(Devices.getText(Devices.MC2))) {
						// This condition has no connector argument, unlike the AND conditions in
						// the bump/cal views; it is the only condition on this query.
						query
								.addWhereCondition(new SqlSelectQuery.WhereCondition(
										"SerialNumber like 'KA%'"));
					}
					pageFilterBar.setShowDaysAgo(true);
					setContentQuery(query, new String[] { "ID" }, false);
					pageFilterBar.selectNoFilterApplied();
				} catch (Exception e) {
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
		// Called after showWhile returns, so it runs even when the query failed.
		logDatabaseLocation();
	}

	/**
	 * Reads IXEventLog from the superclass database with a fixed list of table-qualified columns
	 * and no join.
	 */
	protected void switchToIXEventLogs() {
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					String[] tableColumnNames = { "IXEventLog.SerialNumber",
							"IXEventLog.StartTime", "IXEventLog.EventType",
							"IXEventLog.EventDescription",
							"IXEventLog.EventDetail", "IXEventLog.GasType",
							"IXEventLog.MeasurementUnit",
							"IXEventLog.OperatorName",
							"IXEventLog.Location", "IXEventLog.UserNotes" };
					SqlSelectQuery query = new SqlSelectQuery("IXEventLog",
							Arrays.asList(tableColumnNames));
					pageFilterBar.setShowDaysAgo(true);
					// The IX views all pass DeviceSessionId as the second argument.
					attemptSetContentQuery(query,
							new String[] { "DeviceSessionId" }, false);

					pageFilterBar.selectNoFilterApplied();
				} catch (Exception e) {
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
		logDatabaseLocation();
	}

	/**
	 * Gas-alarm summary for every IX device, joined to the session log to pick up operator name
	 * and location.
	 */
	protected void switchToIXGasAlarmEventLogs() {
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					// Matches each alarm to the session row with the same serial and session id
					// whose time span contains the alarm's start. An alarm with no such row is
					// left out; one inside two overlapping session spans appears twice.
					String[] whereClause = {
							"IXGasAlarmLog.SerialNumber = IXSessionLog.SerialNumber",
							"and IXGasAlarmLog.DeviceSessionId = IXSessionLog.DeviceSessionId",
							"and IXGasAlarmLog.StartTime >= IXSessionLog.StartTime",
							"and IXGasAlarmLog.StartTime <= IXSessionLog.EndTime" };
					String[] tableColumnNames = {
							"IXGasAlarmLog.SerialNumber",
							"IXGasAlarmLog.StartTime",
							"IXGasAlarmLog.EndTime", "IXGasAlarmLog.Duration",
							"IXGasAlarmLog.GasType", "IXGasAlarmLog.AlarmType",
							"IXGasAlarmLog.AlarmSubType",
							"IXGasAlarmLog.PeakReading",
							"IXGasAlarmLog.MeasurementUnit",
							"IXSessionLog.OperatorName",
							"IXSessionLog.Location", "IXGasAlarmLog.UserNotes" };
					// Both tables are given in one comma-separated string, so this where clause is
					// what joins them.
					SqlSelectQuery query = new SqlSelectQuery(
							"IXGasAlarmLog,IXSessionLog", Arrays
									.asList(tableColumnNames), whereClause);
					pageFilterBar.setShowDaysAgo(true);
					attemptSetContentQuery(query,
							new String[] { "DeviceSessionId" }, false);
					pageFilterBar.selectNoFilterApplied();
				} catch (Exception e) {
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
		logDatabaseLocation();
	}

	/**
	 * messageType is Received for the Inbox item and Sent for the Outbox item, compared against
	 * MessageType.
	 */
	protected void switchToIXMessageLogs(final String messageType) {
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					// The same session join as the gas-alarm view, keyed on DateTime, plus the
					// MessageType filter.
					String[] whereClause = {
							"IXMessageLog.SerialNumber = IXSessionLog.SerialNumber",
							"and IXMessageLog.DeviceSessionId = IXSessionLog.DeviceSessionId",
							"and IXMessageLog.DateTime >= IXSessionLog.StartTime",
							"and IXMessageLog.DateTime <= IXSessionLog.EndTime",
							"and IXMessageLog.MessageType='" + messageType
									+ "'" };
					String[] tableColumnNames = { "IXMessageLog.SerialNumber",
							"IXMessageLog.DateTime",
							"IXMessageLog.NetworkMode",
							"IXMessageLog.MessageSource",
							"IXMessageLog.MessageBody",
							"IXSessionLog.OperatorName",
							"IXSessionLog.Location" };
					SqlSelectQuery query = new SqlSelectQuery(
							"IXMessageLog,IXSessionLog", Arrays
									.asList(tableColumnNames), whereClause);
					pageFilterBar.setShowDaysAgo(true);
					attemptSetContentQuery(query,
							new String[] { "DeviceSessionId" }, false);
					pageFilterBar.selectNoFilterApplied();
				} catch (Exception e) {
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
		logDatabaseLocation();
	}

	protected void switchToIXCalLogs() {
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		// Calibration logs show the certificate button, which the selection listener hid before
		// dispatching here.
		certificateButton.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					// The session join is keyed on TestTime, with both ends of the session span
					// inclusive.
					String[] whereClause = {
							"IXCalibrationLog.SerialNumber = IXSessionLog.SerialNumber",
							"and IXCalibrationLog.DeviceSessionId = IXSessionLog.DeviceSessionId",
							"and IXCalibrationLog.TestTime >= IXSessionLog.StartTime",
							"and IXCalibrationLog.TestTime <= IXSessionLog.EndTime" };
					// For each of six channels, gas name and unit come from the session row, while
					// result, concentration, final reading and due date come from the calibration
					// row.
					String[] tableColumnNames = {
							"IXCalibrationLog.SerialNumber",
							"IXCalibrationLog.TestTime",
							"IXCalibrationLog.CalibrationType",
							"IXCalibrationLog.TestResult",

							"IXSessionLog.Channel1GasName",
							"IXCalibrationLog.Channel1Result",
							"IXCalibrationLog.Channel1CalGasConcentration",
							"IXCalibrationLog.Channel1FinalReading",
							"IXSessionLog.Channel1MeasurementUnit",
							"IXCalibrationLog.Channel1CalDueDate",

							"IXSessionLog.Channel2GasName",
							"IXCalibrationLog.Channel2Result",
							"IXCalibrationLog.Channel2CalGasConcentration",
							"IXCalibrationLog.Channel2FinalReading",
							"IXSessionLog.Channel2MeasurementUnit",
							"IXCalibrationLog.Channel2CalDueDate",

							"IXSessionLog.Channel3GasName",
							"IXCalibrationLog.Channel3Result",
							"IXCalibrationLog.Channel3CalGasConcentration",
							"IXCalibrationLog.Channel3FinalReading",
							"IXSessionLog.Channel3MeasurementUnit",
							"IXCalibrationLog.Channel3CalDueDate",

							"IXSessionLog.Channel4GasName",
							"IXCalibrationLog.Channel4Result",
							"IXCalibrationLog.Channel4CalGasConcentration",
							"IXCalibrationLog.Channel4FinalReading",
							"IXSessionLog.Channel4MeasurementUnit",
							"IXCalibrationLog.Channel4CalDueDate",

							"IXSessionLog.Channel5GasName",
							"IXCalibrationLog.Channel5Result",
							"IXCalibrationLog.Channel5CalGasConcentration",
							"IXCalibrationLog.Channel5FinalReading",
							"IXSessionLog.Channel5MeasurementUnit",
							"IXCalibrationLog.Channel5CalDueDate",

							"IXSessionLog.Channel6GasName",
							"IXCalibrationLog.Channel6Result",
							"IXCalibrationLog.Channel6CalGasConcentration",
							"IXCalibrationLog.Channel6FinalReading",
							"IXSessionLog.Channel6MeasurementUnit",
							"IXCalibrationLog.Channel6CalDueDate",

							"IXSessionLog.FLMCalGas",

							"IXSessionLog.OperatorName",
							"IXSessionLog.Location"

					};
					SqlSelectQuery query = new SqlSelectQuery(
							"IXCalibrationLog,IXSessionLog", Arrays
									.asList(tableColumnNames), whereClause);
					pageFilterBar.setShowDaysAgo(true);
					attemptSetContentQuery(query,
							new String[] { "DeviceSessionId" }, false);
					pageFilterBar.selectNoFilterApplied();
				} catch (Exception e) {
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
		logDatabaseLocation();
	}

	/**
	 * Bump logs use the same session join as calibration logs but show no certificate button.
	 */
	protected void switchToIXBumpLogs() {
		displayingDataLogs = false;
		logDeviceName = null;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					String[] whereClause = {
							"IXBumpLog.SerialNumber = IXSessionLog.SerialNumber",
							"and IXBumpLog.DeviceSessionId = IXSessionLog.DeviceSessionId",
							"and IXBumpLog.TestTime >= IXSessionLog.StartTime",
							"and IXBumpLog.TestTime <= IXSessionLog.EndTime" };
					// Each channel pairs the bump result and reading with the session's gas name
					// and unit; there is no concentration or due-date column.
					String[] tableColumnNames = { "IXBumpLog.SerialNumber",
							"IXBumpLog.TestTime",
							"IXBumpLog.BumpTestType", "IXBumpLog.TestResult",

							"IXBumpLog.Channel1Result",
							"IXBumpLog.Channel1FinalReading",
							"IXSessionLog.Channel1GasName",
							"IXSessionLog.Channel1MeasurementUnit",

							"IXBumpLog.Channel2Result",
							"IXBumpLog.Channel2FinalReading",
							"IXSessionLog.Channel2GasName",
							"IXSessionLog.Channel2MeasurementUnit",

							"IXBumpLog.Channel3Result",
							"IXBumpLog.Channel3FinalReading",
							"IXSessionLog.Channel3GasName",
							"IXSessionLog.Channel3MeasurementUnit",

							"IXBumpLog.Channel4Result",
							"IXBumpLog.Channel4FinalReading",
							"IXSessionLog.Channel4GasName",
							"IXSessionLog.Channel4MeasurementUnit",

							"IXBumpLog.Channel5Result",
							"IXBumpLog.Channel5FinalReading",
							"IXSessionLog.Channel5GasName",
							"IXSessionLog.Channel5MeasurementUnit",

							"IXBumpLog.Channel6Result",
							"IXBumpLog.Channel6FinalReading",
							"IXSessionLog.Channel6GasName",
							"IXSessionLog.Channel6MeasurementUnit",

							"IXSessionLog.OperatorName",
							"IXSessionLog.Location" };
					SqlSelectQuery query = new SqlSelectQuery(
							"IXBumpLog,IXSessionLog", Arrays
									.asList(tableColumnNames), whereClause);
					pageFilterBar.setShowDaysAgo(true);
					attemptSetContentQuery(query,
							new String[] { "DeviceSessionId" }, false);
					pageFilterBar.selectNoFilterApplied();
				} catch (Exception e) {
					ApplicationExceptionHandler
							.handle(getShell(), new FMApplicationException(e
									.getMessage()));
				}
			}
		});
		logDatabaseLocation();
	}

	/**
	 * Switches the table to the data logs of a device for a single date.
	 */
	protected void switchToDataLogs(final String logDeviceType,
			final String logDeviceName, final String date) {
		// The parameters shadow the fields of the same name, so this. is needed to store them.
		displayingDataLogs = true;
		this.logDeviceName = logDeviceName;
		this.logDeviceType = logDeviceType;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					// The date text is parsed with DateUtil's yyyyMMdd helper, and the next day is
					// computed from the result.
					Date datetime = DateUtil
							.getDateFromyyyyMMddFormat(date);
					Date nextDate = DateUtil.addDays(datetime, 1);
					// A half-open one-day window. Example: date D gives LogTime >= ts(D) and
					// LogTime < ts(D+1), with ts being DateUtil.getTimestampString.
					String[] whereClause = {
							"LogTime >= '" + DateUtil.getTimestampString(date)
									+ "'",
							"and LogTime < '"
									+ DateUtil.getTimestampString(nextDate)
									+ "'" };
					String tableName = Devices.getDLogTableName(Devices
							.getID(logDeviceType));
					// All columns by default; type BR swaps in a fixed list.
					String[] tableColumnNames = { "*" };
					SqlSelectQuery query = null;

					if (logDeviceType.equals(Devices.getText(Devices.BR))) {
						// This type-BR list has no EventType or RecordType, so it matches the
						// two-argument version's list when system config setting is not 1.
						tableColumnNames = new String[] { "SerialNumber",
								"LogTime", "LogType", "UnitStatus",
								"Slot1_SensorType", "Slot1_Status",
								"Slot1_GasReading", "Slot2_SensorType",
								"Slot2_Status", "Slot2_GasReading",
								"Slot2_STELReading", "Slot2_TWAReading",
								"Slot3_SensorType", "Slot3_Status",
								"Slot3_GasReading", "Slot3_STELReading",
								"Slot3_TWAReading", "Slot4_SensorType",
								"Slot4_Status", "Slot4_GasReading",
								"Slot5_SensorType", "Slot5_Status",
								"Slot5_GasReading", "Slot5_STELReading",
								"Slot5_TWAReading", "Temperature",
								"BatteryReading", "UnitOptions", "LogInterval",
								"Language", "Slot1_Options", "Slot1_LowAlarm",
								"Slot1_HighAlarm", "Slot1_CalInterval",
								"Slot1_BumpInterval", "Slot1_DaysSinceLastCal",
								"Slot1_DaysSinceLastBump", "Slot2_Options",
								"Slot2_LowAlarm", "Slot2_HighAlarm",
								"Slot2_TWAAlarm", "Slot2_STELAlarm",
								"Slot2_TWAAvgPeriod", "Slot2_STELAvgPeriod",
								"Slot2_CalInterval", "Slot2_BumpInterval",
								"Slot2_DaysSinceLastCal",
								"Slot2_DaysSinceLastBump", "Slot3_Options",
								"Slot3_LowAlarm", "Slot3_HighAlarm",
								"Slot3_TWAAlarm", "Slot3_STELAlarm",
								"Slot3_TWAAvgPeriod", "Slot3_STELAvgPeriod",
								"Slot3_CalInterval", "Slot3_BumpInterval",
								"Slot3_DaysSinceLastCal",
								"Slot3_DaysSinceLastBump", "Slot4_Options",
								"Slot4_LowAlarm", "Slot4_HighAlarm",
								"Slot4_CalInterval", "Slot4_BumpInterval",
								"Slot4_DaysSinceLastCal",
								"Slot4_DaysSinceLastBump",
								"Slot4_CorrectionFactorLEL", "Slot4_LELGasType",
								"PercentageOfCH4", "Slot5_Options",
								"Slot5_LowAlarm", "Slot5_HighAlarm",
								"Slot5_TWAAlarm", "Slot5_STELAlarm",
								"Slot5_TWAAvgPeriod", "Slot5_STELAvgPeriod",
								"Slot5_CalInterval", "Slot5_BumpInterval",
								"Slot5_DaysSinceLastCal",
								"Slot5_DaysSinceLastBump",
								"Slot5_CorrectionFactoVOC", "Slot5_VOCGasType",
								"OperatorID", "LocationID", "BatteryPackSN",
								"BatteryPackHardwareRevision"

						};
					}

					// The table name comes from Devices for every type, BR included, while the
					// two-argument version names BroncoDataLog directly for BR.
					query = new SqlSelectQuery(tableName, Arrays
							.asList(tableColumnNames), whereClause);
					pageFilterBar.setShowDaysAgo(false);
					// Type IX passes the climate columns as the second argument. Other types pass
					// Selected_Location instead.
					if (logDeviceType.equals(Devices.getText(Devices.IX))) {
						attemptSetContentQuery(query, new String[] { "ID",
								"DeviceSessionId", "Temperature",
								"RelativeHumidity", "HeatIndex" }, false);
					} else {
						attemptSetContentQuery(query, new String[] { "ID",
								"DeviceSessionId", "Selected_Location" }, false);
					}
				} catch (SQLException e) {
					log.error("Error querying datalogs", e);
					switchToNoDisplayedLogs();
					ApplicationExceptionHandler.handle(getShell(),
							new FMApplicationException(e.getMessage()));
				} catch (BadSqlGrammarException e) {
					// BadSqlGrammarException is an unchecked Spring exception; catching it here
					// clears the view instead of letting it escape showWhile. Other unchecked
					// exceptions are not caught.
					log.error("Bad SQL Grammer", e);
					switchToNoDisplayedLogs();
					ApplicationExceptionHandler.handle(getShell(),
							new FMApplicationException(e.getMessage()));

				}
				pageFilterBar.selectNoFilterApplied();
			}
		});
		logDatabaseLocation();
	}

	/**
	 * Switches the table to all data logs of a device.
	 */
	protected void switchToDataLogs(final String logDeviceType,
			final String logDeviceName) {
		// Whole-database view of one serial; setShowDaysAgo is true here, unlike the single-day
		// view.
		displayingDataLogs = true;
		this.logDeviceName = logDeviceName;
		this.logDeviceType = logDeviceType;
		ktable.setVisible(true);
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					String dLogTableName = Devices.getDLogTableName(Devices
							.getID(logDeviceType));
					// getDatabaseImpl is called after displayingDataLogs is set, so it shuts down
					// the previous per-serial database and opens the one for this type and serial.
					DatabaseInserter inserter = new DatabaseInserter(
							getDatabaseImpl());
					inserter.prepare(dLogTableName, DBTableMgr
							.getTableColumnDefinitions(dLogTableName),
							DBTableMgr.getConstraints(dLogTableName),
							"LogTime_idx", new String[] { "LogTime" });
					SqlSelectQuery query = null;

					if (logDeviceType.equals(Devices.getText(Devices.BR))) {
						String[] tableColumnNames = null;
						// With system config setting 1, the type-BR list adds EventType and
						// RecordType after LogType. Otherwise the two lists are the same.
						if (SecurityModel.getSystemConfigSetting() == 1) {
							tableColumnNames = new String[] { "SerialNumber",
									"LogTime", "LogType", "EventType",
									"RecordType", "UnitStatus",
									"Slot1_SensorType", "Slot1_Status",
									"Slot1_GasReading", "Slot2_SensorType",
									"Slot2_Status", "Slot2_GasReading",
									"Slot2_STELReading", "Slot2_TWAReading",
									"Slot3_SensorType", "Slot3_Status",
									"Slot3_GasReading", "Slot3_STELReading",
									"Slot3_TWAReading", "Slot4_SensorType",
									"Slot4_Status", "Slot4_GasReading",
									"Slot5_SensorType", "Slot5_Status",
									"Slot5_GasReading", "Slot5_STELReading",
									"Slot5_TWAReading", "Temperature",
									"BatteryReading", "UnitOptions",
									"LogInterval", "Language", "Slot1_Options",
									"Slot1_LowAlarm", "Slot1_HighAlarm",
									"Slot1_CalInterval", "Slot1_BumpInterval",
									"Slot1_DaysSinceLastCal",
									"Slot1_DaysSinceLastBump", "Slot2_Options",
									"Slot2_LowAlarm", "Slot2_HighAlarm",
									"Slot2_TWAAlarm", "Slot2_STELAlarm",
									"Slot2_TWAAvgPeriod", "Slot2_STELAvgPeriod",
									"Slot2_CalInterval", "Slot2_BumpInterval",
									"Slot2_DaysSinceLastCal",
									"Slot2_DaysSinceLastBump", "Slot3_Options",
									"Slot3_LowAlarm", "Slot3_HighAlarm",
									"Slot3_TWAAlarm", "Slot3_STELAlarm",
									"Slot3_TWAAvgPeriod", "Slot3_STELAvgPeriod",
									"Slot3_CalInterval", "Slot3_BumpInterval",
									"Slot3_DaysSinceLastCal",
									"Slot3_DaysSinceLastBump", "Slot4_Options",
									"Slot4_LowAlarm", "Slot4_HighAlarm",
									"Slot4_CalInterval", "Slot4_BumpInterval",
									"Slot4_DaysSinceLastCal",
									"Slot4_DaysSinceLastBump",
									"Slot4_CorrectionFactorLEL",
									"Slot4_LELGasType", "PercentageOfCH4",
									"Slot5_Options", "Slot5_LowAlarm",
									"Slot5_HighAlarm", "Slot5_TWAAlarm",
									"Slot5_STELAlarm", "Slot5_TWAAvgPeriod",
									"Slot5_STELAvgPeriod", "Slot5_CalInterval",
									"Slot5_BumpInterval",
									"Slot5_DaysSinceLastCal",
									"Slot5_DaysSinceLastBump",
									"Slot5_CorrectionFactoVOC",
									"Slot5_VOCGasType", "OperatorID",
									"LocationID", "BatteryPackSN",
									"BatteryPackHardwareRevision"

							};
						} else {
							tableColumnNames = new String[] { "SerialNumber",
									"LogTime", "LogType", "UnitStatus",
									"Slot1_SensorType", "Slot1_Status",
									"Slot1_GasReading", "Slot2_SensorType",
									"Slot2_Status", "Slot2_GasReading",
									"Slot2_STELReading", "Slot2_TWAReading",
									"Slot3_SensorType", "Slot3_Status",
									"Slot3_GasReading", "Slot3_STELReading",
									"Slot3_TWAReading", "Slot4_SensorType",
									"Slot4_Status", "Slot4_GasReading",
									"Slot5_SensorType", "Slot5_Status",
									"Slot5_GasReading", "Slot5_STELReading",
									"Slot5_TWAReading", "Temperature",
									"BatteryReading", "UnitOptions",
									"LogInterval", "Language", "Slot1_Options",
									"Slot1_LowAlarm", "Slot1_HighAlarm",
									"Slot1_CalInterval", "Slot1_BumpInterval",
									"Slot1_DaysSinceLastCal",
									"Slot1_DaysSinceLastBump", "Slot2_Options",
									"Slot2_LowAlarm", "Slot2_HighAlarm",
									"Slot2_TWAAlarm", "Slot2_STELAlarm",
									"Slot2_TWAAvgPeriod", "Slot2_STELAvgPeriod",
									"Slot2_CalInterval", "Slot2_BumpInterval",
									"Slot2_DaysSinceLastCal",
									"Slot2_DaysSinceLastBump", "Slot3_Options",
									"Slot3_LowAlarm", "Slot3_HighAlarm",
									"Slot3_TWAAlarm", "Slot3_STELAlarm",
									"Slot3_TWAAvgPeriod", "Slot3_STELAvgPeriod",
									"Slot3_CalInterval", "Slot3_BumpInterval",
									"Slot3_DaysSinceLastCal",
									"Slot3_DaysSinceLastBump", "Slot4_Options",
									"Slot4_LowAlarm", "Slot4_HighAlarm",
									"Slot4_CalInterval", "Slot4_BumpInterval",
									"Slot4_DaysSinceLastCal",
									"Slot4_DaysSinceLastBump",
									"Slot4_CorrectionFactorLEL",
									"Slot4_LELGasType", "PercentageOfCH4",
									"Slot5_Options", "Slot5_LowAlarm",
									"Slot5_HighAlarm", "Slot5_TWAAlarm",
									"Slot5_STELAlarm", "Slot5_TWAAvgPeriod",
									"Slot5_STELAvgPeriod", "Slot5_CalInterval",
									"Slot5_BumpInterval",
									"Slot5_DaysSinceLastCal",
									"Slot5_DaysSinceLastBump",
									"Slot5_CorrectionFactoVOC",
									"Slot5_VOCGasType", "OperatorID",
									"LocationID", "BatteryPackSN",
									"BatteryPackHardwareRevision"

							};
						}
						// The type-BR column list is copied into a modifiable ArrayList before the
						// query is built.
						List<String> columnList = new ArrayList<String>(Arrays
								.asList(tableColumnNames));
						// Type BR reads BroncoDataLog by name. Other types use the table name
						// Devices gives for their id.
						query = new SqlSelectQuery("BroncoDataLog", columnList);
					} else {
						query = new SqlSelectQuery(Devices
								.getDLogTableName(Devices.getID(logDeviceType)));
					}
					pageFilterBar.setShowDaysAgo(true);
					if (logDeviceType.equals(Devices.getText(Devices.IX))) {
						attemptSetContentQuery(query, new String[] { "ID",
								"DeviceSessionId", "Temperature",
								"RelativeHumidity", "HeatIndex" }, false);
					} else {
						attemptSetContentQuery(query, new String[] { "ID",
								"DeviceSessionId", "Selected_Location" }, false);
					}
				} catch (Exception e) {
					log.error("Error querying datalogs", e);
					switchToNoDisplayedLogs();
					ApplicationExceptionHandler.handle(getShell(),
							new FMApplicationException(e.getMessage()));
				}
				pageFilterBar.selectNoFilterApplied();
			}
		});
		logDatabaseLocation();
	}

	/**
	 * Collapses the tree and displays nothing in the table.
	 */
	private void collapseTree() {
		// Collapses only the top-level items, so deeper items keep their own expanded state. It
		// also hides the table and clears the status line, but leaves the filter bar as it is.
		displayingDataLogs = false;

		for (TreeItem i : tree.getItems()) {
			i.setExpanded(false);
		}
		ktable.setVisible(false);
		statusL.setText("");
		statusL.setBackground(Display.getCurrent().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
	}

	/**
	 * Empty view: hides the filter bar and the table and resets the status label. logDeviceType,
	 * logDeviceName and logDate are left unchanged, so the getters still report the last
	 * selection.
	 */
	private void switchToNoDisplayedLogs() {
		displayingDataLogs = false;
		pageFilterBar.setVisible(false);
		ktable.setVisible(false);
		statusL.setText("");
		statusL.setBackground(Display.getCurrent().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
	}

	/**
	 * Guards against a missing export-multiple button, the same check the constructor makes before
	 * attaching its listener.
	 */
	private void showExportMultiButton(boolean visible) {
		if (exportMultiButton != null) {
			if (visible) {
				exportMultiButton.setVisible(true);
			} else if (!visible) {
				exportMultiButton.setVisible(false);
			}
		}

	}

	@Override
	protected DatabaseContentProvider getContentProvider() throws SQLException,
			Database.DatabaseBusyException {
		// Only delegates to the superclass; the data-log choice happens in getDatabaseImpl.
		return super.getContentProvider();
	}

	/**
	 * Chooses the database behind the table: the superclass one when no data logs are shown,
	 * otherwise the datalog database for logDeviceType and logDeviceName. Every call in data-log
	 * mode shuts down the previous instance first, even when type and serial are unchanged, so an
	 * earlier returned instance has been shut down by the time the next call returns.
	 */
	@Override
	protected Database getDatabaseImpl() throws SQLException,
			Database.DatabaseBusyException {
		if (!displayingDataLogs) {
			return super.getDatabaseImpl();
		}

		if (lastViewdDB != null) {
			lastViewdDB.cleanShutdown();
		}
		lastViewdDB = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(
				this.logDeviceType, this.logDeviceName);

		return lastViewdDB;
	}

	/**
	 * Rebuilds the tree, hides the action buttons and clears the status line.
	 */
	@Override
	public void updateData() {
		// Rebuilds the tree from scratch, which disposes every old item, including the one
		// serialNumberTreeItem refers to.
		deviceDataTree.removeAll();
		// This also stores deviceDataTree in the tree field and reassigns BumpCalResultsTreeItem.
		addDeviceTVTreeElements(deviceDataTree);
		deviceDataTree.redraw();

		// No item is selected in the rebuilt tree, so every action button is hidden; the table's
		// content and the page state fields are left as they were.
		certificateButton.setVisible(false);
		detailsMenuItem.setEnabled(false);
		removeButton.setVisible(false);
		chartButton.setVisible(false);
		archiveButton.setVisible(false);
		showExportMultiButton(false);

		statusL.setText("");
		statusL.setBackground(Display.getCurrent().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
	}

	/**
	 * Selects no item: it collapses the top-level items and shows an empty view.
	 */
	public void selectDefaultTreeItem() {
		collapseTree();
		switchToNoDisplayedLogs();
	}

	/**
	 * These static finals are read from dialogMessageResource when the class is initialised,
	 * before any constructor runs, so that resource has to be a static field.
	 */
	static final String REMOVE_CONFIRM_QUERY = dialogMessageResource
			.getMessage("REMOVE_CONFIRM_QUERY");
	static final String REMOVE_SUCCEEDED = dialogMessageResource
			.getMessage("REMOVE_SUCCEEDED");

	/**
	 * Device-type text of the current view, read by the archive, remove and export handlers; null
	 * until a selection, an export or a typed switchTo method sets it.
	 */
	@Override
	protected String getLogsDeviceType() {
		return logDeviceType;
	}

	/**
	 * Serial of the current data-log view: "" at first and null after switching to event or
	 * bump/cal views.
	 */
	@Override
	protected String getLogsSN() {
		return logDeviceName;
	}

	/**
	 * Selected date text: "" after serial-level, IX and generic leaf clicks, and null before the
	 * first of them.
	 */
	@Override
	protected String getLogsDate() {
		return logDate;
	}
}
