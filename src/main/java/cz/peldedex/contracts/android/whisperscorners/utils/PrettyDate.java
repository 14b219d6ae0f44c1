/*
 * Turns the time between a stored date and now into a relative phrase built from string resources.
 * It picks the largest unit whose threshold the elapsed seconds strictly exceed, handles singular
 * forms specially and pluralises the rest.
 */
package cz.peldedex.contracts.android.whisperscorners.utils;

import android.content.Context;

import cz.peldedex.contracts.android.whisperscorners.R;

import java.util.Date;

public class PrettyDate {

	private Date date;
	private Context context;
	
    public PrettyDate(Context context, Date date) {
    	
        this.date = date;
        this.context = context;
    }
 
    public String toString() {
    	
    	long now = new Date().getTime();
    	long then = date.getTime();
        String ago = "";

        int interval = 0;
        
        // Integer division truncates to whole seconds. A future date gives a negative value, which
        // reaches the final branch and returns "just now".
        long seconds = (now-then)/1000;
        
        // A year is taken as 365 days and a month as 30 days. The tests use a strict >, so exactly
        // 3600 s falls to the minute branch as 60 minutes.
        if (seconds > 60 * 60 * 24 * 365)
        {
        	interval = (int) (seconds / (60 * 60 * 24 * 365));
        	ago = context.getString(R.string.year);
        }
        
        else if (seconds > 60 * 60 * 24 * 30)
        {
        	interval = (int) (seconds / (60 * 60 * 24 * 30));
        	ago = context.getString(R.string.month);
        }

        else if (seconds > 60 * 60 * 24 * 7)
        {
        	interval = (int) (seconds / (60 * 60 * 24 * 7));
        	ago = context.getString(R.string.week);
        }
        else if (seconds > 60 * 60 * 24) 
        {
        	interval = (int) (seconds / (60 * 60 * 24));
        	ago = context.getString(R.string.day);
        }
        else if (seconds > 60 * 60) 
        {
        	interval = (int) (seconds / (60 * 60));
        	ago = context.getString(R.string.hour);
        }
        else if (seconds > 60) 
        {
        	interval = (int) (seconds / 60);
        	ago = context.getString(R.string.minute);
        }
        else 
        {
        	interval = (int) seconds;
        	ago = context.getString(R.string.second);
        	
        	// Anything under 6 seconds, including negative values, returns this phrase directly
        	// and skips the suffix.
        	if (interval < 6) return context.getString(R.string.just_now);
        }

        if (interval == 1) {
        	// For example, 90000 s (25 h) gives an interval of 1 with the day unit, so the result
        	// is "yesterday". With week, month or year, the "last" string is joined directly to
        	// the unit, with no space added here.
        	if (ago.equals(context.getString(R.string.day)))  return context.getString(R.string.yesterday);
        	else if (ago.equals(context.getString(R.string.week)) || ago.equals(context.getString(R.string.month)) || ago.equals(context.getString(R.string.year))) return context.getString(R.string.last) + ago;
        }
        else { 
        	// Plurals are formed by appending "s" to the unit string, so 7200 s gives "2" plus the
        	// hour string plus "s" and "ago". Intervals of 1 in hours, minutes or seconds keep the
        	// singular unit.
        	ago = ago + "s";
        } 

        return interval + " " + ago + " "+ context.getString(R.string.ago);
    }
}
