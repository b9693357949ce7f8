// Replacement for the treasury base library's form helper.
package kd.tmc.fbp.common.helper;

import kd.bos.form.FormShowParameter;

public class TmcFormHelper {

    public static FormShowParameter createFormShowParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }
}
