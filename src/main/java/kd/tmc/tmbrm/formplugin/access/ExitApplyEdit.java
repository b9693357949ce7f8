/*
 * Fills a new exit apply bill from the accessBankIds custom parameter passed by the access bank
 * list. On creation, the org comes from the first access bank. After binding, one entryentity row
 * is added per id.
 */
package kd.tmc.tmbrm.formplugin.access;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc 准入退出申请单编辑界面
 */
public class ExitApplyEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> accessBankIds = (List<Object>) showParameter.getCustomParam("accessBankIds");
        if (EmptyUtil.isNoEmpty(accessBankIds)) {
            DynamicObject[] accessBanks = TmcDataServiceHelper.load("tmbrm_access_bank", "id,org", new QFilter[]{
                    new QFilter("id", "in", accessBankIds)
            });
            if (EmptyUtil.isNoEmpty(accessBanks)) {
                // A missing context variable parses as false, so the org is set unless the main
                // org is being changed. Only the first loaded bank's org is used.
                boolean isChangingMainOrg = Boolean.parseBoolean((String) ((BillModel) e.getSource()).getContextVariable("isChangingMainOrg"));
                if (!isChangingMainOrg) {
                    this.getModel().setValue("org", accessBanks[0].getLong("org.id"));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> accessBankIds = (List<Object>) showParameter.getCustomParam("accessBankIds");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        // Rows are added only while the entry is still empty, so binding again does not add the
        // banks twice. Because the entry starts empty, row i matches id i.
        if (EmptyUtil.isNoEmpty(accessBankIds) && EmptyUtil.isEmpty(entity)) {
            for (int i = 0; i < accessBankIds.size(); i++) {
                entity.addNew();
                this.getModel().setItemValueByID("accessbank", accessBankIds.get(i), i);
            }
            this.getView().updateView("entryentity");
        }
    }
}
