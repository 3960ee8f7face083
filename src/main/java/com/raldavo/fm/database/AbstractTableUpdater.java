/*
 * Reads a per-table, per-language CSV file line by line and passes each row to the subclass's
 * update method. checkForUpdate builds the path from the configured definition directory,
 * tableName and the language string, so a subclass must set tableName before calling it.
 */
package com.raldavo.fm.database;

import au.com.bytecode.opencsv.CSVReader;

import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class AbstractTableUpdater
{
	Logger log = Logger.getLogger("AbstractTableUpdater");
	
	protected String tableName;
	
	public void checkForUpdate()
	{
		CSVReader reader=null;
		String tableSqlFileName = Util.getApplicationProperties("database.application.definition.dir")
									+ "/" +tableName +"_" + Util.getLanguageString()+".sql";
		File file = new File(tableSqlFileName);
		try 
		{
			// A missing file is not treated as an error: no rows are applied and nothing is
			// logged.
			if(file.exists())
			{
				reader = new CSVReader(new FileReader(file));
				String []value;
				while((value=reader.readNext())!=null)
				{
					update(value);
				}
			}
		} 
		catch (FileNotFoundException e) {
			log.error("Error: ",e);
		} 
		catch (IOException e) {
			log.error("Error: ",e);
		}
		finally
		{
			try {
				if(reader!=null)
				{
					reader.close();
				}
			} catch (IOException e) {
				log.error("Error: ",e);
			}
		}
	}
	
	protected abstract void update(String []value);
}
