/*
 * Reads device datalog files section by section and stores their records in the database. For each
 * section, a subclass reads and checks the header and returns the body length. The body is loaded
 * into memory, split into records by findNext, and each record is passed to the single-record
 * parse methods. Sections from files whose path contains "BR", or any file when bWUltraFlagGlobal
 * is set, also get a slot-to-sensor-type map. After each file, postProcess runs and the file and
 * database are closed.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DeviceDatalogDatabaseImpl;
import com.raldavo.fm.device.communication.BroncoCommandConstants;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLogUpdater extends AbstractIXUpdater {

	/**
	 * Returns the byte length of the section body that follows the header, leaving the file
	 * pointer at the body start; -1 means no section is read at this position.
	 */
	public abstract int readFileHeaderAndCheck(RandomAccessFile log);

	/**
	 * Summed over every record passed to parsing and mirrored into currentNumber as progress;
	 * nothing here resets it between files.
	 */
	private long accumulatedSize; // Total size of processed records.
	
	private BroncoDataRetrieverImpl retriever = null;
	
	protected boolean bWUltraFlagGlobal = false;
	protected String iDoxGasIds;
	
	@Override
	public void parseDataLogAndUpdateDatabase() throws FMApplicationException {
		RandomAccessFile logFile = null;
		if (fileList == null)
			return;
		for (String filePath : fileList) {
			try {
				File checkFile = new File(filePath);
				if (!checkFile.exists()) {
					log.info("File is absent. " + filePath);
					continue;
				}
				logFile = new RandomAccessFile(filePath, "r");
				// The file length in bytes is the progress upper bound that currentNumber moves
				// toward.
				maxNumber = (int) logFile.length();

				int size;
				while (true) {
					size = readFileHeaderAndCheck(logFile);
					if (size != -1) { 
						byte[] logContent = new byte[size];
						logFile.read(logContent);
						ByteArrayInputStream byteFile = new ByteArrayInputStream(logContent);
						if (bWUltraFlagGlobal || filePath.contains("BR")) {
							Map<String, String> slot1to5SensorTypes = new HashMap<String, String>();
							String slot5SensorType = null;
							// Configured gas ids take priority over asking the device, which is
							// asked only for its own download; at least five ids are expected.
							if((filePath.contains("BR") || !filePath.endsWith(SoftTools.datalogFile)) && null!=iDoxGasIds && !iDoxGasIds.trim().equalsIgnoreCase("")){
								
									// With fewer than five ids, indexing throws, and the outer
									// catch turns that into an FMApplicationException for the
									// whole run.
									String[] gasIds = iDoxGasIds.split(",");
									slot1to5SensorTypes.put(BroncoCommandConstants.Slot1SensorType, BroncoCommandConstants.iDoxConfigGasIdDecimalMap.get(gasIds[0].trim())); 
									slot1to5SensorTypes.put(BroncoCommandConstants.Slot2SensorType, BroncoCommandConstants.iDoxConfigGasIdDecimalMap.get(gasIds[1].trim()));
									slot1to5SensorTypes.put(BroncoCommandConstants.Slot3SensorType, BroncoCommandConstants.iDoxConfigGasIdDecimalMap.get(gasIds[2].trim()));
									slot1to5SensorTypes.put(BroncoCommandConstants.Slot4SensorType, BroncoCommandConstants.iDoxConfigGasIdDecimalMap.get(gasIds[3].trim()));
									slot1to5SensorTypes.put(BroncoCommandConstants.Slot5SensorType, BroncoCommandConstants.iDoxConfigGasIdDecimalMap.get(gasIds[4].trim()));
								
							}else{
								// A new link is opened and closed for each section. If opening or
								// querying fails, the error is only printed and parsing goes on
								// with the map as it stands, possibly empty.
								retriever = new BroncoDataRetrieverImpl();
								try {
		
									retriever.openLink();
									slot5SensorType = BroncoCommandConstants.sensorMake.get(retriever.getSlot5SensorType());
									slot1to5SensorTypes = retriever.getFirstFourSlotSensorTypes();
									slot1to5SensorTypes.put(BroncoCommandConstants.Slot5SensorType, slot5SensorType);
								} catch (FMApplicationException e1) {
									e1.printStackTrace();
								} finally{
									try {
										retriever.closeLink();
									} catch (Exception e) {
										log.error("Error: ", e);
									}
								}
							}
							

							parseLogAndUpdateDatabase(byteFile, slot1to5SensorTypes);
						} else {
						parseLogAndUpdateDatabase(byteFile);
						}
						byteFile.close();
					}
					// At end of file the loop stops. Otherwise readLine skips to just past the
					// next line terminator before the next header is tried.
					if (logFile.getFilePointer() == logFile.length()) {
						currentNumber = (int) logFile.getFilePointer();
						break;
					} else {
						logFile.readLine();
					}
				}
			} catch (Exception e) {
				log.error("Error: " + e.getMessage());
				// Because this throw happens inside the loop, the finally block runs for this file
				// and then the remaining files in fileList are not processed.
				throw new FMApplicationException(ErrorKey);
			} finally {
				log.info("Finish to insert to db...");
				try {
				postProcess();
				} catch (Exception e) {
					log.error("Error: ", e);
				}
				if (logFile != null) {
					try {
					logFile.close();
					} catch (IOException e) {
						log.error("Error: ", e);
					}
				}
				// Shutdown happens once per file, so a file list of three paths shuts the database
				// down three times.
				if (db instanceof DeviceDatalogDatabaseImpl) {
					try {
						db.cleanShutdown();
					} catch (SQLException e) {
						log.error("Error: ", e);
					}
				}
			}
		}
	}

	@Override
	public void postProcess() {
	}

	@Override
	public void init() {
		try {			
			// If getInstance fails, db keeps whatever value it had and the failure is only logged.
			db = Database.getInstance();
		} catch (Exception e) {
			log.error("Error: ", e);
		}

	}

	protected abstract byte[] findNext(RandomAccessFile log) throws IOException;

	protected abstract byte[] findNext(ByteArrayInputStream log) throws IOException;

	public void parseLogAndUpdateDatabase(ByteArrayInputStream logFile)
			throws IOException {
		// The loop stops when one byte or less remains, so a single trailing byte is never parsed.
		// A null record is skipped and not counted.
		while (logFile.available() > 1) {
			byte[] findNext = findNext(logFile);
			if (findNext != null) {
				try {
					parseLogAndUpdateDatabase(findNext);
				} catch (Exception e) {
					// A record that fails to parse is logged and still counted, so progress
					// advances past it.
					log.error(e);
				}
				accumulatedSize += findNext.length;
				currentNumber = (int)accumulatedSize;
			}
		}
	}
	/**
	 * Same loop as the single-argument form, but passes the sensor map to each record parse.
	 */
	public void parseLogAndUpdateDatabase(ByteArrayInputStream logFile, Map<String, String> slot1to5SensorTypes)
			throws IOException {
		while (logFile.available() > 1) {
			byte[] findNext = findNext(logFile);
			if (findNext != null) {
				try {
					parseLogAndUpdateDatabase(findNext, slot1to5SensorTypes);
				} catch (Exception e) {
					log.error(e);
				}
				accumulatedSize += findNext.length;
				currentNumber = (int)accumulatedSize;
			}
		}
	}

	public void parseLogAndUpdateDatabase(RandomAccessFile logFile)
			throws IOException {
		// Reads records directly from the file with the same stop rule: it ends when fewer than
		// two bytes remain after the pointer.
		while (logFile.length() > logFile.getFilePointer() + 1) {
			byte[] findNext = findNext(logFile);
			if (findNext != null) {
				try {
					parseLogAndUpdateDatabase(findNext);
				} catch (Exception e) {
					log.error(e);
				}
				accumulatedSize += findNext.length;
				currentNumber = (int)accumulatedSize;
			}
		}
	}

	/**
	 * Example: bytes 0x12 and 0x34 XOR to 0x26, so only a realChecksum of 0x26 passes. An empty
	 * array gives 0.
	 */
	protected boolean isValidChecksum(byte realChecksum, byte[] byteArray) {
		// the checksum is the xor of all bytes in the array.
		byte expectedChecksum = 0;
		for (int i = 0; i < byteArray.length; i++) {
			expectedChecksum = (byte) (expectedChecksum ^ byteArray[i]);
		}

		return expectedChecksum == realChecksum;
	}

}
