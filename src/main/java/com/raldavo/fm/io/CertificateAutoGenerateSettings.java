/*
 * Holds the options for automatic certificate generation and converts them to and from one text
 * line. A line built by writtenLine, such as "1, type:3, triggers:5, destSubDirs:2, destDir:/out",
 * is parsed back by the String constructor. Result and trigger types are sums of flag bits tested
 * with isBitSet, while the sub-directory mode is a single value.
 */
package com.raldavo.fm.io;

import org.apache.log4j.Logger;

/**
 * Settings for auto-generating certificates, read from and written to a single configuration line.
 */

public class CertificateAutoGenerateSettings {
	Logger log = Logger.getLogger("CertificateAutoGenerateSettings");

	private boolean enabled;
	/* result types can be THE SUM of the following values */
	public static final int SUCCESSFUL = 1;
	public static final int FAILED = 2;
	/**
	 * Sum of SUCCESSFUL and FAILED; 3 selects both.
	 */
	private int resultTypes;
	
	/* certificate auto-generate management settings */
	private String baseDirectory;
	public static final int NONE = 0;
	public static final int DAYS = 1;
	public static final int MONTHS = 2;
	public static final int YEARS = 3;
	/**
	 * Holds one of NONE, DAYS, MONTHS or YEARS, not a sum.
	 */
	private int subDirectories;

	/* Trigger settings */
	public static final int IMPORTS = 1;
	public static final int MERGES = 2;
	public static final int SWITCHES = 4;
	/**
	 * Sum of the distinct bits IMPORTS, MERGES and SWITCHES; 5 means imports and switches.
	 */
	private int triggerTypes;
	
	public CertificateAutoGenerateSettings(boolean enabled, int resultTypes,
										String baseDirectory, int subDirectories, int triggerTypes) {
		this.enabled = enabled;
		this.resultTypes = resultTypes;
		log.info("base dir:"+baseDirectory);
		this.baseDirectory = baseDirectory;
		this.subDirectories = subDirectories;
		this.triggerTypes = triggerTypes;
	}
	
	public CertificateAutoGenerateSettings() {
		createDefault();
	}

	/**
	 * Any exception while parsing, such as too few comma items or a non-numeric value, is logged
	 * and the defaults are used instead.
	 */
	public CertificateAutoGenerateSettings(String configurationLine) {
		try {
			createFromReadLine(configurationLine);
		} catch (Exception e) {
			log.warn("error in auto-generate config:"+configurationLine);
			createDefault();
		}
	}	

	/* default setting is disabled, for successful results on imports */
	private void createDefault() {
		this.enabled = false;
		this.resultTypes = SUCCESSFUL;
		this.baseDirectory = "";
		this.subDirectories = NONE;
		this.triggerTypes = IMPORTS;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getBaseDir() {
		return baseDirectory;
	}
	
	public int getSubDirs() {
		return subDirectories;
	}
	
	public boolean isResultType(int resultType) {
		return isBitSet(resultTypes, resultType);
	}
	
	public boolean isTrigger(int triggerType) {
		return isBitSet(triggerTypes, triggerType);
	}
	
	public boolean hasNoTriggers() {
		if (triggerTypes == 0)
			return true;
		else
			return false;
	}

	public boolean hasNoResultTypes() {
		if (resultTypes == 0)
			return true;
		else
			return false;
	}
	
	public String writtenLine() {
		String enabledStr = "0";
		if (enabled)
			enabledStr = "1";
		// Field order and the "key:value" form must match what createFromReadLine reads; no space
		// follows each colon, so the directory reads back unchanged.
		return enabledStr+", type:"+resultTypes+", triggers:"+triggerTypes+", destSubDirs:"+subDirectories+", destDir:"+baseDirectory;
	}
	
	/*********** utility functions **********/
	
    private boolean isBitSet(int totalValue, int bitValue) {
		 boolean result = false;
		 // Any shared bit counts: triggerTypes 5 with MERGES (2) gives 5 & 2 = 0, so false.
		 if ((totalValue & bitValue) != 0)
			 result = true;
		 
		 return result;
	 }

	private void createFromReadLine(String line) {
		 // Splitting into at most five items keeps any commas inside the directory text.
		 String [] items = line.split(",", 5);
		 // Only an exact "1" enables; any other first field disables.
		 if (items[0].equals("1"))
			 enabled = true;
		 else
			 enabled = false;
		 // An item such as " type:3" yields the text after its colon, "3", which is converted to
		 // an int.
		 resultTypes   = new Integer(items[1].split(":")[1]);
		 triggerTypes  = new Integer(items[2].split(":")[1]);
		 subDirectories = new Integer(items[3].split(":")[1]);
		 baseDirectory = "";
		 // Limit 2 keeps colons inside the directory, so " destDir:C:/certs" gives "C:/certs";
		 // with no colon the directory stays empty.
		 if (items[4].split(":", 2).length == 2) {
			 baseDirectory = items[4].split(":", 2)[1];
		 }
	 }
	
	 @Override
	 public String toString() {
		 return "enabled:"+enabled+", tests:"+resultTypes+", triggers:"+triggerTypes+", base dir:"+baseDirectory+", sub dirs:"+subDirectories;
	 }
}
