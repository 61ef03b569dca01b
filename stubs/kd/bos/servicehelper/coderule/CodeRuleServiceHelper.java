/*
 * Stand-in for the platform's CodeRuleServiceHelper: per entity, a number rule of a prefix and a
 * running sequence.
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, String> PREFIXES = new HashMap<>();
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /**
     * Sets the entity's rule to the prefix; a null prefix leaves it with no rule.
     */
    public static void setRule(String entity, String prefix) {
        PREFIXES.put(entity, prefix);
    }

    /**
     * The next number of the entity's rule, or null where it has none.
     */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        String prefix = PREFIXES.get(entity);
        if (prefix == null) {
            return null;
        }
        return prefix + String.format("%05d", SEQUENCES.merge(entity, 1, Integer::sum));
    }
}
