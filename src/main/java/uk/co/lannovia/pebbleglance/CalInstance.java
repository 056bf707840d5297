/*
 * Holds one calendar event occurrence as plain public fields, keeping begin and end both as the
 * strings passed in and as longs parsed from them.
 */
package uk.co.lannovia.pebbleglance;

import android.util.Log;

public class CalInstance {
	static final String tag = "CalInstance";

    public long EVENT_ID = 0;
    public String BEGIN = null;
    public long BEGIN_L = 0;
    public String END = null;
    public long END_L = 0;
    public String TITLE = null;
    public String DESCRIPTION = null;
    public String EVENT_LOCATION = null;
    public boolean ALL_DAY = false;
    public String CALENDAR_ID = null;

    public CalInstance(String calendar_id, String title, String description, String start, String end, String location, long eventid, boolean allday) {
        CALENDAR_ID = calendar_id;
        TITLE = title;
        DESCRIPTION = description;
        BEGIN = start;
        END = end;
        EVENT_LOCATION = location;
        EVENT_ID = eventid;
        ALL_DAY = allday;
        // A null string leaves its long at 0; if BEGIN parses but END does not, BEGIN_L keeps its
        // parsed value and END_L stays 0.
        try {
            if (BEGIN != null)
                BEGIN_L = Long.parseLong(BEGIN);
            if (END != null)
                END_L = Long.parseLong(END);
        }
        catch (Exception ex) {
            Log.d(tag, "CalInstance - Event with bad being or end");
        }
    }
}
