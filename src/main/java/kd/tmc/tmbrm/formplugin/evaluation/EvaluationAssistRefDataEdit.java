/*
 * Fills a grid of reference data for one evaluation item, with one row per financial organisation,
 * or per organisation and country pair, and one column per reference quota of the item. All inputs
 * come from the custom parameters of the show parameter: the item id, the comma-separated
 * organisation and country ids, the organisation entity type, and a map whose keys begin with an
 * organisation id before a '#' and whose values are country ids. loadData runs before binding and
 * again when the refresh button is clicked. selectRefRow then selects the row named by the row
 * parameter.
 */
package kd.tmc.tmbrm.formplugin.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.helper.EvaluationAssistanceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 评估辅助-参考资料
 */
public class EvaluationAssistRefDataEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the reference toolbar is registered, so itemClick receives just its buttons, such
        // as refresh.
        this.addItemClickListeners("reftoolbarap");

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loading here fills the entry before the view is first rendered.
        loadData();
    }

    /**
     * 加载参考资料数据
     */
    private void loadData() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String finOrgType = (String)formShowParameter.getCustomParam("finorgtype");
        String finOrgs = (String)formShowParameter.getCustomParam("finorg");
        Long itemId = (Long)formShowParameter.getCustomParam("evaluateitem");
        String countrys = (String)formShowParameter.getCustomParam("country");
        Map<String, String> finorgCountryMap = (Map<String, String>) formShowParameter.getCustomParam("finorg_country");

        // The item's refentry rows define the reference columns, and their count refSize decides
        // both the filled columns and which item columns stay visible.
        DynamicObject item = TmcDataServiceHelper.loadSingleFromCache(itemId, "tmbrm_evaluationitem");
        DynamicObjectCollection itemRefList = item.getDynamicObjectCollection("refentry");
        int refSize = itemRefList.size();

        // Only one of the bank and organisation columns is shown: for bd_bankcgsetting the
        // organisation column is hidden and ibank is used, and otherwise the reverse. showField
        // below mirrors this choice.
        String hideField = "bd_bankcgsetting".equals(finOrgType) ? "ifinorg" : "ibank";
        this.getView().setVisible(Boolean.FALSE, hideField);

        if (EmptyUtil.isEmpty(countrys)){
            this.getView().setVisible(Boolean.FALSE, "icountry");
        }
        // A refresh rebuilds the rows rather than adding to them.
        this.getModel().deleteEntryData("refdataentry");
        // Rows are built only when organisation ids were passed and the item has reference quotas;
        // otherwise the grid stays empty and export is disabled further down.
        if (EmptyUtil.isNotBlank(finOrgs) && refSize > 0) {

            // 获取参考资料
            Map<String, RefDataItem> itemMap =
                EvaluationAssistanceHelper.getRefDataMap(this.getView().getFormShowParameter().getCustomParams());
            if (EmptyUtil.isNoEmpty(itemMap)) {
                IDataModel model = this.getModel();
                // For example, finorg "101,102" gives orgIds [101, 102], which are loaded as
                // finOrgType records in one cached lookup.
                Long[] orgIds = Arrays.stream(StringUtils.split(finOrgs, ",")).map(Long::parseLong).toArray(Long[]::new);
                DynamicObjectCollection entryEntity = model.getEntryEntity("refdataentry");
                String showField = "bd_bankcgsetting".equals(finOrgType) ? "ibank" : "ifinorg";
                Map<Object, DynamicObject> orgMap = TmcDataServiceHelper.loadFromCache(orgIds, finOrgType);
                List<Long> countryIds = new ArrayList<>();
                if(EmptyUtil.isNoEmpty(countrys)){
                    countryIds = Arrays.stream(StringUtils.split(countrys, ",")).map(Long::parseLong).collect(Collectors.toList());
                }
                // With countries, the rows come from the finorg_country map, one per entry, so an
                // organisation can appear once per country; without countries there is one row per
                // organisation id.
                if(EmptyUtil.isNoEmpty(countryIds)){

                    Map<Object, DynamicObject> countryMap = TmcDataServiceHelper.loadFromCache(countryIds.toArray(), "bd_country");
                    for (Map.Entry<String, String> entry: finorgCountryMap.entrySet()){

                        String key = entry.getKey();
                        Long orgId = Long.valueOf(key.split("#")[0]);
                        Long countryId = Long.valueOf(entry.getValue());

                        DynamicObject row = entryEntity.addNew();
                        row.set(showField, orgMap.get(orgId));
                        row.set("icountry", countryMap.get(countryId));

                        for (int i = 0; i < refSize; i++) {

                            DynamicObject refQuota = itemRefList.get(i).getDynamicObject("refquota");
                            String refKey = refQuota.getString("number");
                            // Values are keyed by organisation id and quota number, so
                            // organisation 101 with quota number Q1 is looked up as "101#Q1".
                            RefDataItem val = itemMap.get(orgId + "#" + refKey);

                            Map<Long, String> countryData = null == val ? null : val.getCountryData();
                            // The cell takes the value stored for this row's country, and it is
                            // empty when the organisation has no data for the quota or EmptyUtil
                            // reports the country map blank.
                            String countryValue = EmptyUtil.isBlank(countryData) ? "" : countryData.get(countryId);

                            // Column i matches refentry row i, which is the same index used for
                            // the headers set below.
                            row.set("item" + i, countryValue);
                        }
                    }
                } else {

                    for (Long orgId : orgIds) {

                        DynamicObject row = entryEntity.addNew();
                        row.set(showField, orgMap.get(orgId));
                        // 参考条目数据
                        for (int i = 0; i < refSize; i++) {
                            DynamicObject refQuota = itemRefList.get(i).getDynamicObject("refquota");
                            String refKey = refQuota.getString("number");
                            RefDataItem val = itemMap.get(orgId + "#" + refKey);
                            // Without countries, the quota's plain data value is shown, and a
                            // blank value becomes an empty cell.
                            String value = null == val || EmptyUtil.isBlank(val.getData()) ? "" : val.getData();
                            row.set("item" + i, value);
                        }
                    }
                }
            }
        }

        // 设置条目表头和可见性
        EntryGrid control = this.getControl("refdataentry");
        for (int i = 0; i < refSize; i++) {
            // Headers take the localized quota name, so they follow the item's configuration
            // rather than fixed labels.
            control.setColumnProperty("item" + i, "header", itemRefList.get(i).getDynamicObject("refquota").getLocaleString("name"));
        }
        // Column keys run from item0 to item19, so refSize 3 hides item3 through item19, and a
        // refSize of 20 or more hides none.
        this.getView().setVisible(Boolean.FALSE,
            IntStream.range(refSize, 20).boxed().map(t -> "item" + t).toArray(String[]::new));
        // 无参考机构或无参考条目时禁用导出按钮
        if (EmptyUtil.isBlank(finOrgs) || 0 == refSize) {
            this.getView().setEnable(false, "tb_export");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selection happens after binding, once the grid holds its rows.
        selectRefRow();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Refresh rebuilds the grid data and then applies the same row selection again.
        if ("tb_refreresh".equals(itemKey)) {
            loadData();
            selectRefRow();
        }
    }

    /**
     * 根据 row 参数，选择对应行
     */
    private void selectRefRow() {
        String row =
            (String)this.getView().getFormShowParameter().getCustomParam("row");
        EntryGrid entryGrid = this.getView().getControl("refdataentry");
        // A selection is made only when getRuleCount reports more than zero, and the row parameter
        // is parsed as an integer row index.
        if (entryGrid.getRuleCount() > 0) {
            entryGrid.selectRows(Integer.parseInt(row));
        }
    }

}
