// Stand-in for the host platform's metadata cache: builds entity types from the "<entity>.field.<key>" lines of forms.properties.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Forms;

public class EntityMetadataCache {

    /**
     * A field line reads "kind,display name[,base entity | value:name;value:name]".
     */
    public static MainEntityType getDataEntityType(String entityName) {
        String prefix = entityName + ".field.";
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        Forms.entries().forEach((key, line) -> {
            if (key.startsWith(prefix)) {
                String name = key.substring(prefix.length());
                String[] parts = line.split(",", 3);
                fields.put(name, createProperty(name, parts[0], parts[1], parts.length > 2 ? parts[2] : null));
            }
        });
        return new MainEntityType(fields);
    }

    private static IDataEntityProperty createProperty(String name, String kind, String displayName, String extra) {
        switch (kind) {
            case "combo":
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : extra.split(";")) {
                    String[] pair = item.split(":", 2);
                    items.add(new ValueMapItem(pair[0], new LocaleString(pair[1])));
                }
                return new ComboProp(name, displayName, items);
            case "boolean":
                return new BooleanProp(name, displayName);
            case "basedata":
                return new BasedataProp(name, displayName, extra);
            default:
                return new FieldProp(name, displayName);
        }
    }
}
