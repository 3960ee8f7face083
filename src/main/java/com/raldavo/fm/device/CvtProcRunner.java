package com.raldavo.fm.device;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * CvtProcRunner runs python converter using ProcessBuilder, reading the 
 * output from the converter and gathering results and messages. This 
 * system requires locations and parameters of converter be set before
 * conversions are run. 
 *
 */
public class CvtProcRunner {

	private ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

	final public static String ST_GOOD = "good",
		ST_PARTIALLY_GOOD = "partiallyGood",
		ST_PROGRESS = "progress",
		ST_NUMBER ="number",
		ST_NO_CVT_NEEDED = "noConversionNeeded",
		ST_NO_INPUT_FILE = "noInputFile",
		ST_UNSUPPORTED_DEV = "unsupportedDevice",
		ST_CVT_RUN_ERROR = "cvtRunError",
		ST_PARSE_ERROR = "parsingError",
		ST_UNSUPPORTED_CNV="unsupportedConversion",
		ST_MISSING_ITEMS="missingItems";

	// Default place for the convert.exe program
	// and the place to store the output files
	private static String cvtProc = "src/python/dist/convert.exe";
	public static String outDir = "test/python/out";
	
	protected Logger log;

	protected String flags="0";
	
	public CvtProcRunner() {
		log = Logger.getLogger("CvtProcRunner");
	}
	public String runConverter (String device, String inFile) {
		return runConverter(device, inFile,"");
	}
	/**
	 * Parameters go to the converter only through environment variables. The status comes from the
	 * last stdout line.
	 */
	public String runConverter(String device, String inFile, String outFile) {

		// Counters are reset so each run starts at zero.
		numLines = 0;  
		percentComplete = 0;

		ProcessBuilder pb = new ProcessBuilder(cvtProc);

		Map<String, String> env = pb.environment();
		env.put("FM2_TYPE", device);
		env.put("FM2_INP_FILE", inFile);
		env.put("FM2_INP_OFFSET", "0");
		env.put("FM2_OUT_DIR", outDir);
		env.put("FM2_OUT_FILENAME", outFile);
		env.put("FM2_FLAGS", flags);
		String cvtResult = "";
		String cvtErr = "";
		try {
			File errFile = File.createTempFile("cvt", ".err");
			pb.redirectError(errFile);
			Process p = pb.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			details = dialogMessageResource.getMessage("file")+": " + inFile + "\n";
			while ((line = in.readLine()) != null) {
				log.info("cvt response: " + line);
				if (line.startsWith("progress")) {
					String[] response = line.split(":");
					try {
						// The converter reports tenths: "progress:7" gives 70. With start 20 and
						// span 50, the bar moves to 20 + 70*50/100 = 55.
						percentComplete = 10*Integer.parseInt(response[1]);
						if (progressBarSpan != 0) {
							this.progBar.setSelection(startProgressBar + percentComplete*progressBarSpan/100);
						}

					} catch (NumberFormatException nfe) {
						// A non-numeric value leaves the previous percentage in place.
						log.info("unable to convert to int:"+response[1]);
					}
				} else if (line.startsWith("number")) {
					String[] response = line.split(":");
					try {
						numLines = Integer.parseInt(response[1]);
					} catch (NumberFormatException nfe) {
						log.info("unable to convert to int:"+response[1]);
					}
				} else
				if (!(line.startsWith("status") || line.startsWith("convert-") || 
						line.startsWith("total cvt") || line.startsWith("found first") ||
						line.startsWith("size"))) {
					details += line;
					details += "\n";
				}
				log.debug("pct:"+percentComplete+" lines:"+numLines);

				// The last line is expected in the form "status:good,position:123".
				cvtResult =line;
			}
			percentComplete = 100;
			in.close();

			// stderr goes to a file, so the converter never blocks on it, and is read once the
			// converter ends. Any stderr output makes the run an error, even when the status is good.
			p.waitFor();
			BufferedReader err = new BufferedReader(new FileReader(errFile));
			while ((line = err.readLine()) != null) {
				log.warn("cvt error response: " + line);
				cvtErr +="\n"+line;
			}		
			err.close();
			errFile.delete();

			if (cvtErr.length() != 0) {
				log.error("converter error:"+cvtErr);
				return ST_CVT_RUN_ERROR;					
			}

		} catch (IOException | InterruptedException ie) {
			log.error("Unable to read from converter program:"+ie.getMessage());
			return ST_CVT_RUN_ERROR;
		}
		String properties[] = cvtResult.split(",");

		String propVal[] = properties[0].split(":");
		String status="";
		String inFileOffset = "";
		// If the last line is not a status line, an empty status is returned.
		if (propVal[0].equals("status")) 
			status = propVal[1];
		if (status.equals(ST_GOOD)) {
			if (properties.length > 1) {
				propVal = properties[1].split(":");
				if (propVal[0].equals("position")) {
					inFileOffset = propVal[1];						
				}						
			}
		} else if (status.equals(ST_NO_CVT_NEEDED)) {
			return status;
		} else if (status.equals(ST_NO_INPUT_FILE)) {
			log.info("converter unable to open:"+inFile);
		} else 
			log.warn("problem converting:"+inFile+" res:"+cvtResult);
	
		return status;
	}
	
	String details;
	public String getDetails() {
		return details;
	}
	
	/**
	 * These settings are static, so they apply to every runner. A missing property falls back to
	 * the built-in default.
	 */
	public static void setCvtProps() {
		
		cvtProc = Util.getApplicationProperties("python.convert.application");
		outDir  = Util.getApplicationProperties("python.output.directory");
		
		if (cvtProc == null )
			cvtProc = "src/python/dist/convert.exe";
		if (outDir == null)
			outDir  = "test/python/out";
		
	}
	
	// Optional method for updating a progress bar while the converter is running
	// This could use percent or # of line method as supported by converter
	int percentComplete = 0;
	int numLines = 0;
	ProgressBar progBar;
	int startProgressBar = 0;
	int progressBarSpan = 0;
	/**
	 * A span of 0 disables progress bar updates.
	 */
	public void setProgressBar(ProgressBar progBar, int startProgressBar, int progressBarSpan) {
		this.progBar = progBar;
		this.startProgressBar = startProgressBar;
		this.progressBarSpan = progressBarSpan;
	}
	
	/**
	 * @return the number of lines reported by the converter
	 */
	public int getNumberOfLines() {
		return numLines;
	}

	/**
	 * @param cvtProc
	 * Dynamic change of converter program location
	 */
	public static void setCvtProc(String cvtProc) {
		CvtProcRunner.cvtProc = cvtProc;
	}

	/**
	 * @param flags
	 * Flags passed to the converter in FM2_FLAGS.
	 */
	public void setCvtFlags (String flags) {
		this.flags = flags;
	}
	
	/**
	 * @return the default place for results from converter
	 */
	public static String getOutDir() {
		return outDir;
	}
	/**
	 * @param outDir
	 * default location for output of converter
	 */
	public static void setOutDir(String outDir) {
		CvtProcRunner.outDir = outDir;
	}

	/**
	 * This returns the percentage, not the line count.
	 */
	public int getCurrentNumber() {
		return percentComplete;
	}
}
