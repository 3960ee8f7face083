/*
 * Base data page that fills the page contract with empty hooks and a null title. Only
 * loadPageOptions does work: it reads a saved font scale from the settings model and applies it to
 * the table model.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.model.SavedSettingsModel;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class AbstractDataPage extends ADataPage {

	protected Logger log;

	/** The table model whose font scale is set from the saved options */
	DatabaseTableModel model;

	/** The ArrayList to store all the column, which hidden from the table */
	protected ArrayList<Integer> hiddenColumns = new ArrayList<Integer>();

	public AbstractDataPage(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void removeContent() {
	}

	@Override
	public void updateData() {
	}

	@Override
	public void setMenuEnabled(Menu menuTop) {
	}

	@Override
	public void loadPageOptions() {
		// Starts at 1, so if the settings lookup or the parse throws, the catch below leaves 1 and
		// scale 1 is still applied. An empty saved value sets 0, which the final check skips,
		// leaving the model's scale unchanged.
		int fontScale = 1;
		log.debug("Loading page options");
		try {
			SavedSettingsModel ssm = SavedSettingsModel.getInstance();

			String fontString = ssm.loadGeneralSetting("NOTABLE", "ViewFontScale");
			if (fontString.length() == 0) {
				fontScale = 0;
			} else {
				fontScale = Integer.valueOf(fontString);
			}

			log.debug("Loaded ViewFontScale: " + String.valueOf(fontScale));
			log.debug("Loaded HiddenColumns: " + hiddenColumns);
		}
		catch (Exception e) {
			log.debug("Unable to load all page options (l)");
		}

		// Only positive scales reach the model. For example, a saved "3" is applied as 3, while
		// "0" or "-2" is ignored.
		if (fontScale > 0) {
			model.setFontScale(fontScale);
		}
	}

	@Override
	public void storePageOptions() {
	}

	public void applyColumnHiding() {
	}
}
