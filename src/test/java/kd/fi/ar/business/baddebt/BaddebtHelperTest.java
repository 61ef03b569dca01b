/*
 * Checks that getPrePeriod steps back one, three or twelve months from the begin date and returns
 * the period starting there.
 */
package kd.fi.ar.business.baddebt;

import static kd.fi.ar.example.ReserveExample.period;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BaddebtHelperTest {

    @Test
    void prePeriodGoesBackByFrequency() {
        DynamicObject jan = period(2030, 1);
        DynamicObject sep = period(2030, 9);
        DynamicObject nov = period(2030, 11);
        DynamicObject dec = period(2030, 12);
        DynamicObject nextJan = period(2031, 1);

        assertEquals(nov.getPkValue(), BaddebtHelper.getPrePeriod("month", dec).getPkValue());
        assertEquals(sep.getPkValue(), BaddebtHelper.getPrePeriod("quarter", dec).getPkValue());
        assertEquals(jan.getPkValue(), BaddebtHelper.getPrePeriod("year", nextJan).getPkValue());
        // No period beginning 1 December 2029 is saved, so null comes back.
        assertNull(BaddebtHelper.getPrePeriod("month", jan));
    }
}
