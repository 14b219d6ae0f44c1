/*
 * Checks PrettyDate's wording for ages from 5 seconds to 800 days, with one assertion for each
 * branch, including the singular forms.
 */
package cz.peldedex.contracts.android.whisperscorners;

import org.junit.Test;

import java.util.Date;

import cz.peldedex.contracts.android.whisperscorners.utils.PrettyDate;

import static org.junit.Assert.assertEquals;

/**
 * How long ago a whisp was posted, one case for each branch of PrettyDate.
 */
public class PrettyDateTest extends HostTest {

    private String ago(long seconds) {
        // Builds a Date the given number of seconds before now. The cases show the boundaries: 5 s
        // reads "just now", 6 to 60 s are counted in seconds, and 90 s already reads "1 minute
        // ago".
        return new PrettyDate(app, new Date(System.currentTimeMillis() - seconds * 1000)).toString();
    }

    @Test
    public void eachUnitAndItsSingularForms() {
        long day = 24 * 3600;
        assertEquals("just now", ago(5));
        assertEquals("6 seconds ago", ago(6));
        assertEquals("60 seconds ago", ago(60));
        assertEquals("1 minute ago", ago(90));
        assertEquals("10 minutes ago", ago(600));
        assertEquals("1 hour ago", ago(3700));
        assertEquals("2 hours ago", ago(7300));
        assertEquals("yesterday", ago(day + 60));
        assertEquals("3 days ago", ago(3 * day + 60));
        assertEquals("last week", ago(8 * day));
        assertEquals("2 weeks ago", ago(20 * day));
        assertEquals("last month", ago(40 * day));
        assertEquals("3 months ago", ago(100 * day));
        assertEquals("last year", ago(400 * day));
        assertEquals("2 years ago", ago(800 * day));
    }
}
