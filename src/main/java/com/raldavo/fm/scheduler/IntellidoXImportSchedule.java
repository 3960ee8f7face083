/*
 * Holds one scheduled import: the serial numbers of the docks to read and the names of the logs to
 * fetch, on top of the date, hour and recurrence kept by BaseSchedule. getType returns
 * "IntellidoXimport" to tell this kind of schedule apart, and equals compares every one of these
 * fields but compares the date by calendar day only.
 */
package com.raldavo.fm.scheduler;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IntellidoXImportSchedule extends BaseSchedule implements Serializable {

  private static final long serialVersionUID = 1L;
  private Set<String> dockSNs;
  /**
   * Starts as an empty list under both constructors; setLogs replaces the reference rather than
   * copying the list.
   */
  private List<String> logs = new ArrayList<String>();

  public IntellidoXImportSchedule() {
    dockSNs = new HashSet<String>();
  }

  public Set<String> getDockSNs() {
    return dockSNs;
  }

  public void setDockSNs(Set<String> dockSNs) {
    this.dockSNs = dockSNs;
  }

  public void setLogs(List<String> logs) {
    this.logs = logs;

  }

  /**
   * Leaves logs as the empty list, so callers must use setLogs to choose logs.
   */
  public IntellidoXImportSchedule(Set<String> dockSNs,
      Date date,
      int hour,
      int recurs,
      int recursDays) {
    super(date, hour, recurs, recursDays);
    this.dockSNs = dockSNs;
  }

  @Override
  public String getType() {
    return "IntellidoXimport";
  }

  public List<String> getLogs() {
    return logs;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equals = false;
    if (obj instanceof IntellidoXImportSchedule) {
      IntellidoXImportSchedule that = (IntellidoXImportSchedule) obj;
      // Formatting both dates as yyyyMMdd ignores their time of day, so two schedules whose dates
      // fall on the same day, with an equal hour field and otherwise equal fields, are equal.
      SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
      equals = dockSNs.equals(that.dockSNs) && logs.equals(that.logs) && recurs == that.recurs &&
          recursDays == that.recursDays &&
          fmt.format(date).equals(fmt.format(that.date)) &&
          hour == that.hour;
    }
    return equals;
  }
}
