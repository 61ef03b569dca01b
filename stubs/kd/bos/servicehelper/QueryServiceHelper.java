/*
 * Stand-in for the platform's QueryServiceHelper: plain rows from the stand-in's store.
 */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {

    /**
     * Rows of the selected fields ("a as b" renames, a reference gives its pk) of the objects that
     * match every filter; a field or filter on "entry.x" gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        String[] selected = fields.split(",");
        boolean perEntry = fields.contains("entry.") || Stream.of(filters).anyMatch(QFilter::onEntry);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject obj : SaveServiceHelper.stored(entity)) {
            List<DynamicObject> entryRows = Collections.singletonList(null);
            if (perEntry) {
                entryRows = obj.get("entry") == null ? Collections.emptyList() : (DynamicObjectCollection) obj.get("entry");
            }
            for (DynamicObject entryRow : entryRows) {
                if (Stream.of(filters).allMatch(f -> f.test(obj, entryRow))) {
                    DynamicObject row = new DynamicObject(obj.getDataEntityType());
                    for (String field : selected) {
                        String[] names = field.trim().split("\\s+as\\s+");
                        row.set(names[names.length - 1], QFilter.read(obj, entryRow, names[0]));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * The first row that query gives, or null.
     */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The rows that query gives, as a DataSet; the stand-in keeps them in stored order.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entity, fields, filters));
    }
}
