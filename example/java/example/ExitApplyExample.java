package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;

/**
 * The host's part, done by the stand-in: two access banks of one org are saved, the access bank
 * list opens with AccessBankList, both rows are selected and accessbankexit runs. The exit apply
 * bill that the list opened, filled by ExitApplyEdit, is printed.
 */
public class ExitApplyExample {

    public static void main(String[] args) {
        DynamicObject org = new DynamicObject("bos_org");
        org.set("name", "Treasury Center");
        DataStore.save(org);
        Object[] bankIds = new Object[2];
        for (int i = 0; i < bankIds.length; i++) {
            DynamicObject bank = new DynamicObject("tmbrm_access_bank");
            bank.set("name", "Access bank " + (i + 1));
            bank.set("org", org);
            bankIds[i] = DataStore.save(bank).getPkValue();
        }

        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("tmbrm_access_bank");
        FormView list = new FormView(listParameter);
        list.selectRows(bankIds);
        list.invokeOperation("accessbankexit");

        FormView exitApply = list.getChild("tmbrm_exit_apply");
        DynamicObject bill = exitApply.getModel().getDataEntity();
        System.out.println("Exit apply bill, org: " + bill.getString("org.name"));
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            System.out.println("  entry row: " + row.getString("accessbank.name") + " (id " + row.getString("accessbank.id") + ")");
        }
    }
}
