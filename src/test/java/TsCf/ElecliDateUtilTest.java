/*
 * Checks how ElecliDateUtil narrows a date window. The start date lies one or more years before
 * the given day, each indietro moves the end date back by a year, then by a month, then by a day
 * until isLast, and resetdate opens the next window on the day after the old start.
 */
package TsCf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class ElecliDateUtilTest {

    @Test
    void indietroNarrowsByYearThenMonthThenDayDownToOneDay() {
        // GregorianCalendar counts months from zero, so 6 is July and the window runs from 12 July
        // 2010 to 12 July 2011.
        ElecliDateUtil du = new ElecliDateUtil(new GregorianCalendar(2011, 6, 12), 1, "ATT");
        assertEquals("20100712", du.getStartDate());
        assertEquals("20110712", du.getEndDate());
        assertTrue(du.isCompleted());
        du.indietro();
        assertEquals("20101231", du.getEndDate());   // one year apart: end of the start year
        du.indietro();
        assertEquals("20101130", du.getEndDate());   // months apart: back one month
        for (int k = 0; k < 3; k++)
            du.indietro();
        assertEquals("20100830", du.getEndDate());
        du.indietro();
        assertEquals("20100731", du.getEndDate());   // one month apart: last day of the previous month
        assertFalse(du.isCompleted());
        int giorni = 0;
        // The cap of 100 ends the loop if isLast never turns true. From 31 July back to 12 July
        // takes 19 steps.
        while (!du.isLast() && giorni < 100) {
            du.indietro();
            giorni++;
        }
        assertEquals(19, giorni);                    // then a day at a time
        assertEquals("20100712", du.getEndDate());
        du.resetdate();
        assertEquals("20100713", du.getStartDate());
        assertEquals("20110712", du.getEndDate());
        assertFalse(du.isLast());
        assertTrue(du.isCompleted());
    }

    @Test
    void indietroByYearsKeepsDayAndMonth() {
        // With 2 as the second argument, the start lies two years back, so a single indietro lands
        // exactly one year earlier.
        ElecliDateUtil du = new ElecliDateUtil(new GregorianCalendar(2011, 6, 1), 2, "NATT");
        du.indietro();
        assertEquals("20100701", du.getEndDate());
        // Positions 2, 5 and 6 of the post data hold the third constructor argument, the start
        // date and the end date, written as dd/MM/yyyy.
        assertEquals("NATT", du.getPostData().get(2).getValue());
        assertEquals("01/07/2009", du.getPostData().get(5).getValue());
        assertEquals("01/07/2010", du.getPostData().get(6).getValue());
    }
}
