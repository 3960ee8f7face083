/*
 * Builds a CertificateSegmentEditDialog for a LINE segment with empty value maps for both LINE and
 * SENSOR_TABLE. It switches the type combo to SENSOR_TABLE, sends the selection event, then fires
 * the Done button found by its localized label. The segment passed in must now report
 * SENSOR_TABLE, so Done writes the chosen type back to that same object.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.io.CertificateSegmentSettings;
import com.raldavo.fm.resources.message.MessageResourceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * Settings -> custom certificate, Edit segment: Done stores the type chosen in the combo with the
 * values. Needs a display (Xvfb).
 */
public class CertificateSegmentEditDialogTest {

	private Shell shell;

	@After
	public void closeAll() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void doneStoresTheTypeChosenInTheCombo() {
		Map<Integer, Map<String, String>> valuesMap = new HashMap<Integer, Map<String, String>>();
		// Each type the test uses gets its own empty map of values.
		valuesMap.put(CertificateSegmentSettings.LINE, new LinkedHashMap<String, String>());
		valuesMap.put(CertificateSegmentSettings.SENSOR_TABLE, new LinkedHashMap<String, String>());
		CertificateSegmentSettings segment = new CertificateSegmentSettings(CertificateSegmentSettings.LINE, new String[0]);
		shell = new Shell(Display.getDefault());

		CertificateSegmentEditDialog dialog = new CertificateSegmentEditDialog(shell, SWT.NONE, segment, valuesMap);
		dialog.init();
		// SENSOR_TABLE serves as the combo index, so it must equal that item's position; select
		// alone sends no event in SWT, hence the explicit notify.
		dialog.typeCombo.select(CertificateSegmentSettings.SENSOR_TABLE);
		dialog.typeCombo.notifyListeners(SWT.Selection, new Event());
		// Done is looked up from the combo's shell with the recursive search shared from
		// DatalogSettingDialogTest; a null result would throw here.
		DatalogSettingDialogTest.button(dialog.typeCombo.getShell(), MessageResourceFactory.getDialogMessageResource().getMessage("Done"))
				.notifyListeners(SWT.Selection, new Event());

		assertEquals(CertificateSegmentSettings.SENSOR_TABLE, segment.getType());
	}
}
