// Stand-in for the host platform's combo field metadata: a field with a fixed list of items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String displayName, List<ValueMapItem> comboItems) {
        super(name, displayName);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
