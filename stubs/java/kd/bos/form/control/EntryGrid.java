// Stand-in for the host platform's entry grid: its click listeners, column properties and selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.getOrDefault(column, new HashMap<>()).get(property);
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /**
     * The number of rows the grid shows, those of the entry it is bound to.
     */
    public int getRuleCount() {
        return getView().getModel().getEntryEntity(getKey()).size();
    }
}
