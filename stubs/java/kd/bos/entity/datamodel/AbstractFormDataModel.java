// Stand-in for the host platform's data model: holds the form's data and fires propertyChanged to its plug-ins.
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject data;
    private final MainEntityType entityType;
    private final String entryName;
    private final List<AbstractFormPlugin> plugins;
    private boolean initializing;
    private boolean dataChanged;

    /**
     * @param entryName the entry that row-indexed values go to, that of the form's EntryGrid
     */
    protected AbstractFormDataModel(String formId, DynamicObject data, String entryName, List<AbstractFormPlugin> plugins) {
        this.data = data;
        this.entityType = EntityMetadataCache.getDataEntityType(formId);
        this.entryName = entryName;
        this.plugins = plugins;
    }

    public String getEntryName() {
        return entryName;
    }

    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = entityType.findProperty(key);
        return property == null ? new FieldProp(key, key) : property;
    }

    private DynamicObject target(int row) {
        return row < 0 ? data : getEntryEntity(entryName).get(row);
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return target(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /**
     * A base-data field given an id takes the stored record of its base entity.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty property = getProperty(key);
        DynamicObject target = target(row);
        Object oldValue = target.get(key);
        target.set(key, toFieldValue(property, value));
        dataChanged = true;
        if (!initializing && !Objects.equals(oldValue, target.get(key))) {
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[]{new ChangeData(row, oldValue, target.get(key))});
            plugins.forEach(p -> p.propertyChanged(args));
        }
    }

    private Object toFieldValue(IDataEntityProperty property, Object value) {
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return DataStore.get(getBaseEntityId((BasedataProp) property), value);
        }
        return value;
    }

    /**
     * A base entity written "@field" is the value of that head field.
     */
    public String getBaseEntityId(BasedataProp property) {
        String id = property.getBaseEntityId();
        return id.startsWith("@") ? (String) getValue(id.substring(1)) : id;
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * Adds the setter's rows to the entry, in order.
     */
    public void batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        DynamicObjectCollection entry = getEntryEntity(entryName);
        for (Map<String, Object> values : setter.getRows()) {
            DynamicObject row = entry.addNew();
            values.forEach((key, value) -> row.set(key, toFieldValue(getProperty(key), value)));
        }
    }
}
