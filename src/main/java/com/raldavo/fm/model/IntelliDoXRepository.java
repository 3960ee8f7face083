/*
 * Keeps one process-wide cache of docks keyed by serial number, behind a lazily created singleton.
 * getConnectedIntelliDoX reloads the cache from the database through NGFMDao when the caller skips
 * the cache or when none exists yet. addDockToRepository and deleteBySerialNumbers edit the cached
 * map directly.
 */
package com.raldavo.fm.model;

import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntelliDoXRepository {

	private static IntelliDoXRepository instance;
	/**
	 * Stays null until the first add or load; keying by serial number means a dock with an
	 * existing serial replaces the earlier entry.
	 */
	private HashMap<String, IntellidoX> docks;

	private IntelliDoXRepository() {
		// do nothing
	}

	public static IntelliDoXRepository getInstance() {
		if (instance == null) {
			instance = new IntelliDoXRepository();
		}
		return instance;
	}

	public void addDockToRepository(final IntellidoX dock) {
		if (docks == null) {
			docks = new HashMap<String, IntellidoX>();
		}
		docks.put(dock.getSerialNumber(), dock);
	}

	public List<IntellidoX> getConnectedIntelliDoX(final boolean useCache) throws Database.DatabaseBusyException, SQLException {
		// A reload replaces the whole map, which also drops docks added through
		// addDockToRepository.
		if (!useCache || docks == null) {
			docks = new HashMap<String, IntellidoX>();
			final NGFMDao ngfmDao = new NGFMDao(Database.getInstance());
			final List<IntellidoX> connectedDocks = ngfmDao.getConnectedDocks(false);
			for (final IntellidoX intellidoX : connectedDocks) {
				docks.put(intellidoX.getSerialNumber(), intellidoX);
			}
		}
		// The debug entry goes into the cached map itself, so it stays there and is put again on
		// each call. Its address is the setting intellidox.debug.address.
		if (SecurityModel.DEBUG_ENABLED) {
			docks.put("5345DOX01130400005DBG", new IntellidoX("5345DOX01130400005DBG", Util.getApplicationProperties("intellidox.debug.address"), "", Devices.getText(Devices.WR), "DHCP", "FM_1_0", ""));
		}
		// Returns a new list, so adding or removing items in it leaves the cache unchanged,
		// although the dock objects themselves are shared.
		return new ArrayList<IntellidoX>(docks.values());
	}

	public void deleteBySerialNumbers(final String[] serialNumbers) {
		// Does nothing if no cache exists yet; serial numbers that are not in the map are ignored.
		if (docks != null) {

			for (int i = 0; i < serialNumbers.length; i++) {
				docks.remove(serialNumbers[i]);
			}
		}
	}
}
