package kd.tmc.tmbrm.formplugin;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;

/**
 * The tests' part of the host: records and forms as the platform would hold and open them.
 */
public final class Host {

    private Host() {
    }

    /**
     * A record of the entity with these field/value pairs, not saved.
     */
    public static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject record = new DynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return record;
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        return DataStore.save(obj(entity, fieldValues));
    }

    /**
     * Entry rows, each given as its field/value pairs.
     */
    public static DynamicObjectCollection rows(Object[]... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Object[] row : rows) {
            collection.add(obj(null, row));
        }
        return collection;
    }

    /**
     * Opens the form on a stored record, or on new data when pk is null.
     */
    public static FormView open(String formId, Object pk) {
        return open(formId, pk, null);
    }

    /**
     * A null status lets the host choose: ADDNEW for new data, EDIT for a stored record.
     */
    public static FormView open(String formId, Object pk, OperationStatus status) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return new FormView(parameter);
    }

    public static FormView openList(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        return new FormView(parameter);
    }
}
