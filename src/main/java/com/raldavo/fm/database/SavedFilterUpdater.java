/*
 * Imports one Saved_Filters row, given as a string array, into SavedFiltersModel: the filter
 * decoded from data[3] is saved as data[2] under data[1]. Database errors are logged and not
 * rethrown.
 */
package com.raldavo.fm.database;

import com.raldavo.fm.model.SavedFiltersModel;

import java.sql.SQLException;
import java.util.List;

public class SavedFilterUpdater extends AbstractTableUpdater {

	public SavedFilterUpdater() {
		tableName = "Saved_Filters";
	}

	@Override
	protected void update(String[] data) {

		try {
			SavedFiltersModel instance = SavedFiltersModel.getInstance();			
			List<String> filterNames = instance.getFilterNamesList(data[1]);
			// A name already listed for data[1] is left untouched, so importing the same row twice
			// adds nothing.
			if(!filterNames.contains(data[2])){
				instance.saveFilter(data[2], data[1], SqlSelectQueryFilter.deserialize(data[3]));
			}
			
		} catch (Database.DatabaseBusyException e) {
			log.error("Error: ", e);
		} catch (SQLException e) {
			log.error("Error: ", e);
		}
		
	}

}
