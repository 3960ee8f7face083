package com.raldavo.fm.scheduler;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds import schedule information.
 */
public class ImportSchedule extends BaseSchedule implements Serializable {

  private static final long serialVersionUID = 1L;
  Set<String> dockSNs;
  private boolean includeDatalogs;

  public boolean isIncludeDatalogs() {
    return includeDatalogs;
  }

  /**
   * Starts with an empty dock set, and includeDatalogs defaults to false.
   */
  public ImportSchedule() {
    this.dockSNs = new HashSet<String>();
  }

  public void setIncludeDatalogs(boolean includeDatalogs) {
    this.includeDatalogs = includeDatalogs;
  }

  /** Get the SN of devices we are importing from. */
  public Set<String> getDockSNs() {
    // Returns the stored set itself, so callers that modify it change this schedule.
    return dockSNs;
  }

  public void setDockSNs(Set<String> dockSNs) {
    this.dockSNs = dockSNs;
  }

  @Override
  public String toString() {
    return super.toString() + " number of MDs:" + dockSNs.size();
  }

  /**
   * @param dockSNs list of Microdocks we're importing from
   * @param date Import date on Schedule
   * @param hour Import hour on Schedule
   * @param recurs Recurrence of import on Schedule
   * @param recursDays Recurrence of import in days on Schedule
   */
  public ImportSchedule(Set<String> dockSNs,
      Date date,
      int hour,
      int recurs,
      int recursDays) {
    // The dock set is kept by reference, not copied.
    super(date, hour, recurs, recursDays);
    this.dockSNs = dockSNs;
    this.includeDatalogs = false;
  }

  /** Determine type of ImportSchedule object. */
  @Override
  public String getType() {
    return "import";
  }

  /** Test the equality of two ImportSchedule objects. */
  @Override
  public boolean equals(Object obj) {
    boolean equals = false;
    if (obj instanceof ImportSchedule) {
      ImportSchedule that = (ImportSchedule) obj;
      // Dates are compared only to the day through yyyyMMdd, so two times on the same day are
      // equal here. The hour is compared separately.
      SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
      equals = dockSNs.equals(that.dockSNs) &&
          includeDatalogs == that.includeDatalogs &&
          recurs == that.recurs &&
          recursDays == that.recursDays &&
          fmt.format(date).equals(fmt.format(that.date)) &&
          hour == that.hour;
    }
    return equals;
  }
}
