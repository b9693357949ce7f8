/*
 * Shows the assistance content for one evaluation item: the item with its maximum score, its
 * scoring rules as cards, and reference data as cards with one per organisation or per
 * organisation and country pair. beforeBindData loads the item, calls refreshRefData, which
 * rebuilds the refdataentry rows through loadRefData, and then styles the rule cards.
 * afterBindData and the refresh button select the card named by the row parameter. All inputs come
 * from the show parameter's custom parameters, and the reference-table button passes them
 * unchanged to the tmbrm_evaluate_refdata form. Reference fields come in title/data pairs indexed
 * like the item's refentry rows, up to twenty.
 */
package kd.tmc.tmbrm.formplugin.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcFormHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.EvaluationNatureEnum;
import kd.tmc.tmbrm.common.helper.EvaluationAssistanceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 评估辅助-辅助内容
 */
public class EvaluationAssistanceEdit extends AbstractFormPlugin {

    /**
     * Key of the custom parameter that holds the index of the card to select.
     */
    private static final String ROW_PARAM = "row";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars share itemClick, which tells them apart by item key.
        this.addItemClickListeners("ruletoolbarap", "reftoolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long itemId = (Long)this.getView().getFormShowParameter().getCustomParam("evaluateitem");

        DynamicObject item = TmcDataServiceHelper.loadSingleFromCache(itemId,
            "tmbrm_evaluationitem");

        // 填充数据模型
        IDataModel model = this.getModel();
        // The item and its maximum score are set on the model before the reference cards are
        // built.
        model.setValue("item", item);
        model.setValue("itemmaxscore", item.getBigDecimal("maxscore"));

        // 填充参考资料
        refreshRefData();

        // 设置规则分录样式
        setRuleEntryStyle(item);
    }

    /**
     * 设置辅助内容中的卡片分录是否可见
     *
     * @param item 评估条目数据
     */
    private void setRuleEntryStyle(DynamicObject item) {

        // For items whose nature equals the QUALITY enum value, the amount panel is hidden on
        // every rule card.
        boolean isHideAmount =
            EvaluationNatureEnum.QUALITY.getValue().equals(item.getString("nature"));
        CardEntry cardEntry = this.getView().getControl("ruleentry");

        // 控制卡片分录中的金额面板和说明面板是否需要显示
        DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("ruleentry");
        // Card i is addressed by the index of row i in the item's ruleentry, so the cards must
        // follow the same order as that collection.
        for (int i = 0; i < entryEntity.size(); i++) {
            if (isHideAmount) {
                cardEntry.setChildVisible(false, i, "ruleamountpanel");
            }

            DynamicObject row = entryEntity.get(i);
            // A rule with a blank comment has its comment panel hidden, so only rules that carry
            // an explanation show that panel.
            if (StringUtils.isBlank(row.getString("rulecomment"))) {
                cardEntry.setChildVisible(false, i, "rulecommentpanel");
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        selectRefRow();
    }

    /**
     * 根据 row 参数，选择对应行
     */
    private void selectRefRow() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String row =
            (String)showParameter.getCustomParam(ROW_PARAM);

        CardEntry cardEntry = this.getView().getControl("refdataentry");
        // The row parameter is parsed as an integer and used as the card index.
        cardEntry.selectCard(Integer.parseInt(row));

    }

    /**
     * 加载并设置最新的参考资料
     */
    private void refreshRefData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String finOrgType = (String)formShowParameter.getCustomParam("finorgtype");
        String finOrgs = (String)formShowParameter.getCustomParam("finorg");
        String countrys = (String)formShowParameter.getCustomParam("country");
        Long itemId = (Long)formShowParameter.getCustomParam("evaluateitem");
        Map<String, String> finorgCountryMap = (Map<String, String>) formShowParameter.getCustomParam("finorg_country");
        DynamicObject item = TmcDataServiceHelper.loadSingleFromCache(itemId, "tmbrm_evaluationitem");
        DynamicObjectCollection itemRefList = item.getDynamicObjectCollection("refentry");
        int refSize = itemRefList.size();
        // One metadata patch that sets vi to false is shared by every control hidden below.
        Map<String, Object> hideMap = Collections.singletonMap("vi", Boolean.FALSE);
        // 加载参考资料
        if (EmptyUtil.isNotBlank(finOrgs) && refSize > 0) {

            Long[] orgIds = Arrays.stream(StringUtils.split(finOrgs, ",")).map(Long::parseLong).toArray(Long[]::new);
            // Rows are loaded only when organisation ids were passed and the item has reference
            // quotas.
            loadRefData(finOrgType, itemRefList, orgIds, countrys, finorgCountryMap);
        }

        // 隐藏与机构类型不符的行
        String hideRow =
            "bd_bankcgsetting".equals(finOrgType) ? "ifinorgrow" : "ibankrow";
        // Hiding the row that does not match the organisation type runs even when no reference
        // data was loaded.
        this.getView().updateControlMetadata(hideRow, hideMap);

        // 隐藏多余的参考资料行
        IntStream.range(refSize, 20).boxed().map(t -> "item" + t)
            .forEach(t -> this.getView().updateControlMetadata(t, hideMap));
    }

    private void loadRefData(String finOrgType, DynamicObjectCollection itemRefList, Long[] orgIds,
        String countrys, Map<String, String> finOrgCountryMap) {
        int refSize = itemRefList.size();

        Map<Object, DynamicObject> finOrgMap =
            TmcDataServiceHelper.loadFromCache(orgIds, finOrgType);
        AbstractFormDataModel model =
            (AbstractFormDataModel)this.getModel();
        // The logo field name is derived from the display field, so bd_bankcgsetting uses ibank
        // and ibanklogo, and any other type uses ifinorg and ifinorglogo.
        String finOrgField = "bd_bankcgsetting".equals(finOrgType) ? "ibank" : "ifinorg";
        String finOrgLogField = finOrgField + "logo";
        String entry = "refdataentry";
        // Existing rows are deleted first, so a refresh replaces the entry instead of appending to
        // it. beginInit and endInit bracket the batch creation.
        model.deleteEntryData(entry);
        model.beginInit();
        // The field order set here fixes the value order of every row added below: organisation,
        // logo, the optional country, then title and data for each quota. For example, two quotas
        // give title0, data0, title1 and data1.
        TableValueSetter vs = new TableValueSetter();
        vs.addField(finOrgField);
        vs.addField(finOrgLogField);
        if (EmptyUtil.isNoEmpty(countrys)){
            vs.addField("icountry");
        }
        // 为每个参考条目添加标题和数据字段
        for (int i = 0; i < refSize; i++) {
            vs.addField("title" + i);
            vs.addField("data" + i);
        }
        List<Long> countryIds = new ArrayList<>();
        if(EmptyUtil.isNoEmpty(countrys)){
            countryIds = Arrays.stream(StringUtils.split(countrys, ",")).map(Long::parseLong).collect(Collectors.toList());
        }
        Map<String, RefDataItem> itemMap = EvaluationAssistanceHelper.getRefDataMap(this.getView().getFormShowParameter()
            .getCustomParams());
        if (EmptyUtil.isNoEmpty(itemMap)) {

            if(EmptyUtil.isNoEmpty(countryIds)){

                for (Map.Entry<String, String> orgCountry: finOrgCountryMap.entrySet()){

                    List<Object> dataList = new ArrayList<>(10);
                    String key = orgCountry.getKey();
                    // The organisation id is the key's part before '#', and the country id is the
                    // entry's value.
                    Long orgId = Long.valueOf(key.split("#")[0]);
                    Long countryId = Long.valueOf(orgCountry.getValue());
                    dataList.add(orgId);
                    // The logo column holds a path resolved by TmcAttachmentHelper from the
                    // organisation's logo field.
                    dataList.add(TmcAttachmentHelper.getRealPath(finOrgMap.get(orgId).getString("logo")));
                    dataList.add(countryId);

                    // 参考条目数据
                    for (final DynamicObject ref : itemRefList) {
                        DynamicObject refQuota = ref.getDynamicObject("refquota");
                        dataList.add(refQuota.getString("name"));
                        String refKey = refQuota.getString("number");
                        RefDataItem val = itemMap.get(orgId + "#" + refKey);
                        // 可能存在一条数据没有
                        if(null == val){
                            dataList.add("");
                            continue;
                        }
                        Map<Long, String> countryData = val.getCountryData();
                        // When there is no country map the data is empty; otherwise it is the
                        // value stored for this row's country.
                        String countryValue = null != countryData ? countryData.get(countryId) : "";

                        dataList.add(countryValue);
                    }

                    vs.addRow(dataList.toArray());

                }
            } else {

                // Without countries, there is one row per organisation id, in the order the ids
                // were passed and with no country value.
                for (final Object orgId : orgIds) {
                    List<Object> dataList = new ArrayList<>(10);
                    // 机构数据
                    dataList.add(orgId);
                    dataList.add(
                        TmcAttachmentHelper.getRealPath(finOrgMap.get(orgId).getString("logo")));

                    // 参考条目数据
                    for (final DynamicObject ref : itemRefList) {
                        DynamicObject refQuota = ref.getDynamicObject("refquota");
                        dataList.add(refQuota.getString("name"));
                        String refKey = refQuota.getString("number");
                        RefDataItem val = itemMap.get(orgId + "#" + refKey);
                        String value = null == val || EmptyUtil.isBlank(val.getData()) ? "" : val.getData() ;
                        dataList.add(value);
                    }
                    vs.addRow(dataList.toArray());
                }
            }
        }
        // When itemMap is empty, the setter holds fields but no rows, so the entry is left
        // cleared.
        model.batchCreateNewEntryRow(entry, vs);
        model.endInit();
        // The entry is redrawn explicitly so that a rebuild made after the first bind, such as on
        // refresh, becomes visible.
        this.getView().updateView(entry);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        FormShowParameter param = this.getView().getFormShowParameter();
        if ("tb_ruletblview".equals(itemKey)) {
            // The rule table opens as a floating form and receives only the evaluation item id.
            FormShowParameter showParameter = TmcFormHelper.createFormShowParameter("tmbrm_evaluate_assirule");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParam("evaluateitem", param.getCustomParam("evaluateitem"));
            this.getView().showForm(showParameter);
        } else if ("tb_reftblview".equals(itemKey)) {
            FormShowParameter showParameter = TmcFormHelper.createFormShowParameter("tmbrm_evaluate_refdata");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // All custom parameters are passed on, so the reference-table form sees the same
            // organisations, countries, map and row.
            showParameter.setCustomParams(param.getCustomParams());
            this.getView().showForm(showParameter);
        } else if ("tb_refreresh".equals(itemKey)) {
            // Refresh rebuilds the reference cards and then selects the card from the row
            // parameter again.
            refreshRefData();
            selectRefRow();
        }
    }

}
