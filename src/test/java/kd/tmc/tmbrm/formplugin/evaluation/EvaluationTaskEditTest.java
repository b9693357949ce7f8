/*
 * Drives the evaluation task edit form through the Host harness and checks what its plug-in does
 * on open, on score edits, on F7 lists, on row deletion, on the sync button, on cell clicks and on
 * operations. Each test saves a task with the task helper, opens it with view, then works the form
 * and reads back the entry grid, controls, tips, errors and shown forms. setUp rebuilds one record
 * graph before every test: an org with accounts at one financial organisation f1 and at banks of
 * category k1 in c1 and c2, plus a c3 bank held by another org. Auto-scored items come from auto,
 * which saves a scheme and an item bound to it.
 */
package kd.tmc.tmbrm.formplugin.evaluation;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.tmc.tmbrm.formplugin.Host.obj;
import static kd.tmc.tmbrm.formplugin.Host.rows;
import static kd.tmc.tmbrm.formplugin.Host.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tmbrm.extpoint.IAutoScorePlugin;
import kd.tmc.tmbrm.formplugin.Host;

class EvaluationTaskEditTest {
    private static final String ENTRY = "entryentity";
    /**
     * Empty target or country list; passing it leaves the schedule's multi-select field with no
     * rows.
     */
    private static final List<DynamicObject> NONE = emptyList();
    private DynamicObject org;
    private DynamicObject type;
    private DynamicObject c1;
    private DynamicObject c2;
    private DynamicObject c3;
    private DynamicObject f1;
    private DynamicObject k1;
    private DynamicObject service;
    private DynamicObject penalty;

    /**
     * A deployed plug-in score: the id of the organisation scored.
     */
    public static class IdScore implements IAutoScorePlugin {
        /**
         * Returns the financial organisation id as the score, so an assertion can tell which
         * organisation each row's call was made for; the other arguments are ignored.
         */
        @Override
        public BigDecimal getAutoScore(Long finOrgId, Long orgId, DynamicObject schedule, String finOrgType) {
            return BigDecimal.valueOf(finOrgId);
        }
    }

    @BeforeEach
    void setUp() {
        // Clears every saved record first, so the ids and F7 queries of one test never see records
        // of another.
        DataStore.clear();
        org = save("bos_org");
        type = save("bd_finorgtype", "number", "bank", "type", "1");
        c1 = save("bd_country");
        c2 = save("bd_country");
        c3 = save("bd_country");
        f1 = fin(c1);
        acct(org, f1);
        k1 = save("bd_bankcgsetting", "enable", "1");
        // k1's banks in c1 and c2 have accounts opened by org, so head tasks for k1 reach these
        // two countries; the c3 bank's account belongs to another org and stays out of reach.
        acct(org, save("bd_bebank", "bank_cate", k1, "country", c1));
        acct(org, save("bd_bebank", "bank_cate", k1, "country", c2));
        acct(save("bos_org"), save("bd_bebank", "bank_cate", k1, "country", c3));
        service = save("tmbrm_evaluationitem", "name", "Service", "maxscore", 100);
        // A deduction item with extrasub; it makes the minus column show on open, and its maxscore
        // of 10 becomes the editor maximum of its score column.
        penalty = save("tmbrm_evaluationitem", "name", "Penalty", "maxscore", 10, "isdeduct", true,
                "extraaddorsub", "extrasub");
    }

    private DynamicObject fin(DynamicObject country) {
        return save("bd_finorginfo", "enable", "1", "finorgtype", type, "country", country);
    }

    private DynamicObject acct(DynamicObject openOrg, DynamicObject bank) {
        // Saves an enabled account of openOrg at bank; these accounts are what tie a financial
        // organisation or bank category to the org.
        return save("bd_accountbanks", "openorg", openOrg, "finorgtype", "1", "enable", "1", "bank", bank);
    }

    /**
     * Saves an item scored automatically by a new tmbrm_autoscoreproposal built from the given
     * name/value pairs.
     */
    private DynamicObject auto(Object... scheme) {
        return save("tmbrm_evaluationitem", "name", "Auto", "maxscore", 100, "evamethod", "auto",
                "autoscorescheme", save("tmbrm_autoscoreproposal", scheme));
    }

    /**
     * A saved unsettled task of the org; head makes its references bank categories. Items are
     * {item, weight} pairs, by default Service at 30 and the deduction Penalty at 100.
     */
    private DynamicObject task(boolean head, boolean specify, boolean byCountry, List<DynamicObject> targets,
                               List<DynamicObject> countries, Object[]... items) {
        // Each items element becomes one proposal row, in order, so the i-th item lands in grid
        // column item followed by i.
        DynamicObjectCollection entry = new DynamicObjectCollection();
        for (Object[] item : items.length == 0 ? new Object[][]{{service, 30}, {penalty, 100}} : items) {
            entry.add(obj(null, "item", item[0], "weight", item[1]));
        }
        // head switches both evalway and the field holding the targets: evaltarget for bank
        // categories, evaltargetfin for financial organisations; the schedule is kept unsaved
        // inside the task.
        DynamicObject schedule = obj("tmbrm_evaluationschedule", "fintype", type, "evalway", head ? "head" : null,
                "evalproposal", save("tmbrm_evaluateproposal", ENTRY, entry), "evalbycountry", byCountry,
                "specify", specify, head ? "evaltarget" : "evaltargetfin", base(targets), "evalcountry", base(countries));
        return save("tmbrm_evaluationtask", "schedule", schedule, "org", org, "evaluatestatus", "unsettle");
    }

    private static DynamicObjectCollection base(List<DynamicObject> records) {
        // Wraps each record as a multi-select row whose fbasedataid holds the record.
        return records.stream().map(r -> obj(null, "fbasedataid", r))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    private static FormView view(DynamicObject task) {
        return Host.open("tmbrm_evaluationtask", task.getPkValue());
    }

    private static DynamicObjectCollection entry(FormView v) {
        return v.getModel().getEntryEntity(ENTRY);
    }

    private static Set<String> pairs(FormView v) {
        // Keys each row as finorg id#country id; getLong reads a missing value as 0, so a row
        // without country gives id#0.
        return entry(v).stream().map(r -> r.getLong("finorg.id") + "#" + r.getLong("country.id"))
                .collect(Collectors.toSet());
    }

    private static Set<String> pairs(DynamicObject finOrg, DynamicObject... countries) {
        // Expected keys in the same form, one per country.
        return asList(countries).stream().map(c -> finOrg.getPkValue() + "#" + c.getPkValue())
                .collect(Collectors.toSet());
    }

    private static long score(FormView v, int row, int item) {
        // Reads score column item plus the given index on row; the cast expects a BigDecimal
        // there.
        return ((BigDecimal) v.getModel().getValue("item" + item, row)).longValue();
    }

    /**
     * The records that the F7 list shows: its entity loaded with the filters the plug-in set.
     */
    private static List<DynamicObject> f7(FormView v, String field) {
        // Opening the F7 fires the plug-in's BeforeF7 handler; both the list's own filters and the
        // custom ones it adds are applied to the query.
        BeforeF7SelectEvent event = v.openF7(field);
        ListShowParameter list = event.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(event.getCustomQFilters());
        return DataStore.query(list.getFormId(), filters.toArray(new QFilter[0]));
    }

    @Test
    void openBuildsColumnsScenesAndRows() {
        // The evaluator field should take this id on open.
        RequestContext.get().setCurrUserId(7L);
        // A fixed-target task by country: f1 against c1 and c2, so two rows.
        DynamicObject task = task(false, true, true, asList(f1), asList(c1, c2));
        FormView v = view(task);
        EntryGrid grid = v.getControl(ENTRY);
        assertEquals("Service", grid.getColumnProperty("item0", "header").toString());
        assertEquals(new BigDecimal("10"), ((Map<?, ?>) grid.getColumnProperty("item1", "editor")).get("max"));
        assertTrue(v.isVisible("item1") && v.isVisible("minusinfo"));
        // Only as many item columns show as the proposal has items, and with only a subtracting
        // item plusinfo stays hidden.
        assertFalse(v.isVisible("item2") || v.isVisible("item49") || v.isVisible("plusinfo"));
        assertEquals("bd_finorginfo", v.getModel().getValue("finorgtype"));
        assertEquals(7L, v.getModel().getValue("evaluator"));
        assertTrue(v.<SplitContainer>getControl("splitcontainerap").isPanelHidden(SplitDirection.right));
        assertEquals(pairs(f1, c1, c2), pairs(v));
        assertTrue(v.isVisible("country") && v.isRequired("country"));
        // Fixed targets lock the finorg and country cells and the sync, new and delete buttons.
        assertFalse(v.<FieldEdit>getControl("finorg").isEnabled(0) || v.<FieldEdit>getControl("country").isEnabled(1));
        assertFalse(v.isEnabled("tb_syncfinorg") || v.isEnabled("tb_new") || v.isEnabled("tb_del"));

        // The tag holds item scores comma-separated in column order; written on the row and
        // reopened, it reloads as 80 and 5 without marking the model changed.
        entry(v).get(0).set("detailscore_tag", "80,5");
        v = view(task);
        assertEquals(80, score(v, 0, 0));
        assertEquals(5, score(v, 0, 1));
        assertFalse(v.getModel().getDataChanged());

        // A head task targeting k1 without countries still gets rows for c1 and c2, the countries
        // of k1's banks with accounts of org; new rows stay allowed here.
        v = view(task(true, true, true, asList(k1), NONE));
        assertEquals("bd_bankcgsetting", v.getModel().getValue("finorgtype"));
        assertEquals(pairs(k1, c1, c2), pairs(v));
        assertFalse(v.isEnabled("tb_syncfinorg"));
        assertTrue(v.isEnabled("tb_new"));

        // With no fixed targets and no saved rows the form starts with one blank row through the
        // newentry operation, and the country column hides when not scored by country.
        v = view(task(false, false, false, NONE, NONE));
        assertEquals(1, entry(v).size());
        assertNull(entry(v).get(0).get("finorg"));
        assertEquals(asList("newentry"), v.getOperations());
        assertFalse(v.isVisible("country"));
    }

    @Test
    void scoreEntryRecomputesTotalAndTag() {
        FormView v = view(task(false, false, false, NONE, NONE));
        // Service 80 at weight 30 gives 24 and the deduction Penalty 5 at weight 100 takes 5,
        // which matches the total 19.00; the tag records the raw scores.
        v.getModel().setValue("item0", new BigDecimal("80"), 0);
        v.getModel().setValue("item1", new BigDecimal("5"), 0);
        assertEquals(new BigDecimal("19.00"), v.getModel().getValue("totalscore", 0));
        assertEquals("80,5", v.getModel().getValue("detailscore_tag", 0));
    }

    @Test
    void autoItemsScoredByBillQuotaAndPlugin() {
        // f2 gets no archive record, so the bill item finds no rating for it and the one tip names
        // it.
        DynamicObject f2 = fin(c2);
        f2.set("name", "Seine");
        DynamicObject quota = save("tmbrm_quota", "number", "Q1");
        save("tmbrm_finorg_archives", "finorg", f1, "creditrating", "B",
                "quotaentry", rows(new Object[]{"quota", quota, "value", 20}));
        // Bill source: reads creditrating from f1's archive, B, which the conditions map to 60.
        DynamicObject bill = auto("scoreway", "condition", "valuesource", "bill",
                "valuebill", obj(null, "number", "tmbrm_finorg_archives"), "valuefield", "creditrating",
                "conditionentry", rows(new Object[]{"conditionvalue", "A", "score", 90},
                        new Object[]{"conditionvalue", "B", "score", 60}));
        // Quota source with f1's value 20: the result 90, not 70, shows 20 falls in the 20 to 30
        // row and not the 10 to 20 one; an organisation without a value gets the others score 30.
        DynamicObject byQuota = auto("scoreway", "condition", "valuesource", "quota", "quota", quota,
                "conditionentry", rows(
                        new Object[]{"conditionexp", "large_equals_less", "numvalue1", 10, "numvalue2", 20, "score", 70},
                        new Object[]{"conditionexp", "large_equals_less", "numvalue1", 20, "numvalue2", 30, "score", 90},
                        new Object[]{"conditionexp", "others", "score", 30}));
        DynamicObject plugin = auto("scoreway", "plugin", "plugin", IdScore.class.getName());
        DynamicObject task = task(false, true, false, asList(f1, f2), NONE,
                new Object[]{bill, 10}, new Object[]{byQuota, 10}, new Object[]{plugin, 10});
        FormView v = view(task);
        // Row 0 is f1: 60 by rating, 90 by quota and its own id from IdScore.
        assertEquals(asList(60L, 90L, f1.getLong("id")), asList(score(v, 0, 0), score(v, 0, 1), score(v, 0, 2)));
        // Row 1 is f2: 0 with no rating, 30 from the others rule, and its own id.
        assertEquals(asList(0L, 30L, f2.getLong("id")), asList(score(v, 1, 0), score(v, 1, 1), score(v, 1, 2)));
        // Auto-scored cells are locked for editing.
        assertFalse(v.<FieldEdit>getControl("item1").isEnabled(0));
        assertEquals(1, v.getTips().size());
        assertTrue(v.getTips().get(0).contains("Seine"));

        // A tag with other values does not override the auto score on reopening.
        entry(v).get(0).set("detailscore_tag", "1,2,3");
        assertEquals(60, score(view(task), 0, 0));
    }

    @Test
    void f7FiltersLimitFinOrgsAndCountries() {
        // used already sits in a saved row, off is disabled once its account exists, and other is
        // held by another org.
        DynamicObject used = fin(c2);
        DynamicObject off = fin(c1);
        DynamicObject other = fin(c1);
        acct(org, used);
        acct(org, off);
        acct(save("bos_org"), other);
        off.set("enable", "0");
        DynamicObject task = task(false, false, false, NONE, NONE);
        task.getDynamicObjectCollection(ENTRY).add(obj(null, "finorg", used, "country", c1));
        FormView v = view(task);
        // Not by country: only f1 is listed, used being already chosen.
        assertEquals(asList(f1), f7(v, "finorg"));
        assertTrue(v.openF7("finorg").getFormShowParameter().isMultiSelect());
        task.getDynamicObject("schedule").set("evalbycountry", true);
        // Changing the stored schedule to by-country shows in the open view, and used may now be
        // picked again.
        assertEquals(asList(f1, used), f7(v, "finorg"));
        // The saved row pairs c1, and the country list leaves c1 out.
        assertEquals(asList(c2, c3), f7(v, "country"));

        // Fixed targets replace the account rule: other is listed although held by another org.
        assertEquals(asList(other), f7(view(task(false, true, true, asList(other), NONE)), "finorg"));
        assertEquals(asList(c1, c2), f7(view(task(false, false, false, NONE, asList(c1, c2))), "country"));
        assertEquals(asList(k1), f7(view(task(true, false, false, NONE, NONE)), "finorg"));
    }

    @Test
    void choosingFinOrgFillsCountriesAndScoresEachRowByItsCountry() {
        DynamicObject quota = save("tmbrm_quota", "number", "Q1");
        // k1's archive holds a value without country, 13.5, and one per country, 11 for c1 and 8
        // for c2.
        save("tmbrm_finorg_archives", "finorg", k1, "quotaentry", rows(new Object[]{"quota", quota, "value", "13.5"},
                new Object[]{"quota", quota, "country", c1, "value", "11"},
                new Object[]{"quota", quota, "country", c2, "value", "8"}));
        // Rule: 8 up to 12 scores 60, all else 20.
        FormView v = view(task(true, false, true, NONE, NONE, new Object[]{auto("scoreway", "condition",
                "valuesource", "quota", "quota", quota, "conditionentry", rows(
                        new Object[]{"conditionexp", "large_equals_less", "numvalue1", 8, "numvalue2", 12, "score", 60},
                        new Object[]{"conditionexp", "others", "score", 20})), 100}));
        // Choosing k1 adds a row per country; c1's 11 and c2's 8 both give 60, where the
        // countryless 13.5 would give 20, so each row uses its country's value.
        v.getModel().setItemValueByID("finorg", k1.getPkValue(), 0);
        assertEquals(pairs(k1, c1, c2), pairs(v));
        assertEquals(asList(60L, 60L), asList(score(v, 0, 0), score(v, 1, 0)));

        // Choosing k1 again on a new third row leaves the entry at two rows, as its country pairs
        // are already present.
        v.addEntryRow(ENTRY);
        v.getModel().setValue("finorg", k1, 2);
        assertEquals(2, entry(v).size());
    }

    @Test
    void deletingLastRowOfTargetIsRefused() {
        // Fixed target f1 by country: one row per country.
        FormView v = view(task(false, true, true, asList(f1), asList(c1, c2)));
        assertTrue(v.deleteEntryRows(ENTRY, 0));
        assertTrue(v.getErrors().isEmpty());
        // Removing f1's only remaining row is refused with one error and the row stays.
        assertFalse(v.deleteEntryRows(ENTRY, 0));
        assertEquals(1, v.getErrors().size());
        assertEquals(1, entry(v).size());

        // Without countries, a row of a further organisation can go while f1 keeps row 0.
        v = view(task(false, true, false, asList(f1), NONE));
        v.addEntryRow(ENTRY);
        v.getModel().setValue("finorg", fin(c2), 1);
        assertTrue(v.deleteEntryRows(ENTRY, 1));
        assertTrue(v.getErrors().isEmpty());
    }

    @Test
    void syncAddsFoundOrganisations() {
        // A further organisation whose only account of org is closed; sync must not bring it in.
        acct(org, fin(c2)).set("acctstatus", "closed");
        FormView v = view(task(false, false, false, NONE, NONE));
        v.clickItem("fintoolbarap", "tb_syncfinorg");
        // A second click adds nothing already present.
        v.clickItem("fintoolbarap", "tb_syncfinorg");
        assertEquals(asList(f1), entry(v).stream().map(r -> r.get("finorg")).collect(Collectors.toList()));

        // Head and by country: sync yields k1 paired with c1 and c2, and again only once.
        v = view(task(true, false, true, NONE, NONE));
        v.clickItem("fintoolbarap", "tb_syncfinorg");
        v.clickItem("fintoolbarap", "tb_syncfinorg");
        assertEquals(2, entry(v).size());
        assertEquals(pairs(k1, c1, c2), pairs(v));
    }

    @Test
    void clickingItemCellOpensAssistance() {
        FormView v = view(task(false, true, true, asList(f1), asList(c1, c2)));
        // Clicking a non-score cell shows no form.
        v.clickCell(ENTRY, "finorg", 0);
        assertTrue(v.getShownForms().isEmpty());
        // Clicking Penalty's column on row 1 opens the assistance form in the right panel with
        // that item, the row as text, comma lists of each row's finorg and country, a map from
        // finorg#country to country id, and the org.
        v.clickCell(ENTRY, "item1", 1);
        FormShowParameter p = v.getShownForms().get(0);
        assertEquals("tmbrm_evaluate_assistance", p.getFormId());
        assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
        assertEquals("assistantpanelap", p.getOpenStyle().getTargetKey());
        assertEquals(penalty.getPkValue(), p.getCustomParam("evaluateitem"));
        assertEquals("1", p.getCustomParam("row"));
        String f = f1.getPkValue().toString();
        assertEquals(f + "," + f, p.getCustomParam("finorg"));
        assertEquals(c1.getPkValue() + "," + c2.getPkValue(), p.getCustomParam("country"));
        Map<String, String> map = new HashMap<>();
        map.put(f + "#" + c1.getPkValue(), c1.getPkValue().toString());
        map.put(f + "#" + c2.getPkValue(), c2.getPkValue().toString());
        assertEquals(map, p.getCustomParam("finorg_country"));
        assertEquals(org.getPkValue(), p.getCustomParam("org"));
        assertNotNull(v.getChild("tmbrm_evaluate_assistance"));
        // The right panel, hidden on open, is shown for it.
        assertFalse(v.<SplitContainer>getControl("splitcontainerap").isPanelHidden(SplitDirection.right));
    }

    @Test
    void autoscoreOperationRedrawsEntry() {
        FormView v = view(task(false, false, false, NONE, NONE));
        // Clears the views refreshed during open, so only what the operations redraw is counted.
        v.getUpdatedViews().clear();
        v.invokeOperation("save");
        assertTrue(v.getUpdatedViews().isEmpty());
        // Only autoscore redraws the entry grid; save redraws nothing.
        v.invokeOperation("autoscore");
        assertEquals(asList(ENTRY), v.getUpdatedViews());
    }
}
