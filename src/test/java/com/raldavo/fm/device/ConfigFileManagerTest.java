/*
 * Saves per-device settings to an FDC file through ConfigFileManager and loads them back. The
 * converter command points at a stub script under ../stubs/converter, and the converter's output
 * folder and the temporary config file live in a JUnit temporary folder. setCvtProps runs first,
 * and then these paths are overridden; restore puts back only the output folder it saved.
 */
package com.raldavo.fm.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A device configuration (FDC) file saved and loaded through ConfigFileManager and the converter. */
public class ConfigFileManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String outDir;

	@Before
	public void pointConverterAtTemp() {
		CvtProcRunner.setCvtProps();
		// The old output folder is kept so that restore can put it back after the test.
		outDir = CvtProcRunner.getOutDir();
		CvtProcRunner.setOutDir(tmp.getRoot().getPath());
		// The stub path is relative to the working folder and is made absolute here.
		CvtProcRunner.setCvtProc(new File("../stubs/converter/convert.py").getAbsolutePath());
		ConfigFileManager.tmpCFGfile = new File(tmp.getRoot(), "cfgFile.tmp").getPath();
	}

	@After
	public void restore() {
		CvtProcRunner.setOutDir(outDir);
	}

	@Test
	public void savedFileLoadsBackPerDeviceWithAqAtexFlipped() throws Exception {
		Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();
		// Six devices each get a datalog interval and an ATEX flag. Only MX gets 30, so settings
		// loaded under the wrong device would show up.
		for (String device : new String[] {"MI", "AX", "M5", "MC", "MX", "AQ"}) {
			Map<String, String> settings = new HashMap<String, String>();
			settings.put("testOpts_datalogInterval", device.equals("MX") ? "30" : "15");
			settings.put("ATEX_performance_compliance", "1");
			values.put(device, settings);
		}
		File file = tmp.newFile("BWCONFIG.BWT");

		new ConfigFileManager().putValues(file.getPath(), values, false);
		// The saved file must be exactly 4096 bytes long.
		assertEquals(4096, file.length());
		Map<String, Map<String, String>> loaded = new ConfigFileManager().getValues(file.getPath());

		assertEquals("30", loaded.get("MX").get("testOpts_datalogInterval"));
		assertEquals("15", loaded.get("MI").get("testOpts_datalogInterval"));
		assertEquals("1", loaded.get("MX").get("ATEX_performance_compliance"));
		// AQ was saved with 1 but loads back as 0, while MX keeps its 1.
		assertEquals("0", loaded.get("AQ").get("ATEX_performance_compliance"));
	}

	@Test
	public void unreadableFileGivesNoDevicesInsteadOfFailing() throws Exception {
		// A file that does not exist loads as an empty map instead of throwing.
		Map<String, Map<String, String>> loaded = new ConfigFileManager()
				.getValues(new File(tmp.getRoot(), "missing.BWT").getPath());
		assertTrue(loaded.isEmpty());
	}
}
