/*
 * Drives the automatic scoring scheme form and checks how its plug-in ties the score way, the
 * value source, the chosen bill field and each condition row's expression to which fields are
 * required, visible or enabled, and which values it clears or fills. Tests open a saved scheme
 * through openSaved or a new one through Host.open with a null key, then set model values and read
 * back controls, entry columns, refreshed views and tips. The conditions sit in conditionentry,
 * whose rows and cell states the helpers read.
 */
package kd.tmc.tmbrm.formplugin.model;

import static kd.tmc.tmbrm.formplugin.Host.obj;
import static kd.tmc.tmbrm.formplugin.Host.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormView;
import kd.tmc.tmbrm.formplugin.Host;

class AutoScoreProposalEditTest {
    private static final String F = "tmbrm_autoscoreproposal";
    private static final String CE = "conditionentry";

    /**
     * Saves a condition-way scheme; a null field leaves both valuebill and valuefield unset.
     */
    private static FormView openSaved(String source, String field, DynamicObjectCollection conditions) {
        return Host.open(F, Host.save(F, "scoreway", "condition", "valuesource", source,
                "valuebill", field == null ? null : bill(), "valuefield", field, CE, conditions).getPkValue());
    }

    private static DynamicObject bill() {
        // Points at the financial organisation archive entity, whose fields feed the valuefield
        // combo.
        return obj("bos_entityobject", "number", "tmbrm_finorg_archives");
    }

    private static boolean on(FormView v, String key, int row) {
        return v.<FieldEdit>getControl(key).isEnabled(row);
    }

    private static String ons(FormView v, String key) {
        // Enabled states of rows 0 to 2 as one string; callers need three rows in the entry.
        return IntStream.range(0, 3).mapToObj(r -> on(v, key, r)).collect(Collectors.toList()).toString();
    }

    private static List<Object> col(FormView v, String key) {
        return v.getModel().getEntryEntity(CE).stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    @Test
    void openQuotaAndBillSchemes() {
        // Rows with others, large_equals_less and large expressions carry values the plug-in trims
        // on open.
        FormView v = openSaved("quota", null, rows(
                new Object[]{"conditionexp", "others", "numvalue1", 3, "numvalue2", 4, "score", 1},
                new Object[]{"conditionexp", "large_equals_less", "numvalue1", 5, "numvalue2", 9, "score", 2},
                new Object[]{"conditionexp", "large", "numvalue1", 9, "numvalue2", 7, "score", 3}));
        assertTrue(v.isRequired("valuesource") && v.isRequired("quota") && v.isRequired("conditionexp"));
        assertFalse(v.isRequired("plugin") || v.isRequired("valuebill") || v.isRequired("valuefield"));
        assertTrue(v.isVisible("conditionexp") && v.isVisible("numvalue2") && v.isVisible("newentry"));
        assertFalse(v.isVisible("conditiontext") || v.isVisible("conditionbd"));
        // numvalue1 is open for every expression but others, numvalue2 only for large_equals_less;
        // locked values are reset to 0, so 3, 4 and 7 are wiped while 5, 9 and 9 stay.
        assertEquals("[false, true, true]", ons(v, "numvalue1"));
        assertEquals("[false, true, false]", ons(v, "numvalue2"));
        assertEquals("[0, 5, 9]", col(v, "numvalue1").toString());
        assertEquals("[0, 9, 0]", col(v, "numvalue2").toString());

        v = openSaved("bill", "creditrating", rows(new Object[]{"conditionvalue", "A", "score", 5}));
        // Five combo items, one per archive field.
        assertEquals(5, v.<ComboEdit>getControl("valuefield").getComboItems().size());
        assertTrue(v.isRequired("valuebill") && v.isRequired("valuefield") && !v.isRequired("quota"));
        assertFalse(v.isVisible("conditionexp") || v.isVisible("conditionbd"));
        // The text column is titled after the chosen field.
        assertEquals("Credit rating", String.valueOf(v.<EntryGrid>getControl(CE).getColumnProperty("conditiontext", "header")));
        assertEquals("[A]", col(v, "conditionvalue").toString());
    }

    @Test
    void scoreWayAndValueSourceChanges() {
        FormView v = openSaved("bill", "creditrating", rows(new Object[]{"conditionvalue", "A"}, new Object[]{"conditionvalue", "B"}));
        IDataModel m = v.getModel();
        // Leaving bill clears valuebill and valuefield, refreshes them and valuefield_show, and
        // empties the conditions.
        m.setValue("valuesource", "quota");
        assertNull(m.getValue("valuebill"));
        assertNull(m.getValue("valuefield"));
        assertTrue(v.getUpdatedViews().containsAll(Arrays.asList("valuebill", "valuefield", "valuefield_show")));
        assertEquals(0, m.getEntryEntity(CE).size());
        assertTrue(v.isRequired("quota") && v.isVisible("conditionexp") && !v.isVisible("conditiontext"));
        assertFalse(v.isRequired("valuebill") || v.isRequired("valuefield"));

        v.addEntryRow(CE);
        // Switching to plugin empties the conditions again, including the row just added.
        m.setValue("scoreway", "plugin");
        assertTrue(v.isRequired("plugin"));
        assertEquals(0, m.getEntryEntity(CE).size());
        m.setValue("plugin", "java.util.ArrayList");
        // Back to condition the plugin class is cleared; required fields follow the value source
        // still set to quota.
        m.setValue("scoreway", "condition");
        assertNull(m.getValue("plugin"));
        assertTrue(v.getUpdatedViews().contains("plugin") && !v.isRequired("plugin"));
        assertTrue(v.isRequired("valuesource") && v.isRequired("quota") && !v.isRequired("valuebill"));
        assertTrue(v.isVisible("newentry") && v.isVisible("numvalue1"));

        m.setValue("valuesource", "bill");
        assertTrue(v.isRequired("valuebill") && v.isRequired("valuefield") && !v.isRequired("quota"));
        assertFalse(v.isVisible("conditionexp") || v.isVisible("numvalue1"));
        // Under plugin none of the condition source fields stay required.
        m.setValue("scoreway", "plugin");
        assertFalse(v.isRequired("valuesource") || v.isRequired("valuebill") || v.isRequired("valuefield"));
    }

    @Test
    void valueBillAndFieldChoices() {
        FormView v = Host.open(F, null);
        IDataModel m = v.getModel();
        m.setValue("scoreway", "condition");
        m.setValue("valuesource", "bill");
        m.setValue("valuebill", bill());
        // A second new form gets another bill, so v's combo must keep showing only the archive's
        // fields.
        FormView other = Host.open(F, null);
        other.getModel().setValue("scoreway", "condition");
        other.getModel().setValue("valuesource", "bill");
        other.getModel().setValue("valuebill", obj("bos_entityobject", "number", "tmbrm_evaluationtask"));
        // Captions read name(key), in the archive's field order.
        assertEquals("[Financial institution(finorg), Credit rating(creditrating), Listed(listed), "
                + "Head office country(headcountry), Remark(remark)]", v.<ComboEdit>getControl("valuefield")
                .getComboItems().stream().map(i -> i.getCaption() + "").collect(Collectors.toList()).toString());

        // A rating field fills fixed rows A to C with their texts and locks them: no picker, no
        // new rows.
        m.setValue("valuefield", "creditrating");
        assertEquals("[A, B, C]", col(v, "conditionvalue").toString());
        assertEquals("[Grade A, Grade B, Grade C]", col(v, "conditiontext").toString());
        assertEquals("Credit rating(creditrating)", m.getValue("valuefield_show"));
        assertFalse(on(v, "conditiontext", 0) || v.isVisible("conditionbd") || v.isVisible("newentry"));

        // listed gives the two rows 1 and 0.
        m.setValue("valuefield", "listed");
        assertEquals("[1, 0]", col(v, "conditionvalue").toString());
        assertEquals("Listed(listed)", m.getValue("valuefield_show"));

        m.setValue("valuefield", "finorg");
        assertEquals("Financial institution(finorg)", m.getValue("valuefield_show"));
        // A base data field empties the conditions and switches to the picker column, titled after
        // the field, with new rows allowed.
        m.setValue("valuefield", "headcountry");
        assertEquals(0, m.getEntryEntity(CE).size());
        assertTrue(v.isVisible("conditionbd") && v.isVisible("newentry") && !v.isVisible("conditiontext"));
        assertEquals("Head office country", String.valueOf(v.<EntryGrid>getControl(CE).getColumnProperty("conditionbd", "header")));

        v.addEntryRow(CE);
        // A free text field also empties rows, here the one just added, and leaves conditiontext
        // editable.
        m.setValue("valuefield", "remark");
        assertEquals(0, m.getEntryEntity(CE).size());
        assertTrue(on(v, "conditiontext", 0) && v.isVisible("conditiontext") && v.isVisible("newentry"));
        assertFalse(v.isVisible("conditionbd"));
        assertEquals("Remark(remark)", m.getValue("valuefield_show"));
    }

    @Test
    void pluginClassCheck() {
        FormView v = Host.open(F, null);
        v.getModel().setValue("scoreway", "plugin");
        // An unloadable class name raises one tip.
        v.getModel().setValue("plugin", "kd.no.such.ScorePlugin");
        assertEquals(1, v.getTips().size());
        // Padded with spaces, a loadable name adds no further tip.
        v.getModel().setValue("plugin", " java.util.ArrayList ");
        assertEquals(1, v.getTips().size());
    }

    @Test
    void conditionExpressionAndNewRows() {
        FormView v = openSaved("quota", null, rows());
        IDataModel m = v.getModel();
        v.addEntryRow(CE);
        // A new row without expression has both bounds locked.
        assertFalse(on(v, "numvalue1", 0) || on(v, "numvalue2", 0));
        m.setValue("conditionexp", "large_equals_less", 0);
        assertTrue(on(v, "numvalue1", 0) && on(v, "numvalue2", 0));
        m.setValue("numvalue1", 5, 0);
        m.setValue("numvalue2", 9, 0);
        // Going to less locks numvalue2 and resets it from 9 to 0, keeping 5.
        m.setValue("conditionexp", "less", 0);
        assertTrue(on(v, "numvalue1", 0) && !on(v, "numvalue2", 0));
        assertEquals("[5]|[0]", col(v, "numvalue1") + "|" + col(v, "numvalue2"));
        // others locks both bounds and resets numvalue1 to 0 as well.
        m.setValue("conditionexp", "others", 0);
        assertFalse(on(v, "numvalue1", 0) || on(v, "numvalue2", 0));
        assertEquals("[0]", col(v, "numvalue1").toString());
    }

    @Test
    void baseDataPickerWritesSelectedRow() {
        DynamicObject fr = Host.save("bd_country", "name", "France");
        FormView v = openSaved("bill", "headcountry", rows(new Object[]{"score", 1}, new Object[]{"score", 2}));
        // Row 1 is selected so the picked country must land there only.
        v.<EntryGrid>getControl(CE).selectRows(1);
        v.click("conditionbd");
        assertEquals("bd_country", v.getShownForms().get(0).getFormId());
        // Closing the list with France's key writes the country and its id on row 1, and row 0
        // stays null.
        v.getChild("bd_country").closeWithSelection(fr.getPkValue(), null);
        assertEquals("[null, France]", col(v, "conditionbd").toString());
        assertEquals("[null, " + fr.getPkValue() + "]", col(v, "conditionbdid").toString());
    }
}
