/*
 * Imports one Saved_Views row into SavedSettingsModel. Existing views are matched by data[0] and
 * data[1]. If one is named data[2], its content is replaced with data[3]; otherwise a new view is
 * saved. Database, SQL and application errors are logged and swallowed.
 */
package com.raldavo.fm.database;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.model.SavedSettingsModel;
import com.raldavo.fm.model.ViewModel;

import java.sql.SQLException;
import java.util.List;

public class SavedViewUpdater extends AbstractTableUpdater {

	public SavedViewUpdater() {
		tableName = "Saved_Views";
	}

	@Override
	protected void update(String[] data) {
		try {
			boolean exist = false;
			SavedSettingsModel instance = SavedSettingsModel.getInstance();
			Integer id = null;
			List<ViewModel> viewForTableName = instance.getViewForTableName(data[0], data[1]);
			// The first view whose name equals data[2] wins; when none matches, id stays null and
			// exist stays false.
			for (ViewModel viewModel : viewForTableName) {
				if(viewModel.getViewName().equals(data[2])){
					exist = true;
					id = viewModel.getId();
					break;					
				}
			}

			// Boolean.valueOf gives true only for the text "true", ignoring case, and data[5] is
			// passed ahead of data[4].
			if (exist)
				instance.updateView(id, data[3]);
			else
				instance.saveView(data[0], data[1], data[2], data[3], Boolean.valueOf(data[5]), Boolean.valueOf(data[4]));

		} catch (Database.DatabaseBusyException e) {
			log.error("Error: ", e);
		} catch (SQLException e) {
			log.error("Error: ", e);
		} catch (FMApplicationException e) {
			log.error("Error: ", e);
		}

	}
}
