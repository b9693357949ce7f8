// Replacement for the treasury base library's view helper: required, visible and enabled states, field tips, quiet value changes.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {

    public static void registerMustInput(IFormView view, boolean must, String... keys) {
        for (String key : keys) {
            view.setMustInput(key, must);
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    public static void registerShowingStatus(IFormView view, String... keys) {
        view.setVisible(true, keys);
    }

    public static void registerDisableStatus(IFormView view, String... keys) {
        view.setEnable(false, keys);
    }

    /**
     * Clears the values with no propertyChanged, then redraws the fields.
     */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        model.beginInit();
        for (String key : keys) {
            model.setValue(key, null);
        }
        model.endInit();
        for (String key : keys) {
            view.updateView(key);
        }
    }

    /**
     * Sets the value and leaves the data's changed flag as it was.
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void showModifyTip(IFormView view, String key, String tip) {
        view.showFieldTip(key, tip);
    }

    public static void hideErrTip(IFormView view, String key) {
        view.showFieldTip(key, null);
    }
}
