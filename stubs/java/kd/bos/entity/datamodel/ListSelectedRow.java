// Stand-in for the host platform's selected list row: the record's key, its entry row's key and its name.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public String getName() {
        return name;
    }
}
