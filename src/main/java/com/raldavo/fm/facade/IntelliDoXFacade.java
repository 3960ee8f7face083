/*
 * Lists docks recorded as connected whose IP address now answers with another serial number. Docks
 * come from NGFMDao over Database.getInstance() and are queried over HTTP one at a time. Any
 * exception stops the scan and is logged, and the docks gathered so far are returned, so an empty
 * list can also mean a failure.
 */
package com.raldavo.fm.facade;

import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.IntellidoXHttpQueryDockInfoService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IntelliDoXFacade {
	
	  Logger log = Logger.getLogger("IntelliDoXFacade");

	public List<IntellidoX> checkObsoleteDocks() {
		List<IntellidoX> obsoleteDocks = new ArrayList<IntellidoX>();
		
		try {

			NGFMDao dao = new NGFMDao(Database.getInstance());
			List<IntellidoX> dockList = dao.getConnectedDocks(false);

			// A dock is obsolete when the device now answering at its address reports another serial number
			for (IntellidoX dock : dockList) {
				IntellidoXHttpQueryDockInfoService queryDockInfoService = new IntellidoXHttpQueryDockInfoService(
						dock.getIpAddress());
				IntellidoX obj = queryDockInfoService
						.getIntelliDoX();
				// A null serial on the stored dock throws here, which ends the whole scan through
				// the catch blocks below.
				if (!dock.getSerialNumber().equals(obj.getSerialNumber())) {
					obsoleteDocks.add(dock);
				}
			}

		} catch (Database.DatabaseBusyException e) {
			log.error("Error: ", e);
		} catch (SQLException e) {
			log.error("Error: ", e);
		} catch (Exception e) {
			log.error("Error: ", e);
		}
		
		return obsoleteDocks;
	}

}
