// Stand-in for the host platform's bill data model.
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillModel extends AbstractFormDataModel {

    public BillModel(String formId, DynamicObject data, String entryName, List<AbstractFormPlugin> plugins) {
        super(formId, data, entryName, plugins);
    }

    /**
     * This stand-in runs no main-org change, the only place that sets a context variable, so none
     * is ever set.
     */
    public Object getContextVariable(String key) {
        return null;
    }
}
