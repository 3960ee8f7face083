/*
 * Runs an external conversion step for a named conversion type and moves the file it produces to a
 * path chosen by the caller. The constructor builds a table from each type code to the fixed file
 * name that the converter writes inside the output directory. convert looks that name up, removes
 * any stale copy, calls CvtProcRunner.runConverter, then checks that the new file exists and
 * renames it over outFile. The process path and output directory go through static methods of
 * CvtProcRunner, while the flags are set on this instance's runner. Results come back as status
 * strings rather than exceptions.
 */
package com.raldavo.fm.device;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileConverter {

	// input file types
	public static final String NV2AQ_CONFIGD = "NV2AQCD";
	public static final String NV2MX_CONFIGD = "NV2MXCD";
	public static final String NV2MX_CONFIGX = "NV2MXCX";
	public static final String NV2AQ_CONFIG = "NV2AQC";
	public static final String NV2MX_CONFIG = "NV2MXC";
	public static final String NV2MC_CONFIG = "NV2MCC";
	public static final String NV2M5_CONFIG = "NV2M5C";
	public static final String NV2MI_CONFIG = "NV2MIC";
	public static final String NV2AX_CONFIG = "NV2AXC";

	// output file types
	public static final String AQ_CONFIGD2NV = "AQCD2NV";
	public static final String MX_CONFIGD2NV = "MXCD2NV";
	public static final String MX_CONFIGX2NV = "MXCX2NV";
	public static final String AQ_CONFIG2NV = "AQC2NV";
	public static final String MX_CONFIG2NV = "MXC2NV";
	public static final String MC_CONFIG2NV = "MCC2NV";
	public static final String M5_CONFIG2NV = "M5C2NV";
	public static final String MI_CONFIG2NV = "MIC2NV";
	public static final String AX_CONFIG2NV = "AXC2NV";

	// general db conversion type
	public static final String FMDB_UPDT = "DB2DB";
	
	
	// file names for output files
	private static final String AQConfigDFile = "AQcd.bwt";
	private static final String MXConfigDFile = "MXcd.bwt";
	private static final String MXConfigXFile = "MXcx.bwt";
	private static final String AQConfigFile = "AQc.bwt";
	private static final String MXConfigFile = "MXc.bwt";
	private static final String MCConfigFile = "MCc.bwt";
	private static final String M5ConfigFile = "M5c.bwt";
	private static final String MIConfigFile = "MIc.bwt";
	private static final String AXConfigFile = "AXc.bwt";
	private static final String AQDnvpFile = "AQcd.nvp";
	private static final String MXDnvpFile = "MXcd.nvp";
	private static final String MXXnvpFile = "MXcx.nvp";
	private static final String AQnvpFile = "AQc.nvp";
	private static final String MXnvpFile = "MXc.nvp";
	private static final String MCnvpFile = "MCc.nvp";
	private static final String M5nvpFile = "M5c.nvp";
	private static final String MInvpFile = "MIc.nvp";
	private static final String AXnvpFile = "AXc.nvp";
	private static final String FMdbFile = "FMdb.script";
	
	// Map for input type - to output file name
	private Map<String, String> cvtFileMap;

	// converter
	private CvtProcRunner cpr;

	protected Logger log = Logger.getLogger("FileConverter");

	public FileConverter() {
		cpr = new CvtProcRunner();
		initCvtFileMap();
	}

	/**
	 * Returns "good" on success, "unsupportedConversion" for an unmapped type, "cvtRunError" for
	 * any file-system failure found here, or whatever non-good string the runner returns. Example:
	 * cvtType "NV2MXC" maps to MXc.bwt, so success means <outDir>/MXc.bwt existed after the run
	 * and was renamed to outFile.
	 */
	public String convert(String cvtType, String inputFile, String outFile) {
		log.info("FileConverter about to convert:" + inputFile
				+ " for type:" + cvtType);
		File od = new File(CvtProcRunner.getOutDir());

		String cvtFile = cvtFileMap.get(cvtType);
		
		if (cvtFile == null) {
			return "unsupportedConversion";
		}
		File cf = new File(od, cvtFile);
		
		// Removing a leftover file first stops the existence check after the run from accepting
		// output left by an earlier conversion.
		if( cf.exists() ) {
			cf.delete();
		}
		

		// Check for proper preconditions
		if ( !od.exists()) {
			log.error("output directory doesn't exist:" + od.getName());
			return"cvtRunError";
		}
		
		String cvtResult = cpr.runConverter(cvtType, inputFile);
		// Any runner result other than "good" is passed straight back, so callers can receive the
		// runner's own codes as well as this method's.
		if (!cvtResult.equals("good")) {
			return cvtResult;
		}

		// Verify existence and move to the file name passed in
		if ( !cf.exists()) {
			log.error("converted file not created:" + outFile);
			return"cvtRunError";
		}
		File of = new File(outFile);
		// delete outFile if its already exists
		if (of.exists()) {
			boolean result = of.delete();
			if (!result) {
				log.error("unable to remove previous file:" + of);
				return"cvtRunError";
			}
		}
		// renameTo can fail on some platforms, for example across file systems; the converted file
		// then stays in the output directory.
		boolean okay = cf.renameTo(of);
		if (!okay) {
			log.error("couldn't create output file:" + outFile);
			return"cvtRunError";
		}
		
		return "good";
	}
	
	/**
	 * The process path is set through a static method of CvtProcRunner, so it is not tied to this
	 * instance's runner, unlike setFlags.
	 */
	public void setCvtProc( String cvtProc ) {
		CvtProcRunner.setCvtProc(cvtProc);
	}
	
	public void setFlags( String flags ) {
		cpr.setCvtFlags(flags);
	}
	
	public String getOutDir() {
		return CvtProcRunner.getOutDir();
	}
	
	public void setOutDir( String outDir ) {
		CvtProcRunner.setOutDir(outDir);
	}

	/**
	 * Built once per instance. A type missing here makes convert return unsupportedConversion
	 * before the converter is run.
	 */
	private void initCvtFileMap() {
		cvtFileMap = new HashMap<String, String>();
		
		cvtFileMap.put(NV2AQ_CONFIGD, AQConfigDFile);
		cvtFileMap.put(NV2MX_CONFIGD, MXConfigDFile);
		cvtFileMap.put(NV2MX_CONFIGX, MXConfigXFile);
		cvtFileMap.put(NV2AQ_CONFIG, AQConfigFile);
		cvtFileMap.put(NV2MX_CONFIG, MXConfigFile);
		cvtFileMap.put(NV2MC_CONFIG, MCConfigFile);
		cvtFileMap.put(NV2M5_CONFIG, M5ConfigFile);
		cvtFileMap.put(NV2MI_CONFIG, MIConfigFile);
		cvtFileMap.put(NV2AX_CONFIG, AXConfigFile);
		
		cvtFileMap.put(AQ_CONFIGD2NV, AQDnvpFile);
		cvtFileMap.put(MX_CONFIGD2NV, MXDnvpFile);
		cvtFileMap.put(MX_CONFIGX2NV, MXXnvpFile);
		cvtFileMap.put(AQ_CONFIG2NV, AQnvpFile);
		cvtFileMap.put(MX_CONFIG2NV, MXnvpFile);
		cvtFileMap.put(MC_CONFIG2NV, MCnvpFile);
		cvtFileMap.put(M5_CONFIG2NV, M5nvpFile);
		cvtFileMap.put(MI_CONFIG2NV, MInvpFile);
		cvtFileMap.put(AX_CONFIG2NV, AXnvpFile);
		
		cvtFileMap.put(FMDB_UPDT, FMdbFile);
	}

}
