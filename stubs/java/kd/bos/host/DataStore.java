// Stand-in for the host platform's database: records kept in memory per entity.
package kd.bos.host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {
    /**
     * Records live only in this static map, not in a database, so they are shared by every caller
     * in the JVM until clear runs and are lost when it ends.
     */
    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new HashMap<>();
    private static long nextId = 1000L;

    /**
     * Saves a record under its entity, giving it and its entry rows an id where they have none.
     */
    public static DynamicObject save(DynamicObject record) {
        assignIds(record);
        RECORDS.computeIfAbsent(record.getEntityName(), k -> new LinkedHashMap<>()).put(record.getPkValue(), record);
        return record;
    }

    private static void assignIds(DynamicObject record) {
        if (record.getPkValue() == null) {
            record.set("id", nextId++);
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }

    public static DynamicObject get(String entity, Object pk) {
        return pk == null ? null : RECORDS.getOrDefault(entity, new HashMap<>()).get(Long.valueOf(pk.toString()));
    }

    public static List<DynamicObject> query(String entity, QFilter... filters) {
        return RECORDS.getOrDefault(entity, new HashMap<>()).values().stream()
                .filter(r -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(r)))
                .collect(Collectors.toList());
    }

    public static void clear() {
        RECORDS.clear();
    }
}
