// Stand-in for the host platform's field editor: enabled state per row, row -1 standing for the whole column.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final Map<Integer, Boolean> enabledRows = new HashMap<>();

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setEnable(String bizKey, boolean enabled, int row) {
        enabledRows.put(row, enabled);
    }

    public boolean isEnabled(int row) {
        return enabledRows.getOrDefault(row, enabledRows.getOrDefault(-1, true));
    }
}
