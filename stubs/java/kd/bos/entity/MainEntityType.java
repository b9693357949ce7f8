// Stand-in for the host platform's entity metadata: its fields by key.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {
    private final Map<String, IDataEntityProperty> fields;

    public MainEntityType(Map<String, IDataEntityProperty> fields) {
        this.fields = fields;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    public IDataEntityProperty findProperty(String name) {
        return fields.get(name);
    }
}
