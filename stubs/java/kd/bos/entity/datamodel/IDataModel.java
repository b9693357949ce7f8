// Stand-in for the host platform's form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object id, int row);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryName);

    void deleteEntryData(String entryName);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    boolean getDataChanged();
}
