/*
 * Tests the evaluation assistance form and the reference data form, both opened from the parameter
 * that an evaluation task shows when its item0 cell is clicked. open rebuilds the store on every
 * call, so a test can open twice over fresh data: organisations O1 and O2, archived values for
 * quotas Q0 and Q1, and one item. grid turns refdataentry into text, so a whole table can be
 * compared in one assertion.
 */
package kd.tmc.tmbrm.formplugin.evaluation;

import static kd.tmc.tmbrm.formplugin.Host.obj;
import static kd.tmc.tmbrm.formplugin.Host.rows;
import static kd.tmc.tmbrm.formplugin.Host.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.tmc.tmbrm.formplugin.Host;
import org.junit.jupiter.api.Test;

class EvaluationAssistanceTest {
    private static final String ASSIST = "tmbrm_evaluate_assistance", REF = "tmbrm_evaluate_refdata";
    private static final String BANK = "bd_bankcgsetting", FIN = "bd_finorginfo";
    /**
     * The item saved by the latest open, which the forms are expected to show and pass on.
     */
    private DynamicObject item;

    /**
     * Two organisations of the type, an item of two quotas and two rules, their archives; the form
     * opened with what the task sends on a click in row 1, by country with rows o1-c1, o1-c2, o2-c2.
     */
    private FormView open(String form, String type, boolean byCountry) {
        DataStore.clear();
        // Unsaved quota records; their names N0 and N1 become the card titles and the grid headers
        // checked later.
        DynamicObject q0 = obj("q", "number", "Q0", "name", "N0");
        DynamicObject q1 = obj("q", "number", "Q1", "name", "N1");
        // nature follows byCountry: quantity when the evaluation is by country, quality otherwise;
        // the comments of the two rules are "c" and a blank.
        item = save("tmbrm_evaluationitem", "maxscore", BigDecimal.TEN, "nature", byCountry ? "quantity" : "quality",
                "refentry", rows(new Object[]{"refquota", q0}, new Object[]{"refquota", q1}),
                "ruleentry", rows(new Object[]{"rulecomment", "c"}, new Object[]{"rulecomment", " "}));
        DynamicObject o1 = save(type, "name", "O1", "logo", "l1");
        DynamicObject o2 = save(type, "name", "O2", "logo", "l2");
        DynamicObject c1 = save("bd_country", "name", "C1");
        DynamicObject c2 = save("bd_country", "name", "C2");
        // O1 has Q0 5 without a country, and Q0 6 and Q1 7 in C1; O2 has Q1 3 without a country
        // and Q0 9 in C2.
        save("tmbrm_finorg_archives", "finorg", o1, "quotaentry", rows(new Object[]{"quota", q0, "value", "5"},
                new Object[]{"quota", q0, "country", c1, "value", "6"}, new Object[]{"quota", q1, "country", c1, "value", "7"}));
        save("tmbrm_finorg_archives", "finorg", o2, "quotaentry", rows(new Object[]{"quota", q1, "value", "3"},
                new Object[]{"quota", q0, "country", c2, "value", "9"}));
        DynamicObject schedule = obj("tmbrm_evaluationschedule", "fintype", save("bd_finorgtype"), "evalbycountry", byCountry,
                "evalproposal", save("tmbrm_evaluateproposal", "entryentity", rows(new Object[]{"item", item, "weight", 100})));
        FormView task = Host.open("tmbrm_evaluationtask", save("tmbrm_evaluationtask", "schedule", schedule,
                "org", save("bos_org"), "finorgtype", type, "entryentity", byCountry
                        ? rows(new Object[]{"finorg", o1, "country", c1}, new Object[]{"finorg", o1, "country", c2},
                        new Object[]{"finorg", o2, "country", c2})
                        : rows(new Object[]{"finorg", o1}, new Object[]{"finorg", o2})).getPkValue());
        // Row 1 is clicked, and the later checks expect card 1 and grid row 1 to be selected when
        // the form opens.
        task.clickCell("entryentity", "item0", 1);
        FormShowParameter p = task.getShownForms().get(0);
        // Only the form id changes, so the task's custom params reach whichever form is opened.
        p.setFormId(form);
        return new FormView(p);
    }

    /** The refdataentry rows, their fields joined by commas, the rows by semicolons. */
    private static String grid(FormView v, String... fields) {
        // A null field becomes empty text: O1 with no Q1 value reads "O1,l1,N0,5,N1," and ends in
        // a comma.
        return v.getModel().getEntryEntity("refdataentry").stream().map(r -> Stream.of(fields)
                .map(f -> Objects.toString(r.get(f), "")).collect(Collectors.joining(","))).collect(Collectors.joining(";"));
    }

    /**
     * A control counts as hidden only when vi is false; if vi is missing, the control counts as
     * visible.
     */
    private static boolean hidden(FormView v, String key) {
        return Boolean.FALSE.equals(v.getControlMetadata(key).get("vi"));
    }

    /**
     * Also asserts that the last form shown opened Floating.
     */
    private static FormShowParameter lastShown(FormView v) {
        List<FormShowParameter> shown = v.getShownForms();
        FormShowParameter p = shown.get(shown.size() - 1);
        assertEquals(ShowType.Floating, p.getOpenStyle().getShowType());
        return p;
    }

    /**
     * Cards are per organisation, or per organisation and country pair when the evaluation is by
     * country. Only item0 and item1 show. A refresh with row 0 re-reads the data and selects card
     * 0.
     */
    @Test
    void assistanceCardsByOrganisationOrPair() {
        FormView v = open(ASSIST, FIN, false);
        assertEquals(item, v.getModel().getValue("item"));
        assertEquals(BigDecimal.TEN, v.getModel().getValue("itemmaxscore"));
        String fields = "ifinorg.name,ifinorglogo,title0,data0,title1,data1";
        // O1 gets data0 5 and no data1, because its Q1 value 7 has a country; O2 gets data1 3 and
        // no data0, because its Q0 value 9 is in C2.
        assertEquals("O1,l1,N0,5,N1,;O2,l2,N0,,N1,3", grid(v, fields.split(",")));
        assertTrue(hidden(v, "ibankrow") && hidden(v, "item2") && hidden(v, "item19"));
        assertFalse(hidden(v, "ifinorgrow") || hidden(v, "item1"));
        CardEntry rules = v.getControl("ruleentry");
        // The blank rule hides its comment panel. The amount panel is hidden for this quality item
        // and shows in the later quantity open.
        assertFalse(rules.isChildVisible(0, "ruleamountpanel") || rules.isChildVisible(1, "rulecommentpanel"));
        assertTrue(rules.isChildVisible(0, "rulecommentpanel"));
        CardEntry cards = v.getControl("refdataentry");
        assertEquals(1, cards.getSelectedCard());
        v.getFormShowParameter().setCustomParam("row", "0");
        v.clickItem("reftoolbarap", "tb_refreresh");
        assertEquals("O1,l1,N0,5,N1,;O2,l2,N0,,N1,3", grid(v, fields.split(",")));
        assertEquals(0, cards.getSelectedCard());

        v = open(ASSIST, BANK, true);
        // O1-C1 gets 6 and 7, O1-C2 gets nothing, and O2-C2 gets 9 only, because O2's Q1 value 3
        // has no country.
        assertEquals("O1,l1,C1,N0,6,N1,7;O1,l1,C2,N0,,N1,;O2,l2,C2,N0,9,N1,",
                grid(v, "ibank.name", "ibanklogo", "icountry.name", "title0", "data0", "title1", "data1"));
        assertTrue(hidden(v, "ifinorgrow") && !hidden(v, "ibankrow"));
        assertTrue(((CardEntry) v.getControl("ruleentry")).isChildVisible(0, "ruleamountpanel"));
        assertEquals(1, ((CardEntry) v.getControl("refdataentry")).getSelectedCard());
    }

    /**
     * The rule button passes only the item id; the reference button passes on the assistance
     * form's own custom params.
     */
    @Test
    void toolbarsOpenRuleAndReferenceTables() {
        FormView v = open(ASSIST, FIN, false);
        v.clickItem("ruletoolbarap", "tb_ruletblview");
        FormShowParameter p = lastShown(v);
        assertEquals("tmbrm_evaluate_assirule", p.getFormId());
        assertEquals(Collections.singletonMap("evaluateitem", item.getPkValue()), p.getCustomParams());
        v.clickItem("reftoolbarap", "tb_reftblview");
        p = lastShown(v);
        assertEquals(REF, p.getFormId());
        assertEquals(v.getFormShowParameter().getCustomParams(), p.getCustomParams());
    }

    /**
     * Same values as a grid with quota-name headers, unused columns hidden, row 1 selected and
     * export enabled; an empty finorg gives no rows and disables export.
     */
    @Test
    void referenceGrid() {
        FormView v = open(REF, FIN, false);
        assertEquals("O1,5,;O2,,3", grid(v, "ifinorg.name", "item0", "item1"));
        EntryGrid g = v.getControl("refdataentry");
        assertEquals("N0", g.getColumnProperty("item0", "header").toString());
        assertEquals("N1", g.getColumnProperty("item1", "header").toString());
        assertFalse(v.isVisible("ibank") || v.isVisible("icountry") || v.isVisible("item2") || v.isVisible("item19"));
        assertTrue(v.isVisible("ifinorg") && v.isVisible("item1") && v.isEnabled("tb_export"));
        assertArrayEquals(new int[]{1}, g.getSelectRows());
        v.clickItem("reftoolbarap", "tb_refreresh");
        assertEquals("O1,5,;O2,,3", grid(v, "ifinorg.name", "item0", "item1"));

        v = open(REF, BANK, true);
        assertEquals("O1,C1,6,7;O1,C2,,;O2,C2,9,", grid(v, "ibank.name", "icountry.name", "item0", "item1"));
        assertTrue(v.isVisible("icountry") && !v.isVisible("ifinorg"));

        FormShowParameter p = v.getFormShowParameter();
        p.setCustomParam("finorg", "");
        v = new FormView(p);
        assertEquals("", grid(v, "ibank.name"));
        assertFalse(v.isEnabled("tb_export"));
    }
}
