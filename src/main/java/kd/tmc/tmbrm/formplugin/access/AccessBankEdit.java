/*
 * Locks the org, banksetting and accesscountry fields once data is bound, unless the form was
 * opened to add a new record, so existing access banks keep those three values.
 */
package kd.tmc.tmbrm.formplugin.access;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @desc 合作金融机构编辑界面
 */
public class AccessBankEdit extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // 不是新增状态，不允许修改组织、银行和准入国家。
        if (!OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(false, new String[]{"org", "banksetting", "accesscountry"});
        }
    }


}
