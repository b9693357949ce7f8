/*
 * Tests the access apply, access bank, exit apply and access type forms through FormView. Each
 * test saves records with Host.save, opens a list or a bill, and drives it with clicks, value
 * changes or operations. It then asserts the forms shown, the tips, the operations run and the
 * field states. The store is cleared before every test, so records from one test never reach
 * another.
 */
package kd.tmc.tmbrm.formplugin.access;

import static kd.tmc.tmbrm.formplugin.Host.open;
import static kd.tmc.tmbrm.formplugin.Host.openList;
import static kd.tmc.tmbrm.formplugin.Host.rows;
import static kd.tmc.tmbrm.formplugin.Host.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowType;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.tmc.tmbrm.common.property.AccessApplyProp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccessTest {

    /**
     * Runs before each test; without it, records saved by an earlier test could also match the
     * number and billno lookups made by the links.
     */
    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    /**
     * Fails unless exactly one form was shown, then returns it cast so its pk, status and open
     * style can be read.
     */
    private static BaseShowParameter onlyShown(FormView view) {
        assertEquals(1, view.getShownForms().size());
        return (BaseShowParameter) view.getShownForms().get(0);
    }

    /**
     * The finorgnumber link looks up bd_finorginfo by number: an empty number gives neither a form
     * nor a tip, F99 gives one tip, and F01 opens the found organisation in a main new tab.
     */
    @Test
    void finOrgLinkOpensFoundOrgInNewTabElseTipsAndEmptyNumberDoesNothing() {
        Object finOrg = save("bd_finorginfo", "number", "F01").getPkValue();
        Object found = save("tmbrm_access_apply", "finorgnumber", "F01").getPkValue();
        Object unknown = save("tmbrm_access_apply", "finorgnumber", "F99").getPkValue();
        Object empty = save("tmbrm_access_apply", "finorgnumber", "").getPkValue();
        FormView list = openList("tmbrm_access_apply");

        // The empty and unknown clicks come first, because onlyShown later requires the F01 click
        // to be the only form shown.
        list.clickHyperLink("finorgnumber", empty);
        assertTrue(list.getShownForms().isEmpty() && list.getTips().isEmpty());
        list.clickHyperLink("finorgnumber", unknown);
        assertTrue(list.getShownForms().isEmpty());
        assertEquals(1, list.getTips().size());
        list.clickHyperLink("finorgnumber", found);
        BaseShowParameter shown = onlyShown(list);
        assertEquals("bd_finorginfo", shown.getFormId());
        assertEquals(finOrg, shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    /**
     * accessbanklistnum links to tmbrm_access_bank by number: AB99 matches nothing and, unlike the
     * finorg link, gives no tip; AB01 opens the bank as a modal with both statuses VIEW.
     */
    @Test
    void accessBankLinkOpensBankReadOnlyModalAndUnknownOpensNothing() {
        Object bank = save("tmbrm_access_bank", "number", "AB01").getPkValue();
        FormView list = openList("tmbrm_access_apply");
        list.clickHyperLink("accessbanklistnum", save("tmbrm_access_apply", "accessbanklistnum", "AB99").getPkValue());
        assertTrue(list.getShownForms().isEmpty() && list.getTips().isEmpty());

        list.clickHyperLink("accessbanklistnum", save("tmbrm_access_apply", "accessbanklistnum", "AB01").getPkValue());
        BaseShowParameter shown = onlyShown(list);
        assertEquals("tmbrm_access_bank", shown.getFormId());
        assertEquals(bank, shown.getPkId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(BillOperationStatus.VIEW, shown.getBillStatus());
    }

    /**
     * refresh is added only after genaccessbank or invalidaccess with a selected row: the first
     * genaccessbank, run with nothing selected, gets none, and submit never gets one.
     */
    @Test
    void applyListRefreshesOnlyAfterGenOrInvalidWithSuccesses() {
        FormView list = openList("tmbrm_access_apply");
        list.invokeOperation("genaccessbank");
        list.selectRows(save("tmbrm_access_apply").getPkValue());
        list.invokeOperation("submit");
        assertFalse(list.getOperations().contains("refresh"));
        list.invokeOperation("genaccessbank");
        list.invokeOperation("invalidaccess");
        assertEquals(Arrays.asList("genaccessbank", "submit", "genaccessbank", "refresh", "invalidaccess", "refresh"),
                list.getOperations());
    }

    /**
     * A value that breaks its field's TEXT_FIELD_VALIDATOR pattern sets that field's tip and adds
     * the tip to the cache_validator page cache; correcting the value clears the tip and removes
     * only that entry.
     */
    @Test
    void textFieldTipsShowAndJoinTheCacheAndCorrectingOneDropsOnlyItsTip() {
        FormView bill = open("tmbrm_access_apply", null);
        // item2 is the tip supplier; calling it gives the localized text that is compared below.
        String phoneTip = AccessApplyProp.TEXT_FIELD_VALIDATOR.get(AccessApplyProp.CONTACT_PHONE).item2.get();
        String emailTip = AccessApplyProp.TEXT_FIELD_VALIDATOR.get(AccessApplyProp.EMAIL).item2.get();

        // "phone?" fails because the phone pattern must start with an optional plus and a digit;
        // "someone@" fails the e-mail pattern because it has no domain.
        bill.getModel().setValue(AccessApplyProp.CONTACT_PHONE, "phone?");
        assertEquals(phoneTip, bill.getFieldTip(AccessApplyProp.CONTACT_PHONE));
        bill.getModel().setValue(AccessApplyProp.EMAIL, "someone@");
        assertEquals(emailTip, bill.getFieldTip(AccessApplyProp.EMAIL));
        assertEquals(2, cachedTips(bill).size());

        // After the plus and the digit 8, "6 755-1234567" is 13 digits, spaces and hyphens, which
        // lies within the allowed 4 to 19.
        bill.getModel().setValue(AccessApplyProp.CONTACT_PHONE, "+86 755-1234567");
        assertNull(bill.getFieldTip(AccessApplyProp.CONTACT_PHONE));
        assertEquals(Collections.singletonList(emailTip), cachedTips(bill));
        bill.getModel().setValue(AccessApplyProp.EMAIL, "someone@example.com");
        assertTrue(cachedTips(bill).isEmpty());
    }

    private static List<String> cachedTips(FormView bill) {
        return SerializationUtils.fromJsonStringToList(bill.getPageCache().get("cache_validator"), String.class);
    }

    /**
     * The ratingscale cell needs the row's agency: row 0 has none, so it tips and shows nothing.
     * Row 1 shows a picker whose filter keeps only that agency's enabled scale. Choosing the
     * second grade writes AAA to row 1 alone.
     */
    @Test
    void ratingScalePickerNeedsAgencyFiltersItsEnabledScalesAndWritesChosenGrade() {
        DynamicObject agency = save("tbd_ratingagency");
        DynamicObject scale = save("tbd_ratingscale", "ratingagency", agency, "enable", "1",
                "entrys", rows(new Object[]{"grade", "AA"}, new Object[]{"grade", "AAA"}));
        save("tbd_ratingscale", "ratingagency", agency, "enable", "0");
        save("tbd_ratingscale", "ratingagency", save("tbd_ratingagency"), "enable", "1");
        Object apply = save("tmbrm_access_apply", "creditentry",
                rows(new Object[0], new Object[]{"ratingagency", agency})).getPkValue();
        FormView bill = open("tmbrm_access_apply", apply);

        bill.clickCell("creditentry", "ratingscale", 0);
        assertEquals(1, bill.getTips().size());
        assertTrue(bill.getShownForms().isEmpty());

        bill.clickCell("creditentry", "ratingscale", 1);
        ListShowParameter shown = (ListShowParameter) bill.getShownForms().get(0);
        // Runs the picker's filter against the store to show which scales it lets through.
        assertEquals(Collections.singletonList(scale),
                DataStore.query("tbd_ratingscale", shown.getListFilterParameter().getFilter()));
        // Closes the picker with the scale's pk and the pk of its second entrys row, the AAA
        // grade.
        bill.getChild("tbd_ratingscale").closeWithSelection(scale.getPkValue(),
                scale.getDynamicObjectCollection("entrys").get(1).getPkValue());
        assertEquals("AAA", bill.getModel().getValue("ratingscale", 1));
        assertNull(bill.getModel().getValue("ratingscale", 0));
    }

    /**
     * org, banksetting and accesscountry are disabled on a stored bank opened with the status the
     * host chooses, and enabled on one opened ADDNEW.
     */
    @Test
    void accessBankLocksOrgBankAndCountryUnlessAddNew() {
        String[] keys = {"org", "banksetting", "accesscountry"};
        FormView stored = open("tmbrm_access_bank", save("tmbrm_access_bank").getPkValue());
        FormView added = open("tmbrm_access_bank", null, OperationStatus.ADDNEW);
        for (String key : keys) {
            assertFalse(stored.isEnabled(key));
            assertTrue(added.isEnabled(key));
        }
    }

    /**
     * The two bill-number links open the access and exit apply bills read-only in main new tabs;
     * AP99 finds no bill and shows nothing.
     */
    @Test
    void bankListLinksOpenApplyBillsByBillNoReadOnlyInNewTab() {
        Object access = save("tmbrm_access_apply", "billno", "AP01").getPkValue();
        Object exit = save("tmbrm_exit_apply", "billno", "EX01").getPkValue();
        Object bank = save("tmbrm_access_bank", "accessapplybillno", "AP01", "exitapplybillno", "EX01").getPkValue();
        Object unknown = save("tmbrm_access_bank", "accessapplybillno", "AP99").getPkValue();
        FormView list = openList("tmbrm_access_bank");
        list.clickHyperLink("accessapplybillno", unknown);
        assertTrue(list.getShownForms().isEmpty());

        list.clickHyperLink("accessapplybillno", bank);
        list.clickHyperLink("exitapplybillno", bank);
        String[] forms = {"tmbrm_access_apply", "tmbrm_exit_apply"};
        Object[] pks = {access, exit};
        // The i-th shown form pairs with the i-th click, so the click order above must stay as it
        // is.
        for (int i = 0; i < 2; i++) {
            BaseShowParameter shown = (BaseShowParameter) list.getShownForms().get(i);
            assertEquals(forms[i], shown.getFormId());
            assertEquals(pks[i], shown.getPkId());
            assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
            assertEquals(OperationStatus.VIEW, shown.getStatus());
        }
    }

    /**
     * accessbankexit on the first and third banks opens tmbrm_exit_apply as a child with their
     * ids, in selection order, as accessBankIds and the first bank's org. After bindData its entry
     * has one row per selected bank, so the second bank is left out.
     */
    @Test
    void exitOnSelectedBanksOpensExitApplyFilledWithTheirOrgAndRowsOnce() {
        DynamicObject org = save("bos_org");
        Object first = save("tmbrm_access_bank", "org", org).getPkValue();
        save("tmbrm_access_bank", "org", save("bos_org"));
        Object third = save("tmbrm_access_bank", "org", save("bos_org")).getPkValue();
        FormView list = openList("tmbrm_access_bank");
        list.selectRows(first, third);
        list.invokeOperation("accessbankexit");

        FormView exitApply = list.getChild("tmbrm_exit_apply");
        assertEquals(Arrays.asList(first, third), exitApply.getFormShowParameter().getCustomParam("accessBankIds"));
        assertEquals(org, exitApply.getModel().getValue("org"));
        // The org is already set before this call; the entry rows are read only after it.
        exitApply.bindData();
        List<DynamicObject> entry = exitApply.getModel().getEntryEntity("entryentity");
        assertEquals(2, entry.size());
        assertEquals(first, entry.get(0).get("accessbank.id"));
        assertEquals(third, entry.get(1).get("accessbank.id"));
    }

    /**
     * Setting businesstype on a stored access type whose survey, access and accessbycountry flags
     * are true resets each of them to false.
     */
    @Test
    void changingBusinessTypeClearsSurveyAndAccessFlags() {
        FormView type = open("tmbrm_accesstype", save("tmbrm_accesstype", "survey", true, "access", true,
                "accessbycountry", true).getPkValue());
        type.getModel().setValue("businesstype", "loan");
        for (String key : new String[]{"survey", "access", "accessbycountry"}) {
            assertEquals(false, type.getModel().getValue(key));
        }
    }
}
