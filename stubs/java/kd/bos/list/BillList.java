// Stand-in for the host platform's bill list control: the row clicked last and the selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRow currentSelectedRowInfo;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        currentSelectedRowInfo = row;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
