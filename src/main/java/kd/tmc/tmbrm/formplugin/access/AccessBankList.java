/*
 * Turns the accessapplybillno and exitapplybillno hyperlink columns of the access bank list into
 * links to the matching apply bill. After a successful accessbankexit operation, it starts an exit
 * application. The new exit bill receives the successful access bank ids through the accessBankIds
 * custom parameter, which ExitApplyEdit reads to set its org and fill its entry rows.
 */
package kd.tmc.tmbrm.formplugin.access;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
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
 * @desc 合作金融机构列表
 */
public class AccessBankList extends AbstractTmcListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (Arrays.asList("accessapplybillno", "exitapplybillno").contains(fieldName)) {
            // Cancelling stops the default hyperlink action. The bill is then loaded by the
            // selected row's key to read both bill numbers.
            args.setCancel(true);
            BillList billlistap = this.getView().getControl("billlistap");
            Object billPk = billlistap.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject bill = TmcDataServiceHelper.loadSingle(billPk, "tmbrm_access_bank", "accessapplybillno,exitapplybillno");
            switch (fieldName) {
                case "accessapplybillno":
                    String accessApplyNum = bill.getString("accessapplybillno");
                    if (EmptyUtil.isNoEmpty(accessApplyNum)) {
                        // Each column maps to its own form: access apply numbers open
                        // tmbrm_access_apply, and exit apply numbers open tmbrm_exit_apply.
                        openApplyPage(accessApplyNum, "tmbrm_access_apply");
                    }
                    break;
                case "exitapplybillno":
                    String exitApplyNum = bill.getString("exitapplybillno");
                    if (EmptyUtil.isNoEmpty(exitApplyNum)) {
                        openApplyPage(exitApplyNum, "tmbrm_exit_apply");
                    }
                    break;
                default:
                    break;

            }
        }
    }

    protected ShowType showModel() {
        return ShowType.Modal;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // Acts only when at least one record succeeded, and passes only the successful ids, so
        // failed rows never reach the exit bill.
        if (Objects.nonNull(result) && CollectionUtils.isNotEmpty(result.getSuccessPkIds())) {
            if ("accessbankexit".equals(operateKey)) {
                List<Object> successPkIds = result.getSuccessPkIds();
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("tmbrm_exit_apply");
                // The exit bill opens in add-new mode in a new main tab. ExitApplyEdit picks up
                // accessBankIds when it creates and binds the new data.
                showParameter.setBillStatus(BillOperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getCustomParams().put("accessBankIds", successPkIds);
                this.getView().showForm(showParameter);
            }
        }

    }


    private void openApplyPage(String applyBillNo, String entity) {
        // Finds the bill by its billno in the given entity. If none matches, nothing opens and no
        // message is shown.
        DynamicObject applyBill = TmcDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("billno", "=", applyBillNo)});
        if (EmptyUtil.isNoEmpty(applyBill)) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entity);
            showParameter.setPkId(applyBill.getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Bill and operation status are both view, so the apply bill opens read-only.
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }


}
