/*
 * Returns the list of connected docks, read through IntelliDoXRepository when checkOsolete is
 * false or straight from NGFMDao when it is true. Any error is logged, and the empty list created
 * at the start is returned instead.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.WaitProcess;
import com.raldavo.fm.model.IntelliDoXRepository;
import com.raldavo.fm.model.IntellidoX;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * service to return connected docks
 */
public class GetConnectedIntellidoxProcess implements WaitProcess {
	Logger log = Logger.getLogger("GetConnectedIntellidoxProcess");
	/**
	 * Chooses the source: false reads through the repository singleton, and true builds an NGFMDao
	 * on the shared Database.
	 */
	boolean checkOsolete;
	
	public GetConnectedIntellidoxProcess (boolean checkOsolete){
		this.checkOsolete = checkOsolete;
	}

	
    public Object process() {  
    	List<IntellidoX> connectedIntelliDoX = new ArrayList<IntellidoX>();
    	if (!checkOsolete) {
	    	try { 
	    		connectedIntelliDoX = IntelliDoXRepository.getInstance().getConnectedIntelliDoX(false);
	    	}
	    	catch (Database.DatabaseBusyException de1) {
	    		log.error("Error: ", de1);
	    	} catch (SQLException e) {
	    		log.error("Error: ", e);
			}
    	}
    	else {
    		try {
    			NGFMDao ngfmDao = new NGFMDao(Database.getInstance()); 
    			connectedIntelliDoX = ngfmDao.getConnectedDocks(true);
    		} catch (Exception e) {
    			log.error("Error: ", e);
    		}
    	}
    	return connectedIntelliDoX;
	}
}
