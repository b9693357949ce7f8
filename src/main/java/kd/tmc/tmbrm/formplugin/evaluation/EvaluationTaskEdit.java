/*
 * Runs the bank evaluation task edit form. On load it reads the evaluation schedule and its
 * proposal, turns the proposal's items into grid columns item0..itemN, picks a scene from whether
 * targets and countries are specified, and fills the entry grid with financial organisations and
 * countries. Each row's item scores live both in the itemN fields and, joined, in detailscore_tag.
 * Every score change recomputes the weighted totalscore, and auto-method items are scored from
 * configured bills, quota values or plugins. The page cache carries the item count, each column's
 * item id and the scene between events, so afterBindData must run before the F7, cell-click and
 * scoring handlers that read them.
 */
package kd.tmc.tmbrm.formplugin.evaluation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tmbrm.common.enums.AutoScoreValueSourceEnum;
import kd.tmc.tmbrm.common.enums.EvalMethodEnum;
import kd.tmc.tmbrm.common.enums.EvalWayEnum;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;
import kd.tmc.tmbrm.common.enums.ScoreWayEnum;
import kd.tmc.tmbrm.common.helper.EvalTaskAutoScoreHelper;
import kd.tmc.tmbrm.common.helper.EvalTaskHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Module			:资金管理-银行评价
 * Description		:评价任务编辑页插件
 */
public class EvaluationTaskEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener, CellClickListener {

    private static final Log logger = LogFactory.getLog(EvaluationTaskEdit.class);

    /**
     * Page-cache key for the number of proposal items, written by refreshOrgList and parsed by
     * setRowDetailScore; it bounds how many itemN columns are joined into detailscore_tag.
     */
    private static final String CACHE_ITEM_SIZE = "itemSize";

    /**
     * Page-cache key for the scene code "1" to "4" chosen in setFinOrgAndCountryEntry;
     * getFinOrgFilter reads "2" and getCountryFilter reads "3" to narrow their F7 lists.
     */
    private static final String SCENE = "scene";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 点击评分列时打开评价辅助面板，需注册cellClick
        EntryGrid gridControl = this.getControl("entryentity");
        // Registers this plugin for clicks on the entry grid so that clicking an itemN column
        // opens the assistance panel; see processItemClick.
        gridControl.addCellClickListener(this);
        BasedataEdit finOrgControl = this.getControl("finorg");
        // Both base-data fields get F7 listeners so beforeF7Select can narrow their pick lists to
        // the current schedule and rows.
        finOrgControl.addBeforeF7SelectListener(this);
        BasedataEdit countryControl = this.getControl("country");
        countryControl.addBeforeF7SelectListener(this);
        // The toolbar listener routes the tb_syncfinorg button to syncFinOrg through itemClick.
        this.addItemClickListeners(new String[]{"fintoolbarap"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // The property name picks which filter to apply; other base-data fields keep their default
        // list.
        switch (key) {
            case "finorg":
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
                List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
                // The finorg filters are appended to the list's own filter list, so they are ANDed
                // with whatever filters the list already holds.
                qFilters.addAll(this.getFinOrgFilter(null));
                // 设置多选
                parameter.setMultiSelect(true);
                break;
            case "country":
                // Country uses a custom filter rather than the list's filter list;
                // getCountryFilter always returns a non-null filter.
                evt.addCustomQFilter(this.getCountryFilter());
                break;
            default:
                break;
        }
    }

    /**
     * 场景3只能选择评价范围中的国家，其余场景排除分录中已选的国家
     */
    private QFilter getCountryFilter() {
        // "1=1" is a neutral base so that either branch can and() its restriction onto one object.
        QFilter filter = QFilter.of("1=1");
        // Scene 3 means no evaluation target was specified but the schedule lists countries, so
        // only those listed countries may be picked.
        if ("3".equals(getPageCache().get(SCENE))) {
            // 评价范围指定了国家
            DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
            DynamicObjectCollection countrys = schedule.getDynamicObjectCollection("evalcountry");
            // Each row of the evalcountry multi-select holds the country under fbasedataid; only
            // the ids are kept for the in-filter.
            Set<Long> countryIds = countrys.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            filter.and(new QFilter("id", "in", countryIds));
        } else {
            // Outside scene 3 a country already used on any row is hidden, so each country appears
            // at most once through F7; rows without a country are skipped.
            List<Long> hasIds = this.getModel().getEntryEntity("entryentity").stream().filter(t -> Objects.nonNull(t.getDynamicObject("country"))).
                    map(t -> t.getDynamicObject("country").getLong("id")).collect(Collectors.toList());
            filter.and(new QFilter("id", "not in", hasIds));
        }
        return filter;
    }

    /**
     * 返回金融组织的过滤条件
     */
    private List<QFilter> getFinOrgFilter(QFilter accountFilter) {
        // Collects filters that the caller combines; syncFinOrg also uses the result directly to
        // load candidate organisations.
        List<QFilter> qFilters = new ArrayList<>(10);
        // Ids of organisations already on a row, gathered so they can be hidden from the list.
        List<Long> hasIds = this.getModel().getEntryEntity("entryentity").stream().filter(t -> Objects.nonNull(t.getDynamicObject("finorg"))).
                map(t -> t.getDynamicObject("finorg").getLong("id")).collect(Collectors.toList());
        IDataModel model = this.getModel();
        DynamicObject schedule = (DynamicObject) model.getValue("schedule");
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        // When evaluating by country the same organisation may sit on several rows with different
        // countries, so used ids are only excluded when evalbycountry is off.
        if (EmptyUtil.isNoEmpty(hasIds) && !evalByCountry) {
            // 选择了按国家评价，就不过滤金融组织了
            qFilters.add(new QFilter("id", "not in", hasIds));
        }
        String finOrgType = (String) model.getValue("finorgtype");
        // 场景2：只能选择指定的评价对象
        if ("2".equals(getPageCache().get(SCENE))) {
            // bd_bankcgsetting rows draw targets from evaltarget and bd_finorginfo rows from
            // evaltargetfin; beforeDeleteRow and setFinOrgAndCountryEntry use the same choice.
            String targetField = "bd_bankcgsetting".equals(finOrgType) ? "evaltarget" : "evaltargetfin";
            DynamicObjectCollection targets = schedule.getDynamicObjectCollection(targetField);
            Set<Long> targetIds = targets.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            // Scene 2 restricts the list to the schedule's specified targets and skips the
            // account-based filters below.
            qFilters.add(new QFilter("id", "in", targetIds));
        } else {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            qFilters.add(enableFilter);
            // F7过滤与组织银行账户相对应的金融组织
            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject fintype = schedule.getDynamicObject("fintype");
            // The schedule's fintype is reloaded from cache so that its type field is available
            // for matching the account banks' finorgtype.
            fintype = TmcDataServiceHelper.loadSingleFromCache(fintype.getPkValue(), "bd_finorgtype");
            QFilter bankFilter = new QFilter("finorgtype", "=", fintype.getString("type"));
            // 金融机构参照时按金融机构类型过滤
            if ("bd_finorginfo".equals(finOrgType)) {
                // For financial-institution references the list is also limited to institutions
                // whose finorgtype matches the schedule's.
                qFilters.add(new QFilter("finorgtype.id", "=", fintype.getPkValue()));
            }

            // Restricts the account-bank query to bank accounts visible to the task's org.
            QFilter baseDataFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
            // For bank references the candidate ids are bank categories taken from the account's
            // bank, otherwise the bank itself; orgSet below holds whichever of the two this picks.
            String idField = "bd_bankcgsetting".equals(finOrgType) ? "bank.bank_cate.id" : "bank.id";
            List<QFilter> accountFilters = new ArrayList<>(Arrays.asList(enableFilter, bankFilter, baseDataFilter));
            // syncFinOrg passes an extra account filter, for example excluding closed accounts;
            // the F7 path passes null and skips it.
            if (!EmptyUtil.isEmpty(accountFilter)) {
                accountFilters.add(accountFilter);
            }
            Map<Object, DynamicObject> bankMap = TmcDataServiceHelper.loadFromCache("bd_accountbanks",
                    "id," + idField,
                    accountFilters.toArray(new QFilter[0]));
            Set<Long> orgSet = bankMap.values().stream().map(t -> t.getLong(idField)).collect(Collectors.toSet());
            logger.info("limit account size {}", orgSet.size());
            // Only organisations that appear on at least one matching bank account of the org stay
            // in the list; an empty orgSet leaves the list empty.
            qFilters.add(new QFilter("id", "in", orgSet));
        }
        return qFilters;
    }

    /**
     * Initialises the form in a fixed order: item columns and item count first, then scene and
     * rows, then stored or automatic scores. setRowDetailScore needs the cached item count, so
     * that order must hold.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObject schedule = (DynamicObject) model.getValue("schedule");
        // 判断走银行还是走金融机构
        String finOrgType = FinOrgTypeEnum.BANK.getNumber().equals(schedule.getDynamicObject("fintype").get("number")) &&
                EvalWayEnum.HEAD.getValue().equals(schedule.getString("evalway")) ?
                "bd_bankcgsetting" : "bd_finorginfo";
        // 未设置金融组织类型时按评价安排的配置赋值
        if (EmptyUtil.isEmpty(model.getValue("finorgtype"))) {
            // The stored finorgtype wins when present; the value is set without marking the data
            // as changed, so opening a task does not prompt a save.
            TmcViewInputHelper.setValWithoutDataChanged(model, "finorgtype", finOrgType);
        }
        DynamicObject proposal = schedule.getDynamicObject("evalproposal");
        // 根据评价方案初始化评分列
        refreshOrgList(proposal.getLong("id"), schedule);
        // 初始化国家字段状态，并填充金融机构和国家分录
        this.setFinOrgAndCountryEntry(schedule, finOrgType);

        // Restores saved item scores from detailscore_tag, or computes auto scores when no row has
        // any.
        viewDetailScore(proposal.getLong("id"));
        // 自动评分的指标不允许编辑
        setItemEnable(proposal.getLong("id"));
        String evalStatus = (String) model.getValue("evaluatestatus");
        if (EvaluationTaskStatusEnum.UNSETTLE.getValue().equals(evalStatus)) {
            // Unsettled tasks are re-scored on every open, which overwrites the auto-method
            // columns with fresh values.
            autoScore(proposal.getLong("id"), true);
        }
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        // The assistance panel starts hidden and is shown only when an item cell is clicked.
        splitContainer.hidePanel(SplitDirection.right, true);
        if (EmptyUtil.isEmpty(model.getValue("evaluator"))) {
            // Defaults the evaluator to the current user, again without marking the data as
            // changed.
            TmcViewInputHelper.setValWithoutDataChanged(model, "evaluator", RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // A successful autoscore operation changed entry data, so the grid is redrawn; failed or
        // other operations leave it as is.
        if (Objects.nonNull(result) && result.isSuccess() && "autoscore".equals(operateKey)) {
            // 刷新分录
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Blocks deleting the last row of a specified evaluation target. For example, if target bank A
     * appears on two rows, deleting one sees a count of 2 and is allowed; deleting the remaining
     * row sees a count of 1 and the delete is cancelled with a message.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        final int[] rowIndexs = e.getRowIndexs();
        if ("entryentity".equals(entryName)) {
            DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
            String finOrgType = (String) this.getModel().getValue("finorgtype");
            String targetField = "bd_bankcgsetting".equals(finOrgType) ? "evaltarget" : "evaltargetfin";
            DynamicObjectCollection targets = schedule.getDynamicObjectCollection(targetField);
            // Without specified targets any row may be deleted.
            if (EmptyUtil.isNoEmpty(targets)) {
                Set<Long> finOrgIds = targets.stream()
                        .map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                // Each selected row is checked against the current, not yet reduced, entry list;
                // one failing row cancels the whole delete.
                for (int i : rowIndexs) {
                    DynamicObject entry = entryentity.get(i);
                    DynamicObject finorg = entry.getDynamicObject("finorg");
                    if (null != finorg && finOrgIds.contains(finorg.getLong("id"))) {
                        // Counts rows whose organisation is a specified target and equals the
                        // organisation of the row being deleted.
                        long count = entryentity.stream()
                                .filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg")) &&
                                        finOrgIds.contains(v.getDynamicObject("finorg").getLong("id")))
                                .filter(v -> finorg.getLong("id") == v.getDynamicObject("finorg").getLong("id"))
                                .count();
                        // A count of 1 or less means this row is the only one left for that
                        // target.
                        if (count <= 1) {
                            this.getView().showErrorNotification(ResManager
                                    .loadKDString("删行失败，“%s”为指定评价对象，须至少保留一行该金融机构的记录。",
                                            "TMBRM-E-085176", "tmc-tmbrm-formplugin", finorg.getString("name")));
                            e.setCancel(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 按评价安排的配置初始化填充金融机构和国家分录
     *
     * @param schedule  评价安排
     * @param finOrgType 金融机构参照 bd_bankcgsetting   bd_finorginfo
     */
    private void setFinOrgAndCountryEntry(DynamicObject schedule, String finOrgType) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // 国家是否可见
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        // The country column is shown and made mandatory only when the schedule evaluates by
        // country.
        TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"country"}, evalByCountry);
        TmcViewInputHelper.registerMustInput(this.getView(), evalByCountry, new String[]{"country"});
        // 是否指定了评价对象
        boolean specify = schedule.getBoolean("specify");
        // 指定评价对象的金融机构字段
        String targetField = "bd_bankcgsetting".equals(finOrgType) ? "evaltarget" : "evaltargetfin";
        // 指定评价对象的金融机构明细
        DynamicObjectCollection targets = schedule.getDynamicObjectCollection(targetField);
        // 评价范围中的国家
        DynamicObjectCollection countrysDC = schedule.getDynamicObjectCollection("evalcountry");
        Map<String, DynamicObject> countrys = new HashMap<>();
        // Scene 1: targets and countries are both fixed by the schedule, so finorg and country are
        // locked and the sync, new and delete buttons are disabled.
        if (specify && EmptyUtil.isNoEmpty(countrysDC)) {
            // 指定了评价对象，并且指定了国家
            getPageCache().put(SCENE, "1");
            BasedataEdit finOrgBd = this.getControl("finorg");
            // Passing an empty key and -1 applies the disable to the whole column instead of a
            // single row.
            finOrgBd.setEnable("", false, -1);
            BasedataEdit countryBd = this.getControl("country");
            countryBd.setEnable("", false, -1);
            TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"tb_syncfinorg", "tb_new", "tb_del"});
        } else if (specify && evalByCountry && EmptyUtil.isEmpty(countrysDC)) {
            // 场景2：指定了评价对象，没指定国家，但是按照国家来评价
            // 根据指定评价对象的金融机构，去带出所有的国家
            getPageCache().put(SCENE, "2");
            // Scene 2 looks up, from the org's bank accounts, every country each target has; the
            // map keys are "organisationId#countryId".
            countrys = this.getCountrys(targets, null, finOrgType);
            // Sync is disabled because the rows must come from the specified targets.
            TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"tb_syncfinorg"});
        } else if (!specify && EmptyUtil.isNoEmpty(countrysDC)) {
            // 场景3：没有指定评价对象，评价范围中指定了国家
            getPageCache().put(SCENE, "3");
        } else if (!specify && evalByCountry && EmptyUtil.isEmpty(countrysDC)) {
            // 场景4：没有指定国家，没有指定评价对象，但按照国家来评价
            getPageCache().put(SCENE, "4");
        }
        // Organisations already present on the rows; any non-empty value means the task was filled
        // before and is left untouched.
        List<DynamicObject> finOrgs = entryEntity.stream()
                .map(t -> t.getDynamicObject("finorg"))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        // 终止状态下，不进行任何数据操作
        if (EmptyUtil.isEmpty(finOrgs) &&
                !EvaluationTaskStatusEnum.TERMINATED.getValue().equals(model.getValue("evaluatestatus"))) {
            // With no specified targets and no rows, a single blank row is added through the
            // newentry operation, and nothing else is filled.
            if (!specify && entryEntity.size() < 1) {
                // 直接生成一条新的空白分录
                this.getView().invokeOperation("newentry");
                return;
            } else {
                // With no targets there is nothing to pre-fill, even when specify is set.
                if (EmptyUtil.isEmpty(targets)) {
                    return;
                }
                // 将指定的评价对象带出，按国家评价时同时带出国家
            }
            for (DynamicObject target : targets) {
                // When the schedule lists countries, every target is crossed with every country,
                // for example 2 targets and 3 countries give 6 rows.
                if (EmptyUtil.isNoEmpty(countrysDC)) {
                    // 指定了国家，每个金融机构与每个指定国家组成一行
                    for (DynamicObject country : countrysDC) {
                        DynamicObject row = entryEntity.addNew();
                        row.set("finorg", target.getDynamicObject("fbasedataid"));
                        row.set("country", country.getDynamicObject("fbasedataid"));
                    }
                } else {
                    // 没指定国家，根据银行账户找出当前金融机构对应的国家
                    if (EmptyUtil.isNoEmpty(countrys)) {
                        for (Map.Entry<String, DynamicObject> entry : countrys.entrySet()) {
                            String key = entry.getKey();
                            // Keys look like "101#7"; the part before '#' is the organisation id
                            // that the entry belongs to.
                            long finOrgId = Long.parseLong(key.split("#")[0]);
                            // For example, with keys "101#7", "101#9" and "102#7", target 101 gets
                            // two rows, one with country 7 and one with country 9. A "101#0" key
                            // yields a row whose country value is null.
                            if (target.getDynamicObject("fbasedataid").getLong("id") == finOrgId) {
                                DynamicObject row = entryEntity.addNew();
                                row.set("finorg", target.getDynamicObject("fbasedataid"));
                                row.set("country", entry.getValue());
                            }
                        }
                    } else {
                        // 不进行国家填充
                        DynamicObject row = entryEntity.addNew();
                        row.set("finorg", target.getDynamicObject("fbasedataid"));
                    }
                }
            }
        }
    }

    /**
     * 根据当前的金融机构找出，当前金融机构所有可能有的国家
     *
     * @param targets    金融机构dataset
     * @param bankIds    金融机构id集合
     * @param finOrgType 当前金融机构类型
     */
    private Map<String, DynamicObject> getCountrys(DynamicObjectCollection targets, Set<Long> bankIds, String finOrgType) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter baseDataFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
        DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
        DynamicObject fintype = schedule.getDynamicObject("fintype");
        fintype = TmcDataServiceHelper.loadSingleFromCache(fintype.getPkValue(), "bd_finorgtype");
        QFilter bankFilter = new QFilter("finorgtype", "=", fintype.getString("type"));
        Map<String, DynamicObject> result = new HashMap<>();
        if ("bd_bankcgsetting".equals(finOrgType)) {
            // syncFinOrg passes the ids directly in bankIds; setFinOrgAndCountryEntry passes
            // targets and null.
            Set<Long> bankCateId = EmptyUtil.isNoEmpty(bankIds) ?
                    bankIds : targets.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            DynamicObject[] accountBanks = TmcDataServiceHelper.load("bd_accountbanks",
                    "id,bank.bank_cate.id,bank.country",
                    new QFilter[]{
                            baseDataFilter, bankFilter, new QFilter("bank.bank_cate.id", "in", bankCateId)
                    });
            for (DynamicObject accountBank : accountBanks) {
                // For bank references the organisation part is the bank category id, matching the
                // ids used in evaltarget and in the finorg field.
                String key = accountBank.getLong("bank.bank_cate.id") + "#" +
                        (null == accountBank.getDynamicObject("bank.country") ? "0" :
                                accountBank.getDynamicObject("bank.country").getLong("id"));
                result.put(key, accountBank.getDynamicObject("bank.country"));
            }
        } else {
            Set<Long> finOrgIds = EmptyUtil.isNoEmpty(bankIds) ?
                    bankIds : targets.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            DynamicObject[] accountBanks = TmcDataServiceHelper.load("bd_accountbanks",
                    "id,bank.id,bank.country",
                    new QFilter[]{
                            baseDataFilter, bankFilter, new QFilter("bank.id", "in", finOrgIds)
                    });
            for (DynamicObject accountBank : accountBanks) {
                // For financial institutions the organisation part is the account's bank id
                // itself.
                String key = accountBank.getLong("bank.id") + "#" +
                        (null == accountBank.getDynamicObject("bank.country") ? "0" :
                                accountBank.getDynamicObject("bank.country").getLong("id"));
                result.put(key, accountBank.getDynamicObject("bank.country"));
            }
        }
        logger.info("getCountrys result: {}", result);
        return result;
    }

    /**
     * Restores each row's itemN values from its detailscore_tag, for example "80,0,12.5" sets
     * item0 to 80, item1 to 0 and item2 to 12.5. Automatic scoring runs only when no row has a tag
     * at all.
     */
    private void viewDetailScore(Long proposalId) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        boolean hasDetail = false;
        for (DynamicObject row : entryEntity) {
            String detail = row.getString("detailscore_tag");
            // Rows without a saved tag keep their current item values.
            if (EmptyUtil.isBlank(detail)) {
                continue;
            }
            hasDetail = true;
            String[] items = detail.split(",");
            for (int i = 0; i < items.length; i++) {
                row.set("item" + i, new BigDecimal(items[i]));
            }
        }
        if (hasDetail) {
            logger.info("已经有填写数据");
            // The values were only reloaded from the saved tag, so the model is marked unchanged
            // to avoid a save prompt.
            this.getModel().setDataChanged(false);
        } else {
            autoScore(proposalId, false);
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, so the handler reacts to one row per event.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // Any itemN edit recomputes that row's weighted total and rewrites its detailscore_tag,
        // keeping the two in step.
        if (name.startsWith("item")) {
            calculateScore(rowIndex);
            setRowDetailScore(rowIndex);
        } else if ("finorg".equals(name)) {
            DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
            DynamicObject proposal = schedule.getDynamicObject("evalproposal");
            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorg", rowIndex);
            if (EmptyUtil.isNoEmpty(finOrg)) {
                defaultCountry(schedule, finOrg, rowIndex);
            }
            // A new organisation changes quota lookups and bill values, so all auto-method columns
            // are re-scored for every row, after the countries are filled and rows added.
            autoScore(proposal.getLong("id"), false);
        }
    }

    /**
     * 选择金融机构之后，若该金融机构下有国家，则自动带出国家
     *
     * @param schedule 计划
     * @param finOrg   当前金融机构
     * @param rowIndex 行号
     */
    private void defaultCountry(DynamicObject schedule, DynamicObject finOrg, int rowIndex) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter baseDataFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
        DynamicObject fintype = schedule.getDynamicObject("fintype");
        fintype = TmcDataServiceHelper.loadSingleFromCache(fintype.getPkValue(), "bd_finorgtype");
        QFilter bankFilter = new QFilter("finorgtype", "=", fintype.getString("type"));
        // 银行账户中的银行的国家 1、可能有重复 2、可能有多个国家和银行
        String finOrgType = (String) this.getModel().getValue("finorgtype");
        Set<DynamicObject> countrys = null;
        // Bank references match accounts through the bank's category, financial institutions
        // through the bank id itself.
        if ("bd_bankcgsetting".equals(finOrgType)) {
            // 根据银行上下级找国家
            Long bankCateId = finOrg.getLong("id");
            Map<Object, DynamicObject> bankMap = TmcDataServiceHelper.loadFromCache("bd_accountbanks",
                    "id,bank.country",
                    new QFilter[]{
                            baseDataFilter, bankFilter, new QFilter("bank.bank_cate.id", "=", bankCateId)
                    });
            // The set holds every country found across matching accounts; which one lands on the
            // edited row is not fixed by the code.
            countrys = bankMap.values().stream().map(v -> v.getDynamicObject("bank").getDynamicObject("country")).collect(Collectors.toSet());
        } else {
            // 根据金融机构自己的ID找
            Long finOrgId = finOrg.getLong("id");
            Map<Object, DynamicObject> bankMap = TmcDataServiceHelper.loadFromCache("bd_accountbanks",
                    "id,bank.country",
                    new QFilter[]{
                            baseDataFilter, bankFilter, new QFilter("bank.id", "in", finOrgId)
                    });
            countrys = bankMap.values().stream().map(v -> v.getDynamicObject("bank").getDynamicObject("country")).collect(Collectors.toSet());

        }
        if (EmptyUtil.isNoEmpty(countrys)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // 国家可能不止一个，需要先赋值一个，若有多的就在分录添加
            List<DynamicObject> countryList = new ArrayList<>(countrys);
            // The first country goes to the row the user edited, and the rest become new rows
            // below.
            DynamicObject country = countryList.remove(0);
            // 国家为空或该金融机构与国家的组合已存在时，删除当前行
            if (EmptyUtil.isNoEmpty(country) && entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg")) && EmptyUtil.isNoEmpty(v.getDynamicObject("country")))
                    .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrg.getLong("id")
                            && v.getDynamicObject("country").getLong("id") == country.getLong("id"))) {
                // setValue goes through the model, so it fires propertyChanged for country, unlike
                // the direct row.set calls below.
                this.getModel().setValue("country", country, rowIndex);
            } else {
                entryEntity.remove(rowIndex);
            }
            // Extra countries are appended directly to the collection, so the view is refreshed
            // afterwards to show them.
            if (countryList.size() > 0) {
                for (int i = 0; i < countryList.size(); i++) {
                    DynamicObject newCountry = countryList.get(i);
                    // 先判断如果当前分录重复，则不进行选择
                    if (entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg")) && EmptyUtil.isNoEmpty(v.getDynamicObject("country")))
                            .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrg.getLong("id")
                                    && v.getDynamicObject("country").getLong("id") == newCountry.getLong("id"))) {
                        DynamicObject row = entryEntity.addNew();
                        row.set("finorg", finOrg);
                        row.set("country", newCountry);
                    }
                }
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * Joins item0..item(N-1) of one row with commas into detailscore_tag, where N is the cached
     * item count, for example 80.00, 5 and 0 give "80.00,5,0". This relies on refreshOrgList
     * having stored the count and on each item value being non-null.
     */
    private void setRowDetailScore(int idx) {
        IDataModel model = this.getModel();
        DynamicObject row = model.getEntryEntity("entryentity").get(idx);
        int itemSize = Integer.parseInt(getPageCache().get(CACHE_ITEM_SIZE));
        List<String> scoreList = new ArrayList<>(itemSize);
        for (int i = 0; i < itemSize; i++) {
            BigDecimal score = row.getBigDecimal("item" + i);
            scoreList.add(score.toString());
        }
        row.set("detailscore_tag", StringUtils.join(scoreList, ","));
    }

    /**
     * Locks the column of every auto-method item. Column index i matches the item's position in
     * the proposal's item entry, the same convention refreshOrgList uses to build the columns.
     */
    private void setItemEnable(Long proposalId) {
        DynamicObjectCollection itemList = EvalTaskHelper.getProposalItemEntry(proposalId);
        int len = itemList.size();
        for (int i = 0; i < len; i++) {
            DynamicObject item = itemList.get(i);
            if (EvalMethodEnum.AUTO.getValue().equals(item.getDynamicObject("item").getString("evamethod"))) {
                TextEdit textEdit = this.getControl("item" + i);
                textEdit.setEnable("", false, -1);
            }
        }
    }

    /**
     * Computes the auto-method items for every row. Condition scoring with a quota source first
     * fetches values for all rows' organisations and countries in one call, and each row's score
     * is then written to column i, followed by that row's total and detail tag. With needCheck,
     * the rows are first checked for organisations without an archive.
     */
    private void autoScore(Long proposalId, boolean needCheck) {
        DynamicObjectCollection itemList = EvalTaskHelper.getProposalItemEntry(proposalId);
        List<DynamicObject> autoItemList = itemList.stream().filter(e -> EvalMethodEnum.AUTO.getValue().equals(e.getDynamicObject("item").getString("evamethod")))
                .collect(Collectors.toList());
        // A proposal without auto-method items leaves all scores as they are.
        if (EmptyUtil.isEmpty(autoItemList)) {
            return;
        }
        int len = itemList.size();
        Map<Object, DynamicObject> itemMap = EvalTaskHelper.getEvalItemsByIds(itemList);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (needCheck) {
            checkCanAutoScore(entryEntity);
        }
        // Organisations and, when evaluating by country, countries from all rows are gathered once
        // so the quota lookup can cover every row together.
        List<Long> finOrgs = entryEntity.stream().map(t -> t.getDynamicObject("finorg")).filter(t -> !EmptyUtil.isEmpty(t))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
        DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        Map<String, String> finorgCountryMap = new HashMap<>();
        List<Long> countrys = new ArrayList<>(10);
        if (evalByCountry) {
            countrys = entryEntity.stream().map(t -> t.getDynamicObject("country"))
                    .filter(t -> !EmptyUtil.isEmpty(t)).map(t -> t.getLong("id")).collect(Collectors.toList());
            for (DynamicObject entry : entryEntity) {
                DynamicObject finOrg = entry.getDynamicObject("finorg");
                DynamicObject country = entry.getDynamicObject("country");
                if (EmptyUtil.isNoEmpty(finOrg) && EmptyUtil.isNoEmpty(country)) {
                    // Pairs are keyed "organisationId#countryId" with the country id as value,
                    // which is the same shape refreshAssistant sends to the assistance form.
                    String key = finOrg.getString("id") + "#" + country.getString("id");
                    finorgCountryMap.put(key, country.getString("id"));
                }
            }
        }
        String finOrgType = (String) this.getModel().getValue("finorgtype");
        Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        for (int i = 0; i < len; i++) {
            DynamicObject item = itemList.get(i).getDynamicObject("item");
            if (EvalMethodEnum.AUTO.getValue().equals(item.getString("evamethod"))) {
                // The proposal entry's item is replaced by the fully loaded item so that its
                // autoscorescheme is available.
                item = itemMap.get(item.getPkValue());
                DynamicObject autoScoreScheme = EvalTaskAutoScoreHelper.getAutoScoreScheme(item.getDynamicObject("autoscorescheme").getLong("id"));
                String scoreWay = autoScoreScheme.getString("scoreway");
                // 指标，财务机构，国家，值 之间的关系
                Map<String, BigDecimal> quotaValueMap = new HashMap<>();
                if (ScoreWayEnum.CONDITION.getValue().equals(scoreWay)) {
                    String valueSource = autoScoreScheme.getString("valuesource");
                    if (AutoScoreValueSourceEnum.QUOTA.getValue().equals(valueSource)) {
                        DynamicObject quota = autoScoreScheme.getDynamicObject("quota");
                        // Quota values come back keyed as "quotaNumber#organisationId#countryId",
                        // which getAutoScore rebuilds per row.
                        quotaValueMap = EvalTaskAutoScoreHelper.getQuotaValue(quota, finOrgs, countrys, finorgCountryMap, finOrgType, orgId, schedule);
                    }
                }
                logger.info("autoscore quotaValueMap : {}", quotaValueMap);
                int idx = 0;
                // idx follows the entry order, so calculateScore and setRowDetailScore read the
                // same row that was just scored.
                for (DynamicObject entry : entryEntity) {
                    BigDecimal score = getAutoScore(autoScoreScheme, entry, quotaValueMap);
                    entry.set("item" + i, score);
                    calculateScore(idx);
                    setRowDetailScore(idx);
                    idx++;
                }
            }
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Walks the rows and shows a tip for each organisation lacking a tmbrm_finorg_archives record;
     * it stops at the first row without an organisation.
     */
    private void checkCanAutoScore(DynamicObjectCollection entryEntity) {
        for (DynamicObject entry : entryEntity) {
            DynamicObject finOrg = entry.getDynamicObject("finorg");
            if (EmptyUtil.isEmpty(finOrg)) {
                return;
            }
            DynamicObject archiveBill = EvalTaskAutoScoreHelper.getAutoScoreBill("tmbrm_finorg_archives", finOrg.getLong("id"), "id");
            if (EmptyUtil.isEmpty(archiveBill)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("未找到%s的金融机构档案，无法计算得分。", "EvaluationTaskEdit_0", "tmc-tmbrm-formplugin"), finOrg.getString("name")));
            }
        }
    }

    /**
     * Scores one row for one auto item. Rows without an organisation score 0.0. Condition scoring
     * reads either a configured bill's field or a quota value and maps it through the condition
     * entries; any other score way delegates to the configured plugin.
     */
    private BigDecimal getAutoScore(DynamicObject autoScoreScheme, DynamicObject entry, Map<String, BigDecimal> quotaValueMap) {
        DynamicObject finOrg = entry.getDynamicObject("finorg");
        BigDecimal score = new BigDecimal("0.0");
        if (EmptyUtil.isEmpty(finOrg)) {
            return score;
        }
        String scoreWay = autoScoreScheme.getString("scoreway");
        if (ScoreWayEnum.CONDITION.getValue().equals(scoreWay)) {
            // 根据数据来源计算
            String valueSource = autoScoreScheme.getString("valuesource");
            if (AutoScoreValueSourceEnum.BILL.getValue().equals(valueSource)) {
                DynamicObject valueBill = autoScoreScheme.getDynamicObject("valuebill");
                // 按配置的取值实体加载单据
                String entityKey = valueBill.getString("number");
                String prop = autoScoreScheme.getString("valuefield");
                DynamicObject archiveBill = EvalTaskAutoScoreHelper.getAutoScoreBill(entityKey, finOrg.getLong("id"), prop);
                // 对这个单据对象进行取值
                if (EmptyUtil.isNoEmpty(archiveBill)) {
                    DynamicObjectCollection conditionEntry = autoScoreScheme.getDynamicObjectCollection("conditionentry");
                    score = EvalTaskAutoScoreHelper.getConditionValue(entityKey, prop, conditionEntry, archiveBill);
                }
            } else {
                DynamicObject quota = autoScoreScheme.getDynamicObject("quota");
                long finOrgId = finOrg.getLong("id");
                // Rows without a country use 0, so their key is, for example, "Q01#101#0".
                long countryId = 0;
                DynamicObject country = entry.getDynamicObject("country");
                if (EmptyUtil.isNoEmpty(country)) {
                    countryId = country.getLong("id");
                }
                String quotaNumber = quota.getString("number");
                String key = quotaNumber + "#" + finOrgId + "#" + countryId;
                BigDecimal value = quotaValueMap.get(key);
                DynamicObjectCollection conditionEntry = autoScoreScheme.getDynamicObjectCollection("conditionentry");
                // value may be null when the quota lookup returned nothing for this key; it is
                // handed to the helper as is.
                score = EvalTaskAutoScoreHelper.getQuotaValue(value, conditionEntry);
            }
        } else {
            String autoScorePlugin = autoScoreScheme.getString("plugin");
            score = EvalTaskAutoScoreHelper.getAutoScoreByPlugin(autoScorePlugin,
                    finOrg.getLong("id"),
                    ((DynamicObject) this.getModel().getValue("org")).getLong("id"),
                    (DynamicObject) this.getModel().getValue("schedule"),
                    (String) this.getModel().getValue("finorgtype"));
        }
        return score;
    }

    /**
     * Turns the proposal's items into the grid's item columns: a header from the item name and an
     * editor bounded from zero to the item's maxscore. It caches the item count and each column's
     * item id, fixes the identifying columns, and hides unused columns and the bonus and deduction
     * info areas when no item needs them.
     */
    private void refreshOrgList(Long proposalId, DynamicObject schedule) {
        DynamicObjectCollection itemList = EvalTaskHelper.getProposalItemEntry(proposalId);
        // An empty proposal leaves the columns as designed and writes no item count to the cache.
        if (EmptyUtil.isEmpty(itemList)) {
            return;
        }
        this.getPageCache().put(CACHE_ITEM_SIZE, String.valueOf(itemList.size()));
        EntryGrid control = this.getControl("entryentity");
        int len = itemList.size();
        Map<Object, DynamicObject> itemMap = EvalTaskHelper.getEvalItemsByIds(itemList);
        boolean hasAddItem = false;
        boolean hasSubItem = false;
        for (int i = 0; i < len; i++) {
            String key = "item" + i;
            DynamicObject item = itemList.get(i).getDynamicObject("item");
            item = itemMap.get(item.getPkValue());
            // processItemClick later reads this "itemN" key to find which item a clicked column
            // belongs to.
            this.getPageCache().put(key, item.getPkValue().toString());
            BigDecimal maxScore = item.getBigDecimal("maxscore");
            //三个参数：单元格字段；单元格属性；具体的单元格属性值;//header属性显示列名字
            control.setColumnProperty(key, "header", new LocaleString(item.getString("name")));
            Map<String, Object> editMap = new HashMap<>(16);
            // The editor map sets min to zero and max to the item's maxscore; the remaining keys
            // are passed to the grid unchanged.
            editMap.put("min", BigDecimal.ZERO);
            editMap.put("minm", "[");
            editMap.put("max", maxScore);
            editMap.put("maxm", "]");
            editMap.put("mi", false);
            editMap.put("nt", "D");
            editMap.put("pc", 23);
            editMap.put("roundMethod", "1");
            editMap.put("sc", 2);
            editMap.put("type", "number");
            editMap.put("vas", "underline");
            editMap.put("zs", true);
            control.setColumnProperty(key, "editor", editMap);
            // Each flag stays true once any item is marked extraadd or extrasub.
            hasAddItem = "extraadd".equals(item.getString("extraaddorsub")) || hasAddItem;
            hasSubItem = "extrasub".equals(item.getString("extraaddorsub")) || hasSubItem;
        }
        // finorg, and country when evaluating by country, stay fixed while the item columns
        // scroll.
        control.setColumnProperty("finorg", "isFixed", Boolean.TRUE);
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        if (evalByCountry) {
            control.setColumnProperty("country", "isFixed", Boolean.TRUE);
        }
        this.getView().setVisible(Boolean.FALSE,
                IntStream.range(len, 50).boxed().map(t -> "item" + t).toArray(String[]::new));
        if (!hasAddItem) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"plusinfo"});
        }
        if (!hasSubItem) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"minusinfo"});
        }
    }

    /**
     * Recomputes a row's totalscore as the sum of score × weight / 100, each term rounded HALF_UP
     * to two decimals and negated for deduction items. For example, 80 at weight 30 gives 24.00,
     * and a deduction item of 5 at weight 100 gives -5.00, for a total of 19.00. This relies on
     * the cached proposal's entries being in the same order as the columns.
     */
    private void calculateScore(int idx) {
        DynamicObject row = this.getModel().getEntryEntity("entryentity").get(idx);
        DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
        DynamicObject proposal = TmcDataServiceHelper.loadSingleFromCache(schedule.getDynamicObject("evalproposal").getLong("id"), "tmbrm_evaluateproposal");
        DynamicObjectCollection itemList = proposal.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(itemList)) {
            return;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject item = itemList.get(i);
            boolean isdeduct = item.getDynamicObject("item").getBoolean("isdeduct");
            BigDecimal sign = isdeduct ? BigDecimal.valueOf(-1) : BigDecimal.ONE;
            total = total.add(sign.multiply(row.getBigDecimal("item" + i)).multiply(item.getBigDecimal("weight")).
                    divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
        }
        // Writing through the model fires propertyChanged for totalscore, which the handler above
        // ignores because the name does not start with "item".
        this.getModel().setValue("totalscore", total, idx);
    }

    @Override
    public void cellClick(CellClickEvent event) {
        processItemClick(event);
    }

    /**
     * A double click is handled the same way as a single click.
     */
    @Override
    public void cellDoubleClick(CellClickEvent event) {
        processItemClick(event);
    }

    private void processItemClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey();
        // Other columns, such as finorg or country, do nothing on click.
        if (fieldKey.startsWith("item")) {
            // item前缀的列为评价指标列
            String pk = this.getPageCache().get(fieldKey);
            DynamicObject item = TmcDataServiceHelper.loadSingleFromCache(Long.parseLong(pk), "tmbrm_evaluationitem");
            // The panel is opened only if the item still loads from cache.
            if (!EmptyUtil.isEmpty(item)) {
                refreshAssistant(item.getLong("id"), event.getRow());
                SplitContainer splitContainer = this.getControl("splitcontainerap");
                splitContainer.hidePanel(SplitDirection.right, false);
            }
        }
    }

    /**
     * Opens tmbrm_evaluate_assistance inside assistantpanelap and passes the clicked item and row,
     * all rows' organisation ids joined by commas, and, when evaluating by country, the countries
     * and organisation-country pairs keyed like those in autoScore, in the rows' order.
     */
    private void refreshAssistant(Long itemId, int row) {
        IDataModel model = this.getModel();
        DynamicObjectCollection finOrgList = model.getEntryEntity("entryentity");
        String finOrgs = finOrgList.stream().map(t -> t.getDynamicObject("finorg")).filter(t -> !EmptyUtil.isEmpty(t))
                .map(t -> String.valueOf(t.getLong("id"))).collect(Collectors.joining(","));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setFormId("tmbrm_evaluate_assistance");
        //指定在页面中的哪个容器打开新页面
        parameter.getOpenStyle().setTargetKey("assistantpanelap");
        DynamicObject schedule = (DynamicObject) model.getValue("schedule");
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        if (evalByCountry) {
            String countrys = finOrgList.stream().map(t -> t.getDynamicObject("country")).filter(t -> !EmptyUtil.isEmpty(t))
                    .map(t -> String.valueOf(t.getLong("id"))).collect(Collectors.joining(","));
            parameter.setCustomParam("country", countrys);
            Map<String, String> finorgCountryMap = new LinkedHashMap<>();
            for (DynamicObject entry : finOrgList) {
                DynamicObject finOrg = entry.getDynamicObject("finorg");
                DynamicObject country = entry.getDynamicObject("country");
                if (EmptyUtil.isNoEmpty(finOrg) && EmptyUtil.isNoEmpty(country)) {
                    String key = finOrg.getString("id") + "#" + country.getString("id");
                    finorgCountryMap.put(key, country.getString("id"));
                }
            }
            parameter.setCustomParam("finorg_country", finorgCountryMap);
        }
        parameter.setCustomParam("org", ((DynamicObject) model.getValue("org")).getPkValue());
        parameter.setCustomParam("schedule", schedule.getPkValue());
        parameter.setCustomParam("finorgtype", model.getValue("finorgtype"));
        parameter.setCustomParam("finorg", finOrgs);
        parameter.setCustomParam("evaluateitem", itemId);
        // The row index is sent as text.
        parameter.setCustomParam("row", String.valueOf(row));
        this.getView().showForm(parameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the sync button is handled here; other toolbar items go to the base class.
        if ("tb_syncfinorg".equals(itemKey)) {
            this.syncFinOrg();
        }
    }

    /**
     * 同步按钮，新增所有过滤出来的金融机构
     */
    private void syncFinOrg() {
        // The extra filter applies to the account query inside getFinOrgFilter, so only
        // organisations with a bank account that is not closed are found.
        List<QFilter> finOrgFilter = this.getFinOrgFilter(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
        String finOrgType = (String) this.getModel().getValue("finorgtype");
        // The finorgtype value doubles as the entity to load, bd_bankcgsetting or bd_finorginfo.
        Map<Object, DynamicObject> resMap = TmcDataServiceHelper.loadFromCache(finOrgType, finOrgFilter.toArray(new QFilter[0]));
        logger.info("syncFinOrg resMap: {}", resMap);
        if (null != resMap && !EmptyUtil.isEmpty(resMap.values())) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // 如果最后一行为空行将它删除
            if (EmptyUtil.isNoEmpty(entryEntity)) {
                DynamicObject lastObj = entryEntity.get(entryEntity.size() - 1);
                if (EmptyUtil.isEmpty(lastObj.getDynamicObject("finorg")) &&
                        EmptyUtil.isEmpty(lastObj.getDynamicObject("country"))) {
                    entryEntity.remove(entryEntity.size() - 1);
                }
            }
            DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
            boolean evalByCountry = schedule.getBoolean("evalbycountry");
            DynamicObjectCollection countrys = schedule.getDynamicObjectCollection("evalcountry");
            Set<Long> finOrgIds = resMap.values().stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            // An empty collection is passed because the found ids are given directly as bankIds.
            Map<String, DynamicObject> finOrgCountrys = this.getCountrys(new DynamicObjectCollection(), finOrgIds, finOrgType);
            if ("bd_bankcgsetting".equals(finOrgType) && EmptyUtil.isNoEmpty(countrys)) {
                // 银行支持按国家过滤
                Set<Long> countryIds = countrys.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                for (DynamicObject finOrg : resMap.values()) {
                    for (Map.Entry<String, DynamicObject> entry : finOrgCountrys.entrySet()) {
                        String[] key = entry.getKey().split("#");
                        // The country part is 0 for accounts whose bank has no country; 0 is never
                        // among the schedule's country ids, so such entries are skipped in this
                        // branch.
                        long countryId = Long.parseLong(key[1]);
                        long finOrgId = Long.parseLong(key[0]);
                        if (finOrg.getLong("id") == finOrgId) {
                            // 如果金融机构的国家在指定的国家里，则添加 且 分录不重复
                            if (countryIds.contains(countryId) && entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg")) && EmptyUtil.isNoEmpty(v.getDynamicObject("country")))
                                    .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrgId
                                            && v.getDynamicObject("country").getLong("id") == countryId)) {
                                DynamicObject row = entryEntity.addNew();
                                row.set("finorg", finOrg);
                                row.set("country", entry.getValue());
                            }
                        }
                    }
                }
            } else if (evalByCountry) {
                // 只要支持按国家，都需按银行账户维护的金融机构和国家一对一填充
                for (DynamicObject finOrg : resMap.values()) {
                    for (Map.Entry<String, DynamicObject> entry : finOrgCountrys.entrySet()) {
                        String[] key = entry.getKey().split("#");
                        long finOrgId = Long.parseLong(key[0]);
                        long countryId = Long.parseLong(key[1]);
                        if (finOrg.getLong("id") == finOrgId && entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg")) && EmptyUtil.isNoEmpty(v.getDynamicObject("country")))
                                .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrgId
                                        && v.getDynamicObject("country").getLong("id") == countryId)) {
                            DynamicObject row = entryEntity.addNew();
                            row.set("finorg", finOrg);
                            row.set("country", entry.getValue());
                        }
                    }
                }
            } else {
                for (DynamicObject finOrg : resMap.values()) {
                    // Without countries, an organisation is added only if no row has it yet.
                    if (entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg")))
                            .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrg.getLong("id"))) {
                        DynamicObject row = entryEntity.addNew();
                        row.set("finorg", finOrg);
                    }
                }
            }
            // The rows were added directly to the collection, so the grid is redrawn to show them.
            this.getView().updateView("entryentity");
        }
    }
}
