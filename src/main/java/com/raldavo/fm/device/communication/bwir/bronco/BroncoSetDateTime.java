/*
 * Converts a device clock value between a Calendar and a packed bit-field number, and builds the
 * ASCII command that sets the clock and time zone. The String and long constructors decode a
 * decimal packed number into a Calendar. toICAP packs the stored Calendar with its own field
 * order, hex-encodes it and appends the zone and offset assignments.
 */
package com.raldavo.fm.device.communication.bwir.bronco;

import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class BroncoSetDateTime {
    Logger log = Logger.getLogger("BroncoSetDateTime");

    private Calendar calendar;

    public BroncoSetDateTime(Calendar time) {
        this.calendar = time;
    }

    /**
     * Long.valueOf throws NumberFormatException on non-numeric text. Milliseconds are never set,
     * so they keep the current clock's value.
     */
    public BroncoSetDateTime(String input) {
        Calendar time = Calendar.getInstance();

        long data = Long.valueOf(input);

        // Bits 0-5 hold seconds, 6-11 the minute, 12-16 the hour, 17-21 the day, 22-25 the month
        // and 26-31 the years after 2000. For example, 4161 = 4096 + 64 + 1 gives hour 1, minute 1
        // and second 1.
        int second = (int) (data & 0x3f);
        int minute = (int) ((data >> 6) & 0x3f);
        int hour = (int) ((data >> 12) & 0x1f);
        int date = (int) ((data >> 17) & 0x1f);
        int month = (int) ((data >> 22) & 0x0f);
        int year = (int) ((data >> 26) & 0x3f);
        year += 2000;
        time.set(Calendar.YEAR, year);
        // Calendar months count from zero, so packed month 1 becomes 0.
        time.set(Calendar.MONTH, month - 1);
        time.set(Calendar.DATE, date);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, second);
        this.calendar = time;

    }

    public BroncoSetDateTime(long data) {
        this(String.valueOf(data));
    }

    public Calendar getTime() {
        return this.calendar;
    }

    public String getTimeAsString() {
        return Util.formateDate(this.calendar.getTime());
    }

    public byte[] toICAP(String ICAPCmd, String offsetIcap, String slectedTimeZone) {
        StringBuffer cmd = new StringBuffer();
        try {
            cmd.append(ICAPCmd);
            cmd.append("=");
            // Puts years since 2000 at bit 26, month 1-12 at bit 22, second at 16, day at 11, hour
            // at 6 and minute at 0. The result is written as lowercase hex without leading zeros.
            long bw_time = ((calendar.get(Calendar.YEAR) - 2000L) << 26) | ((calendar.get(Calendar.MONTH) + 1L) << 22)
                    | (((long) calendar.get(Calendar.SECOND)) << 16) | (((long) calendar.get(Calendar.DATE)) << 11)
                    | (((long) calendar.get(Calendar.HOUR_OF_DAY)) << 6) | (((long) calendar.get(Calendar.MINUTE)) << 0);

            cmd.append(Long.toHexString(bw_time));
            cmd.append(";");
            cmd.append("153A");
            cmd.append("=");
            cmd.append(slectedTimeZone);
            cmd.append(";");
            cmd.append(offsetIcap);
            cmd.append("=");
            // If this lookup throws IOException, the trace is printed and the command is still
            // returned, ending after the last '='.
            cmd.append(Util.addUTCOffsetInMins(slectedTimeZone, false));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        byte bytes[] = null;
        try {

            bytes = cmd.toString().getBytes("US-ASCII");

        } catch (UnsupportedEncodingException e) {
            log.error("Error: ", e);
        }

        return bytes;
    }

    private char[] trimZero(char[] value) {
        int j = -1;
        for (int i = 0; i < value.length; i++) {
            if (value[i] != '0') {
                j = i;
                break;
            }
        }
        if (j == -1) {
            return new char[] { '0', '0' };
        }
        char[] trimmed = new char[value.length - j];
        System.arraycopy(value, j, trimmed, 0, value.length - j);
        return trimmed;
    }

}
