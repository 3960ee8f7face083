/*
 * Rebuilds one output file from the dialog's device settings and hands it to the upload dialog
 * when the config dialog's save button is pressed. The path is built from an application property
 * and the device id, and any existing file there is replaced by an empty one. Each device section
 * then reads its widget's updatable fields, asks the user to confirm when auto-update on dock is
 * off, and calls the matching save method with the same path. The sections run in a fixed order
 * (the flag-gated first section, then the middle two, then the flag-gated BRC section), followed
 * by the MC save and the upload. A NO answer, a failed validation or an invalid PIN returns at
 * once and skips the upload. Other exceptions are reported and the next section still runs.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.intellidoXimport.IntellidoXConfigFileUploadDialog;
import com.raldavo.fm.model.DaylightSaving;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Holds a reference to the owning config dialog and reads its dock widgets, shell, logger and save
 * methods.
 */
class DeviceSaveListener extends SelectionAdapter {
	/**
	 * Stores the MessageBox answer from inside a syncExec Runnable, because an anonymous class
	 * cannot assign a local variable. syncExec waits for the Runnable to finish, so each check
	 * reads the answer to the prompt just shown.
	 */
	int result;
	final IntellidoXDeviceConfigDialog dialog;
	
	 DeviceSaveListener(IntellidoXDeviceConfigDialog dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent arg0) {
		// With property value "out" and device text "X", this gives "out//X//ICF_00_000.cof".
		final String filePath = Util
				.getApplicationProperties("python.output.directory")
				+ "//"
				+ Devices.getText(Devices.ID)
				+ "//"
				+ "ICF"
				+ "_"
				+ "00"
				+ "_"
				+ "000"
				+ "."
				+ "cof";

		File file = new File(filePath);
		// An existing file is emptied by deleting and recreating it, so the save steps start from
		// an empty file. A missing file is not created here. Only the path is passed on.
		if (file.exists()) {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				dialog.log.error("Error: ", e);
				
			}
		}
		// save ConneX1 setting

if (SecurityModel.CONNEX1_ENABLED){
		// This section runs only when SecurityModel.CONNEX1_ENABLED is set.
		try {

			Map<String, String> values = dialog.connex1ngDockWidget
					.getFactory().getValues();
			// A validation failure shows the widget's own error and returns, skipping every later
			// section and the upload. Other exceptions reach the outer catch, and saving
			// continues.
			try {
				dialog.connex1ngDockWidget.validate();

				Map<String, String> valuesToUpdate = AppUtil
						.extractNGFMUpdatedFields(values,
								"Updatable");
				Map<String, String> dockValues = dialog.connex1ngDockWidget
						.getDockValues();
				// "1" means the dock applies changes on insertion, so no warning is needed.
				boolean autoUpdateSettingOnDock = dockValues.get(
						"AutoUpdateDeviceSettingOnInsertion").equals("1");
				// The user is warned only when at least one updatable field changed and
				// auto-update is off.
				if (valuesToUpdate.size() > 0 && !autoUpdateSettingOnDock) {
					
					dialog.selectSH.getDisplay().syncExec(new Runnable() {
						public void run() {
							MessageBox mb = new MessageBox(
									dialog.selectSH, SWT.YES | SWT.NO
											| SWT.ICON_WARNING);
							mb.setMessage(IntellidoXDeviceConfigDialog.dialogMsgResource
									.getMessage("UpdatedItemsNotReprogammable"));
							result = mb.open();
						}
					});
					// NO abandons the whole save, including the later sections and the upload.
					if (result == SWT.NO)
						return;

				}
				// Save ConneX1 setting
				dialog.saveC1ForFile(valuesToUpdate, filePath);

			} catch (FMApplicationException e) {
				dialog.connex1ngDockWidget.handleError(e);

				return;
			}
		} catch (Exception e) {
			ApplicationExceptionHandler.handle(
					dialog.selectSH,
					new FMApplicationException("ErrorInConnex1Setting"));
		}
}

		// Save BW Clip setting
		try {
			Map<String, String> values = dialog.bwClipngDockWidget
					.getFactory().getValues();

			Map<String, String> valuesToUpdate = AppUtil
					.extractNGFMUpdatedFields(values,
							"Updatable");
			Map<String, String> dockValues = dialog.bwClipngDockWidget
					.getDockValues();
			boolean autoUpdateSettingOnDock = dockValues.get(
					"AutoUpdateDeviceSettingOnInsertion").equals("1");

			DaylightSaving daylightSaving = IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(Devices.BC);

			// This section also warns when the time zone or the DST flag differs from its previous
			// state, even with no changed fields. For example, an unchanged zone with DST now true
			// and previously false triggers the prompt.
			if (((!daylightSaving.getTimeZone().equals(
					daylightSaving.getPreviousTimeZone())
					|| daylightSaving.getEnableDST() !=
							daylightSaving.isPreviousStateOfDSTFlag()) || valuesToUpdate.size() > 0)
					&& !autoUpdateSettingOnDock) {
				dialog.selectSH.getDisplay().syncExec(new Runnable() {
					public void run() {
						MessageBox mb = new MessageBox(dialog.selectSH,
								SWT.YES | SWT.NO | SWT.ICON_WARNING);
						mb.setMessage(IntellidoXDeviceConfigDialog.dialogMsgResource
								.getMessage("UpdatedItemsNotReprogammable"));
						result = mb.open();
					}
				});
				if (result == SWT.NO)
					return;
			}

			// save BWClip and daylight saving setting
			dialog.saveBCForFile(valuesToUpdate, filePath);
		} catch (Exception e) {
			ApplicationExceptionHandler
					.handle(dialog.selectSH,
							new FMApplicationException("ErrorInBWClipSetting"));
		}

		// Save WVR setting
		try {
			Map<String, String> values = dialog.wvrDockWidget.getFactory()
					.getValues();

			Map<String, String> valuesToUpdate = AppUtil
					.extractNGFMUpdatedFields(values,
							"Updatable");
			Map<String, String> dockValues = dialog.wvrDockWidget
					.getDockValues();
			boolean autoUpdateSettingOnDock = dockValues.get(
					"AutoUpdateDeviceSettingOnInsertion").equals("1");

			DaylightSaving daylightSaving = IntellidoXDeviceConfigDialog.mapTimeZoneBinding.get(Devices.WR);

			if (((!daylightSaving.getTimeZone().equals(
					daylightSaving.getPreviousTimeZone())
					|| daylightSaving.getEnableDST() !=
									daylightSaving.isPreviousStateOfDSTFlag()) || valuesToUpdate.size() > 0)
					&& !autoUpdateSettingOnDock) {
				dialog.selectSH.getDisplay().syncExec(new Runnable() {
					public void run() {
						MessageBox mb = new MessageBox(dialog.selectSH,
								SWT.YES | SWT.NO | SWT.ICON_WARNING);
						mb.setMessage(IntellidoXDeviceConfigDialog.dialogMsgResource
								.getMessage("UpdatedItemsNotReprogammable"));
						result = mb.open();
					}
				});
				if (result == SWT.NO)
					return;
			}

			// save WVR and daylight saving setting
			dialog.saveWVRForFile(valuesToUpdate, filePath);
		} catch (Exception e) {
			ApplicationExceptionHandler
					.handle(dialog.selectSH,
							new FMApplicationException("ErrorInWVRSetting"));
		}

		// Save BRC setting
if (SecurityModel.BRONCO_ENABLED){
		// This section runs only when SecurityModel.BRONCO_ENABLED is set.
		try {
			Map<String, String> values = dialog.brcDockWidget.getFactory()
					.getValues();

			Map<String, String> valuesToUpdate = AppUtil
					.extractNGFMUpdatedFields(values,
							"Updatable");
			Map<String, String> dockValues = dialog.brcDockWidget
					.getDockValues();
			boolean autoUpdateSettingOnDock = dockValues.get(
					"AutoUpdateDeviceSettingOnInsertion").equals("1");
			if (valuesToUpdate.size() > 0 && !autoUpdateSettingOnDock) {
				dialog.selectSH.getDisplay().syncExec(new Runnable() {
					public void run() {
						MessageBox mb = new MessageBox(dialog.selectSH,
								SWT.YES | SWT.NO | SWT.ICON_WARNING);
						mb.setMessage(IntellidoXDeviceConfigDialog.dialogMsgResource
								.getMessage("UpdatedItemsNotReprogammable"));
						result = mb.open();
					}
				});
				if (result == SWT.NO)
					return;
			}
			// A changed pairing PIN must be exactly 6 characters. Any other length shows an error
			// and returns before this section is saved and before the upload.
			if (valuesToUpdate.containsKey("ble_pairing")
					&& valuesToUpdate.get("ble_pairing").length() != 6) {
				MessageBox mb = new MessageBox(dialog.selectSH, SWT.ICON_ERROR
						| SWT.OK);

				mb.setMessage(IntellidoXDeviceConfigDialog.dialogMsgResource
						.getMessage("PIN_validation"));
				mb.open();
				return;
			}

			// Inverts each compliance flag before saving: "0" becomes "1", and any other value
			// becomes "0". Putting to an existing key only replaces its value.
			for (String key : valuesToUpdate.keySet()) {
				if (key.contains("AtexPerformanceCompliance")) {
					String newValue = (valuesToUpdate.get(key).equals("0") ? "1"
							: "0");
					valuesToUpdate.put(key, newValue);

				}
			}
			dialog.saveBRForFile(valuesToUpdate, filePath);

		} catch (Exception e) {
			ApplicationExceptionHandler
					.handle(dialog.selectSH,
							new FMApplicationException("ErrorInBRSetting"));
		}
}
		// save MC config
		try {
			// This local result shadows the field. NO skips the upload, and so does an exception,
			// which is logged and reported.
			int result = dialog.saveMCForFile(filePath);
			if (result == SWT.NO)
				return;
		} catch (Exception e) {
			dialog.log.error("Error: ", e);
			ApplicationExceptionHandler.handle(dialog.selectSH,
					new FMApplicationException("ErrorInIXSetting"));
			return;
		}

		// The list is final so that the upload Runnable can capture it.
		final ArrayList<File> files = new ArrayList<File>();
		files.add(file);
		// Uploads the file at filePath once the MC config saved, even if a device section above failed.
		BusyIndicator.showWhile(dialog.selectSH.getDisplay(),
				new Runnable() {
					public void run() {
						new IntellidoXConfigFileUploadDialog(
								dialog.selectSH, files,dialog.dockSerialNumber).open();
					}
				});

		// Returns focus to the config dialog's shell.
		dialog.selectSH.setFocus();
	}
}
