/*
 * date2json writes a Date as a JavaScript Date call: March becomes month 2, and the day keeps two
 * digits, 05.
 */
package tr.com.lormelix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class BaseUtilTest {

    @Test
    void date2jsonCountsMonthsFromZeroAsJavaScriptsDateDoes() {
        assertEquals("new Date(2024, 2, 05, 10, 20, 30)", BaseUtil.date2json(new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 20, 30).getTime()));
    }
}
