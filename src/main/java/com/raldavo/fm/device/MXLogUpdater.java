package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;

import java.sql.SQLException;

/**
 * Imports an MX datalog file chosen by the user or found in a dock folder: the converter runs with
 * the standalone MXD2F type, and the rows are mapped as for the IntelliDoX variant.
 */
public class MXLogUpdater extends MXIntelliDoXLogUpdater
{
  public MXLogUpdater(Database db) throws SQLException
  {
    super(db, MXD2F);
  }
}
