/*
 * Stand-in for the platform's DataSet: rows held in memory, with grouped sums and union.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    /**
     * This set's rows followed by the other's.
     */
    public DataSet union(DataSet other) {
        List<DynamicObject> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(all);
    }

    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    /**
     * Nothing to release: the rows are in memory.
     */
    public void close() {
    }

    /**
     * A grouping of the rows on some fields, totalling one field per group.
     */
    public class GroupBy {
        private final String[] fields;
        private String sumField;
        private String alias;

        private GroupBy(String[] fields) {
            this.fields = fields;
        }

        public GroupBy sum(String field) {
            return sum(field, field);
        }

        public GroupBy sum(String field, String alias) {
            this.sumField = field;
            this.alias = alias;
            return this;
        }

        /**
         * One row per group: the group fields and the total under its alias.
         */
        public DataSet finish() {
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                List<Object> key = Stream.of(fields).map(row::get).collect(Collectors.toList());
                DynamicObject group = groups.computeIfAbsent(key, k -> {
                    DynamicObject first = new DynamicObject(row.getDataEntityType());
                    Stream.of(fields).forEach(f -> first.set(f, row.get(f)));
                    return first;
                });
                group.set(alias, group.getBigDecimal(alias).add(row.getBigDecimal(sumField)));
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }
}
