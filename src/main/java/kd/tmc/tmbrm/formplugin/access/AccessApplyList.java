/*
 * Adds behaviour to the access apply bill list. Clicks on the finorgnumber and accessbanklistnum
 * hyperlink columns open the linked record instead of the default action. The list reloads after a
 * successful genaccessbank or invalidaccess operation. Both hyperlink cases read the number from
 * the stored bill, look up the target record by its number field, and open a form only when that
 * lookup returns a record.
 */
package kd.tmc.tmbrm.formplugin.access;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc 准入管理-准入申请单列表
 */
public class AccessApplyList extends AbstractTmcListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only these two columns are handled here; clicks on any other hyperlink column keep the
        // base class behaviour.
        if (Arrays.asList("finorgnumber", "accessbanklistnum").contains(fieldName)) {
            // Cancelling suppresses the default hyperlink action, so the page opened below is the
            // only one shown.
            args.setCancel(true);
            BillList billlistap = this.getView().getControl("billlistap");
            Object billPk = billlistap.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // The key comes from the list's current selection, and only the two number fields are
            // loaded because nothing else is read.
            DynamicObject bill = TmcDataServiceHelper.loadSingle(billPk, "tmbrm_access_apply", "finorgnumber,accessbanklistnum");
            switch (fieldName) {
                case "finorgnumber":
                    String finOrgNumber = bill.getString("finorgnumber");
                    // An empty number opens nothing and shows no message.
                    if (EmptyUtil.isNoEmpty(finOrgNumber)) {
                        openFinOrgPage(finOrgNumber);
                    }
                    break;
                case "accessbanklistnum":
                    String accessBankListNum = bill.getString("accessbanklistnum");
                    if (EmptyUtil.isNoEmpty(accessBankListNum)) {
                        openAccessBankPage(accessBankListNum);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 打开准入银行
     *
     * @param accessBankListNum 准入银行编号
     */
    private void openAccessBankPage(String accessBankListNum) {
        // Looks the access bank up by its number, not its key. If no record matches, nothing is
        // shown, unlike the financial organisation case below, which shows a tip.
        DynamicObject accessBank = TmcDataServiceHelper.loadSingle("tmbrm_access_bank", new QFilter[]{new QFilter("number", "=", accessBankListNum)});
        if (EmptyUtil.isNoEmpty(accessBank)) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("tmbrm_access_bank");
            showParameter.setPkId(accessBank.getPkValue());
            // Bill status and operation status are both set to view, so the modal form opens
            // read-only.
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 打开合作金融机构
     *
     * @param finOrgNumber 金融机构编号
     */
    private void openFinOrgPage(String finOrgNumber) {
        // Does the same number lookup against bd_finorginfo. A match opens in a new main tab; a
        // miss shows a localized tip notification.
        DynamicObject finOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo", new QFilter[]{new QFilter("number", "=", finOrgNumber)});
        if (EmptyUtil.isNoEmpty(finOrg)) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("bd_finorginfo");
            showParameter.setPkId(finOrg.getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u5408\u4f5c\u91d1\u878d\u673a\u6784\u4e0d\u5b58\u5728\u3002", "AccessApplyList_1", "tmc-tmbrm-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // Refresh runs only when a result exists and at least one record succeeded, so a fully
        // failed operation leaves the list as it is.
        if (Objects.nonNull(result) && CollectionUtils.isNotEmpty(result.getSuccessPkIds())) {
            if (Arrays.asList("genaccessbank", "invalidaccess").contains(operateKey)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
