/*
 * Holds only a named logger and has no behaviour.
 */
package com.raldavo.fm.device;

import org.apache.log4j.Logger;

public class MicroclipConfigConverter
{
  Logger log = Logger.getLogger("MicroclipConfigConverter");
}
