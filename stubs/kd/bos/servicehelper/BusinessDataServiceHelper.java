/*
 * Stand-in for the platform's BusinessDataServiceHelper: loads from the stand-in's store.
 */
package kd.bos.servicehelper;

import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    /**
     * Copies of the stored objects that match every filter, whole and with references as objects.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return SaveServiceHelper.stored(entity).stream()
                .filter(obj -> Stream.of(filters).allMatch(f -> f.test(obj, null)))
                .map(DynamicObject::copy)
                .toArray(DynamicObject[]::new);
    }
}
