// Replacement for the treasury base library's data helper: loads over the host stand-in's store, from cache or not alike.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * The store keeps whole records, so the selected fields are not narrowed.
 */
public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> records = DataStore.query(entity, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        Arrays.stream(ids).map(id -> DataStore.get(entity, id)).filter(Objects::nonNull)
                .forEach(r -> records.put(r.getPkValue(), r));
        return records;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        DataStore.query(entity, filters).forEach(r -> records.put(r.getPkValue(), r));
        return records;
    }
}
