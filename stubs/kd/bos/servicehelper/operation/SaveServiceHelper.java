/*
 * Stand-in for the platform's SaveServiceHelper: keeps saved objects in memory, by entity key.
 */
package kd.bos.servicehelper.operation;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();
    private static long lastId;

    /**
     * Stores the objects under their entity key; one with no id gets a new one, one whose id is
     * stored replaces it.
     */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj.getPkValue() == null) {
                obj.set("id", ++lastId);
            }
            STORE.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(obj.getPkValue(), obj);
        }
    }

    /**
     * The stored objects of an entity, in the order first saved.
     */
    public static Collection<DynamicObject> stored(String entity) {
        return STORE.getOrDefault(entity, new HashMap<>()).values();
    }
}
