package kd.fi.ar.business.baddebt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BaddebtHelperTest {

    /**
     * Saves the month period that begins on the first of the given month of 2030.
     */
    private static DynamicObject period(int month) {
        DynamicObject period = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_period"));
        period.set("begindate", new GregorianCalendar(2030, month, 1).getTime());
        SaveServiceHelper.save(new DynamicObject[]{period});
        return period;
    }

    @Test
    void prePeriodGoesBackByFrequency() {
        DynamicObject jan = period(0);
        DynamicObject sep = period(8);
        DynamicObject nov = period(10);
        DynamicObject dec = period(11);
        DynamicObject nextJan = period(12);

        assertEquals(nov.getPkValue(), BaddebtHelper.getPrePeriod("month", dec).getPkValue());
        assertEquals(sep.getPkValue(), BaddebtHelper.getPrePeriod("quarter", dec).getPkValue());
        assertEquals(jan.getPkValue(), BaddebtHelper.getPrePeriod("year", nextJan).getPkValue());
        assertNull(BaddebtHelper.getPrePeriod("month", jan));
    }
}
