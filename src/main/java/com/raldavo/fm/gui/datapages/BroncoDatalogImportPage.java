package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.device.BroncoDatalogUpdater;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.IXProgressBarDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * <b>BroncoDatalogImportPage</b>
 * </p>
 * <p>
 * A page used for importing bronco data logs
 * </p>
 */
public class BroncoDatalogImportPage {

	/** The parent of the current data page */
	private Composite parent;

	final static String eventFile = "events.bwt";
	final static String datalogFile = "datalogs.bwt";
	private static final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private static ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();
	Logger log = Logger.getLogger("BroncoDatalogImportPage");

	protected MainWin appMainWin;

	/**
	 * Constructor for {@code BroncoDatalogImportPage}
	 *
	 * @param parent
	 * @param mainWin
	 */
	public BroncoDatalogImportPage(Composite parent, MainWin mainWin) {
		this.appMainWin = mainWin;
		this.parent = parent;
	}

	/**
	 * Leaves parent null, but importLogs takes its shell from parent, so importing needs the
	 * two-argument constructor.
	 */
	public BroncoDatalogImportPage() {
	}

	/**
	 * Import logs
	 * <p>
	 * Creates the progress dialog and records push on the
	 * LongExecutionProcess queue, then calls for their execution in the
	 * progress dialog.
	 * </p>
	 * @param files
	 */
	public void importLogs(List<String> files) throws FMApplicationException {
		// Holds a single group with one updater. The dialog receives the whole list of groups.
		java.util.List<LongExecutionProcess[]> exeGroups = new ArrayList<LongExecutionProcess[]>();

		// An empty list fails here, before any dialog is shown.
		if (files.isEmpty()) {
			throw new FMApplicationException("NoLogToImport");
		}

		ArrayList<LongExecutionProcess> actions = new ArrayList<LongExecutionProcess>();

		// The cast requires callers to pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		BroncoDatalogUpdater datalogUpdater = new BroncoDatalogUpdater((ArrayList<String>) files);
		actions.add(datalogUpdater);
		exeGroups.add(actions.toArray(new LongExecutionProcess[0]));

		Shell shell = this.parent.getShell();

		IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(shell, dialogMessageResource.getMessage("Parsinglogdata"), exeGroups, true);

		progressBarDialog.open();

		// A canceled run shows no message, and the updater's result is never read.
		if (progressBarDialog.isCanceled()) {
			return;
		}

		// The information box appears only when the updater reports success; otherwise the method
		// returns without any message.
		if (datalogUpdater.getResults()) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION);
			mb.setMessage(dialogMessageResource.getMessage("LogDownloadSuccessForDevice", new String[] { Devices.getText(Devices.BR) }));
			mb.open();
		}
	}
}
