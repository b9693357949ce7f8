// Stand-in for the host platform's form view, as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    PageCache getPageCache();

    <T> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void invokeOperation(String operateKey);

    void setEnable(Boolean enabled, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setMustInput(String key, boolean required);

    /**
     * Shows a tip under the field; a null tip hides it.
     */
    void showFieldTip(String key, String tip);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
