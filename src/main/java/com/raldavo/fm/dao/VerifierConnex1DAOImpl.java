/*
 * Supplies verifier data for a Connex1 device and the verifier rules used with it. Without a port,
 * device data comes from a retriever wrapped by AOPFactory's Connex1 proxy. With an explicit port,
 * it comes from a retriever whose link this class opens and closes itself. Rules are read from
 * verifier_rule.properties in the device/CO folder under the application definition directory.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.dao.interfaces.VerifierDAO;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class VerifierConnex1DAOImpl implements VerifierDAO {
	Logger log = Logger.getLogger("VerifierConnex1DAOImpl");
	
	@Override
	public Map<String, String> getDeviceData() throws FMApplicationException, IOException {
		Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
		return AOPFactory.getConnex1Proxy(retriever).getSettingsForVerifier();
	}

	/**
	 * Opens the link on the given port before reading and closes it in finally, so the link is
	 * released even when reading throws.
	 */
	public Map<String, String> getDeviceData(String portNumber)
			throws FMApplicationException, IOException {
		Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
		retriever.openLink(portNumber);
		try {
			return retriever.getSettingsForVerifier();
		} finally {
			retriever.closeLink();
		}
	}
	
	/**
	 * Copies every property into a HashMap. When the file is missing or cannot be read, the error
	 * is logged and null is returned; the stream is closed in finally either way.
	 */
	@Override
	public Map<String, String> getDeviceRules() {
		Map<String, String> rules = null;
		FileInputStream fileInputStream = null;
		try {
			String dir = Util.getApplicationProperties("database.application.definition.dir") + "/device/CO";
			Properties result = new Properties();

			fileInputStream = new FileInputStream(new File(dir, "verifier_rule.properties"));
			// load a properties file
			result.load(fileInputStream);
			rules = new HashMap<String, String>();
			Set<Object> resultKeySet = result.keySet();
			for (Object key : resultKeySet) {
				String stringKey = (String) key;
				String value = result.getProperty(stringKey);
				rules.put(stringKey, value);
			}
		} catch (FileNotFoundException e) {
			log.error("Error: ", e);
		} catch (IOException e) {
			log.error("Error: ", e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}

		return rules;
	}
}
