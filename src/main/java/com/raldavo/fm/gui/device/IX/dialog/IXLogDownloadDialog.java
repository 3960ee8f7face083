/*
 * Builds, for each selected IX link, a queue of long-running steps that first downloads the chosen
 * device files and then runs the updaters that process them. It runs all queues in one progress
 * dialog and reports the outcome. The selection list, datalog mode and zero filter come in through
 * the constructor and decide which file indices and updaters are queued. Failed transfers recorded
 * in FileTransferRecoveryGetMap can be retried, which reruns interactWithDevice on the recorded
 * links only and, through the same map, trims each link's file list.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.IXBumplogUpdater;
import com.raldavo.fm.device.IXCallogUpdater;
import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXDatalogUpdater;
import com.raldavo.fm.device.IXEventUpdater;
import com.raldavo.fm.device.IXFileDownloader;
import com.raldavo.fm.device.IXGasAlarmEventUpdater;
import com.raldavo.fm.device.IXMessagelogUpdater;
import com.raldavo.fm.device.IXSessionLogUpdater;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.datapages.MDLogImportPage;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.util.FileTransferRecoveryGetMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IXLogDownloadDialog extends IXDeviceSelectionDialog {

	Logger log = Logger.getLogger("IXDeviceConfigUploadDialog");
	/**
	 * Holds option constants from MDLogImportPage; when the list is empty, nothing is queued for
	 * any link.
	 */
	private List<Integer> multiImportSelection;
	/**
	 * Chooses which datalog file index is requested; the same IXDatalogUpdater is queued either
	 * way.
	 */
	private boolean latestDatalogOnly;
	private boolean filterZero;

	public IXLogDownloadDialog(Shell parent, boolean multiple, boolean isUpload,
			List<Integer> multiImportSelection, boolean latestDatalogOnly, boolean filterZero) {
		super(parent, multiple, isUpload);
		this.multiImportSelection = multiImportSelection;
		this.latestDatalogOnly = latestDatalogOnly;
		this.filterZero = filterZero;
	}

	/*
	 * Function - Download the selected logs of each selected device
	 * Return - NA
	 */
	@Override
	protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers) throws FMApplicationException {
		// arrayList and serialNumbers grow together, one entry per queued link, so position i in
		// one matches position i in the other. The failure indexes returned by the progress dialog
		// are looked up in serialNumbers on that basis.
		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		ArrayList<String> serialNumbers = new ArrayList<String>();
		for (IXCommunicationLink link : selectedSerialNumbers) {
			// The link is opened before the try block, so a failure here escapes as thrown rather
			// than as IXLogProcessingError.
			link.open();
			try {
				if (!multiImportSelection.isEmpty()) {
					Database db = Database.getInstance();
					ArrayList<LongExecutionProcess> actions = new ArrayList<LongExecutionProcess>();
					ArrayList<String> fileIndexes = new ArrayList<String>();
					fileIndexes.add("914C"); // always get the session log
					String sn = link.getSN();
					
					actions.add(new IXSessionLogUpdater(db, sn));
					
					// Events request one file but feed two updaters.
					if (multiImportSelection.contains(MDLogImportPage.IX_DEV_EVENTS)) {
						fileIndexes.add("9102");
						actions.add(new IXEventUpdater(db, sn));
						actions.add(new IXGasAlarmEventUpdater(db, sn));
					}
					if (multiImportSelection.contains(MDLogImportPage.IX_DEV_DATALOG)) {
						if (latestDatalogOnly) {
							fileIndexes.add("9108");
						} else {
							fileIndexes.add("9101");
						}
						actions.add(new IXDatalogUpdater(sn, filterZero));
					}
					if (multiImportSelection.contains(MDLogImportPage.IX_DEV_MESSAGELOG)) {
						fileIndexes.add("914D");
						actions.add(new IXMessagelogUpdater(db, sn));
					}
					// Calibration and bump logs add two file indices and two updaters; indices are
					// appended in the order these branches run, so before any retry trimming the
					// session log index comes first.
					if (multiImportSelection.contains(MDLogImportPage.IX_DEV_CALANDBUMPLOG)) {
						fileIndexes.add("9106");
						fileIndexes.add("914E");
						actions.add(new IXBumplogUpdater(db, sn));
						actions.add(new IXCallogUpdater(db, sn));
					}
					
					//On a retry, drop the leading file indices that have no pending recovery entry
					if (FileTransferRecoveryGetMap.getMap().containsKey(link)) {
						// Only leading indices are dropped: once an index has a recovery entry the
						// loop stops, and later indices are kept whether or not they have entries.
						// Example: [914C, 9102, 9101] with an entry only for 9102 becomes [9102,
						// 9101].
						Iterator<String> iterator = fileIndexes.iterator();
						while (iterator.hasNext()) {
							String fileIndex = iterator.next();
							//Stop at the first file index that still has a recovery entry
							if (FileTransferRecoveryGetMap.getForSerialNumberAndFileIndex(link, fileIndex) != null) {
								break;
							}
							iterator.remove();
						}
					}

					IXFileDownloader ixFileDownloader = new IXFileDownloader(
							new IXDataRetrieverImpl(new IXCommunicationLogic(link)),
							fileIndexes.toArray(new String[0]), sn);
					
					// we want the IXFileDownloader object to initiate ixfile download first, hence
					// the first position for that Instance in the actions Array
					actions.add(0, ixFileDownloader);
					arrayList.add(actions.toArray(new LongExecutionProcess[] {}));
					serialNumbers.add(sn);
				}

			} catch (Exception e1) {
				// Any exception while building one link's queue, including an
				// FMApplicationException, is replaced by this generic one without its cause, and
				// the remaining links are not processed.
				throw new FMApplicationException("IXLogProcessingError");
			}
		}

		// progress bar to show log download progress
		ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, "Downloading Logs", arrayList, true);
		Object[] results = progressBarDialog.open();
		Integer numberOfSucess = (Integer) results[0];
		// Success means the reported count equals the number of queued links; it is computed
		// before the cancel check but used only after it.
		boolean success = (numberOfSucess.intValue() == serialNumbers.size());
		if (progressBarDialog.isCanceled())
			return;
		if (success) {
			MessageBox mb = new MessageBox(selectSH, SWT.OK);
			mb.setMessage(dialogMsgResource.getMessage("LogDownloadSuccessForDevice",
					new String[] { Devices.getText(Devices.IX) }));
			mb.open();
			selectSH.close();
		} else {
			@SuppressWarnings("unchecked")
			ArrayList<Integer> indexes = (ArrayList<Integer>) results[1];
			String display = "";
			for (Iterator<Integer> iterator = indexes.iterator(); iterator.hasNext();) {
				Integer index = iterator.next();
				display += serialNumbers.get(index);
				if (iterator.hasNext())
					display += ",";
			}
			Map<IXCommunicationLink, Map<String, String[]>> map = FileTransferRecoveryGetMap.getMap();
			// An empty recovery map means no failed transfer can be resumed, so the failure is
			// reported with the success count, the total and the failed serials.
			if (map.isEmpty()) {
				throw new FMApplicationException("IXFileTransferError", new String[] {
						String.valueOf(numberOfSucess), String.valueOf(serialNumbers.size()), display });
			} else {
				//Ask the user if they wish to retry failed file downloads
				MessageBox mb = new MessageBox(selectSH, SWT.YES | SWT.NO);
				mb.setMessage(dialogMsgResource.getMessage("FileTransferRetry", new String[] { display }));
				int open = mb.open();
				if (open == SWT.YES) {
					// The recursive call reuses the same selection options; the recovery map
					// decides both which links run and, through the trimming loop, which files
					// each link requests.
					interactWithDevice(new ArrayList<IXCommunicationLink>(map.keySet()));
				} else {
					// Declining clears all recovery entries, so a later download starts with full
					// file lists.
					FileTransferRecoveryGetMap.resetAll();
				}
			}
		}
	}
}
