package com.raldavo.fm.dao.interfaces;

import com.raldavo.fm.exception.FMApplicationException;

import java.io.IOException;
import java.util.Map;

/**
 * Source of the values a device verification checks and of the rules it checks them against.
 */
public interface VerifierDAO {

	Map<String, String> getDeviceData() throws FMApplicationException, IOException;

	Map<String, String> getDeviceRules();
}
