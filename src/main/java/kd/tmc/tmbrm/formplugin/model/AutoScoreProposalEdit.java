/*
 * Drives the edit form for an automatic scoring scheme, where a score comes either from a custom
 * plugin class or from a condition table. In the condition case the value comes either from a
 * field of a chosen bill or from a fixed quota. Every load and field change flows through
 * propertyChanged and afterBindData into a few helpers that set required fields, clear stale
 * values and rebuild or re-style the "conditionentry" rows. The form's valueFieldMap connects
 * setValueField, which builds the field choices, with setValueFieldShow, which labels the chosen
 * field. A base-data picker dialog writes back to a condition row through the page cache.
 */
package kd.tmc.tmbrm.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.AutoScoreConditionExpEnum;
import kd.tmc.tmbrm.common.enums.AutoScoreValueSourceEnum;
import kd.tmc.tmbrm.common.enums.ScoreWayEnum;

public class AutoScoreProposalEdit extends AbstractFormPlugin {
    private static final String OP_NEWENTRY = "newentry";
    private static final String OP_DELETEENTRY = "deleteentry";
    /**
     * Action id that tags the base-data list dialog, so closedCallBack can tell its result apart
     * from other dialogs.
     */
    private static final String CALLBACK_CONDITION_BD = "callback_condition_bd";
    /**
     * Maps a field key to its "DisplayName(key)" label, filled by setValueField for this form's
     * bill.
     */
    private final Map<String, String> valueFieldMap = new HashMap<>(16);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Field choices are loaded first so that a saved "valuefield" has a matching combo item
        // when the form shows.
        setValueField();
        registerMustInput();
        // Passing false only sets visibility and headers and leaves the saved condition rows in
        // place; rebuilding them would discard stored data on every open.
        setConditionEntry(Boolean.FALSE);
        // Runs after setConditionEntry so that the rows' number cells get their enable state from
        // each row's saved expression.
        setConditionEntryNumValue();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        // Only the first change in the set is read; rowIndex matters only for entry fields such as
        // "conditionexp".
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        switch (propName) {
            // 计分方式
            case "scoreway":
                String newScoreWay = (String) newValue;
                // 插件
                if (ScoreWayEnum.PLUGIN.getValue().equals(newScoreWay)) {
                    // The bill-field values are cleared without firing change events, so the
                    // "valuebill" and "valuefield" branches below do not run and rebuild condition
                    // rows as a side effect.
                    TmcViewInputHelper.registerMustInput(view, true, "plugin");
                    TmcViewInputHelper.registerMustInput(view, false, "valuesource", "valuebill", "valuefield", "quota");
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), "valuebill", "valuefield", "valuefield_show");
                    // 删除条件循环
                    this.getModel().deleteEntryData("conditionentry");
                }
                // 条件
                if (ScoreWayEnum.CONDITION.getValue().equals(newScoreWay)) {
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), "plugin");
                    TmcViewInputHelper.registerMustInput(view, false, "plugin");
                    // 默认不显示 + 和 - 按钮
                    TmcViewInputHelper.registerVisibleStatus(view, new String[]{OP_NEWENTRY, OP_DELETEENTRY}, false);
                    TmcViewInputHelper.registerMustInput(this.getView(), true, "valuesource");
                    String valueSource = (String) this.getModel().getValue("valuesource");
                    boolean isBillSource = AutoScoreValueSourceEnum.BILL.getValue().equals(valueSource);
                    // 按取值来源设置必录字段
                    TmcViewInputHelper.registerMustInput(this.getView(), isBillSource, "valuebill", "valuefield");
                    TmcViewInputHelper.registerMustInput(this.getView(), !isBillSource, "quota");
                }
                // Runs for every score way so the condition table's layout always matches the new
                // mode; in the plugin mode it does nothing, because it only acts for the condition
                // mode.
                this.setConditionEntry(Boolean.TRUE);
                break;
            // 取值来源
            case "valuesource":
                String newValueSource = (String) newValue;
                if (AutoScoreValueSourceEnum.BILL.getValue().equals(newValueSource)) {
                    // 清理额度
                    TmcViewInputHelper.registerMustInput(view, true, "valuefield", "valuebill");
                    TmcViewInputHelper.registerMustInput(view, false, "quota");
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), "quota");
                } else {
                    // 清理固定值的相关字段
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), "valuebill", "valuefield", "valuefield_show");
                    TmcViewInputHelper.registerMustInput(view, true, "quota");
                    TmcViewInputHelper.registerMustInput(view, false, "valuebill", "valuefield");
                }
                // 删除条件循环
                this.getModel().deleteEntryData("conditionentry");
                this.setConditionEntry(Boolean.TRUE);
                break;
            // 固定值单据标识
            case "valuebill":
                // A new bill means a new set of fields, so the "valuefield" combo items are
                // rebuilt from that bill's metadata.
                this.setValueField();
                break;
            // 固定值字段
            case "valuefield":
                // Rebuilds the condition rows for the new field type before the display label is
                // set.
                setConditionEntry(Boolean.TRUE);
                this.setValueFieldShow((String) newValue);
                break;
            // 自定义插件
            case "plugin":
                checkPlugin((String) newValue);
                break;
            // 条件循环逻辑关系
            case "conditionexp":
                // Re-evaluates which number cells of this one row may be edited after its
                // comparison expression changes.
                setConditionNumValue((String) newValue, rowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only condition rows are handled; rows of other entries keep their default state.
        if ("conditionentry".equals(entryName)) {
            RowDataEntity currow = e.getRowDataEntities()[0];
            int curIndex = currow.getRowIndex();
            TextEdit numValue1 = this.getControl("numvalue1");
            TextEdit numValue2 = this.getControl("numvalue2");
            // 默认都是不可编辑的
            numValue1.setEnable("", false, curIndex);
            numValue2.setEnable("", false, curIndex);
        }
    }

    /**
     * 设置条件的数字值默认的可编辑状态
     */
    private void setConditionEntryNumValue() {
        // Number cells matter only in the condition mode with a non-bill source, the only layout
        // in which setConditionEntry shows "conditionexp" and the number columns.
        String scoreWay = (String) this.getModel().getValue("scoreway");
        boolean isCondition = ScoreWayEnum.CONDITION.getValue().equals(scoreWay);
        if (isCondition) {
            String valueSource = (String) this.getModel().getValue("valuesource");
            boolean isBillSource = AutoScoreValueSourceEnum.BILL.getValue().equals(valueSource);
            if (!isBillSource) {
                DynamicObjectCollection conditionEntrys = getModel().getEntryEntity("conditionentry");
                if (EmptyUtil.isNoEmpty(conditionEntrys)) {
                    // The counter tracks the collection position and serves as the grid row index,
                    // because rows are visited in order.
                    int index = 0;
                    for (DynamicObject entry : conditionEntrys) {
                        String conditionExp = entry.getString("conditionexp");
                        setConditionNumValue(conditionExp, index);
                        index++;
                    }
                }
            }
        }
    }

    /**
     * 设置条件的数字值默认的可编辑状态
     */
    private void setConditionNumValue(String conditionExp, int rowIndex) {
        TextEdit numValue1 = this.getControl("numvalue1");
        TextEdit numValue2 = this.getControl("numvalue2");
        AutoScoreConditionExpEnum conditionExpEnum = AutoScoreConditionExpEnum.getEnumByValue(conditionExp);
        // OTHERS needs no bounds, LARGE_EQUALS_LESS needs a lower and an upper bound, and every
        // other expression needs one bound. For example, a row switched from a two-bound range to
        // a single-bound expression keeps numvalue1 and has numvalue2 locked and set to 0.
        switch (conditionExpEnum) {
            case OTHERS:
                // 不需要任何值
                numValue1.setEnable("", false, rowIndex);
                numValue2.setEnable("", false, rowIndex);
                // Disabled cells are also reset to 0, so stale bounds from a previous expression
                // are not kept on the row.
                this.getModel().setValue("numvalue1", 0, rowIndex);
                this.getModel().setValue("numvalue2", 0, rowIndex);
                break;
            case LARGE_EQUALS_LESS:
                // 两个值都可编辑
                numValue1.setEnable("", true, rowIndex);
                numValue2.setEnable("", true, rowIndex);
                break;
            default:
                // 其他情况下，只有第一个值可编辑，第二个值不可编辑
                numValue1.setEnable("", true, rowIndex);
                numValue2.setEnable("", false, rowIndex);
                this.getModel().setValue("numvalue2", 0, rowIndex);
                break;
        }
    }

    private void setValueFieldShow(String newValue) {
        // The label comes from valueFieldMap, so it is only found when setValueField has already
        // run for a bill that has this key; otherwise the map gives null for the label.
        this.getModel().setValue("valuefield_show", valueFieldMap.get(newValue));
    }

    /**
     * 检查插件类包路径
     */
    private void checkPlugin(String plugin) {
        try {
            // Loads the class by its trimmed name and builds one instance to prove it can be
            // created. Any failure, including a null name hitting trim, ends in the catch and only
            // shows a tip, so the value stays in the field.
            Class<?> pluginClass = TypesContainer.getOrRegister(plugin.trim());
            pluginClass.newInstance();
        } catch (Exception e) {
            //插件未部署
            this.getView().showTipNotification(ResManager.loadKDString("插件未部署。", "AutoScoreProposalEdit_2", "tmc-tmbrm-formplugin", new Object[0]));
        }
    }

    /**
     * 加载固定值类型单据的字段
     */
    private void setValueField() {
        // Without a bill nothing is changed, and the combo keeps whatever items it had.
        DynamicObject valueBill = this.getModel().getDataEntity().getDynamicObject("valuebill");
        if (valueBill != null) {
            String entityName = valueBill.getString("number");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            ComboEdit comboEdit = this.getView().getControl("valuefield");
            List<ComboItem> comboItems = new ArrayList<>(allFields.size());
            for (Map.Entry<String, IDataEntityProperty> propEntry : allFields.entrySet()) {
                IDataEntityProperty entityProperty = propEntry.getValue();
                String fieldKey = propEntry.getKey();
                // Builds the label as display name plus key, for example a field "amount" shown as
                // "Amount" becomes "Amount(amount)", so fields with equal display names can still
                // be told apart.
                String localeValue = entityProperty.getDisplayName() + "(" + fieldKey + ")";
                valueFieldMap.put(fieldKey, localeValue);
                ComboItem comboItem = new ComboItem(new LocaleString(localeValue), fieldKey);
                comboItems.add(comboItem);
            }
            // The item list replaces the combo's choices in the order of the metadata's field map.
            comboEdit.setComboItems(comboItems);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "conditionbd" is a text field used as a button; without this registration click would
        // never see it.
        this.addClickListeners("conditionbd");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            if ("conditionbd".equals(((TextEdit) source).getKey())) {
                EntryGrid conditionEntry = getControl("conditionentry");
                // The selected row is stored because the dialog result arrives later in
                // closedCallBack, a separate event that cannot see this local state.
                int row = conditionEntry.getSelectRows()[0];
                String valueField = (String) getModel().getValue("valuefield");
                DynamicObject valueBill = (DynamicObject) getModel().getValue("valuebill");
                String entityKey = valueBill.getString("number");
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
                // The value field is read as a base-data property, and its base entity id chooses
                // which list the picker opens.
                BasedataProp basedataProp = (BasedataProp) entityType.findProperty(valueField);
                ListShowParameter showParameter = ShowFormHelper.createShowListForm(basedataProp.getBaseEntityId(), Boolean.FALSE);
                showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_CONDITION_BD));
                // The page cache carries the row index across requests as a string; closedCallBack
                // parses it back.
                this.getPageCache().put("row", String.valueOf(row));
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (CALLBACK_CONDITION_BD.equals(actionId)) {
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) event.getReturnData();
            // An empty or cancelled selection leaves the row unchanged; otherwise only the first
            // selected entry is used.
            if (EmptyUtil.isNoEmpty(selectedRowCollection)) {
                ListSelectedRow listSelectedRow = selectedRowCollection.get(0);
                int row = Integer.parseInt(getPageCache().get("row"));
                // The name goes to the visible column and the primary key to "conditionbdid", so
                // the row stores both the label and the reference.
                getModel().setValue("conditionbd", listSelectedRow.getName(), row);
                getModel().setValue("conditionbdid", listSelectedRow.getPrimaryKeyValue(), row);
            }
        }
    }

    /**
     * 默认的必录字段
     */
    private void registerMustInput() {
        // 计分方式
        String scoreWay = (String) this.getModel().getValue("scoreway");
        // Each required flag is set both ways, so switching score way also drops the other mode's
        // requirement: "valuesource" is required only for conditions, and "plugin" only otherwise.
        boolean isCondition = ScoreWayEnum.CONDITION.getValue().equals(scoreWay);
        TmcViewInputHelper.registerMustInput(this.getView(), isCondition, "valuesource");
        TmcViewInputHelper.registerMustInput(this.getView(), !isCondition, "plugin");
        // 选择影响因素
        if (isCondition) {
            // 影响因素的取值来源
            String valueSource = (String) this.getModel().getValue("valuesource");
            boolean isBillSource = AutoScoreValueSourceEnum.BILL.getValue().equals(valueSource);
            // The same split applies to the source: bill fields are required for a bill source,
            // and the quota for any other source.
            TmcViewInputHelper.registerMustInput(this.getView(), isBillSource, "valuebill", "valuefield");
            TmcViewInputHelper.registerMustInput(this.getView(), !isBillSource, "quota");
        }
    }

    /**
     * 根据固定值字段显示和隐藏条件
     */
    private void setConditionEntry(boolean propChanged) {
        // Cast to AbstractFormDataModel for batchCreateNewEntryRow, which creates many rows in one
        // call.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        IFormView view = getView();
        // 计分方式
        String scoreWay = (String) this.getModel().getValue("scoreway");
        boolean isCondition = ScoreWayEnum.CONDITION.getValue().equals(scoreWay);
        // 选择影响因素
        if (isCondition) {
            String valueSource = (String) model.getValue("valuesource");
            boolean isBillSource = AutoScoreValueSourceEnum.BILL.getValue().equals(valueSource);
            // 命中条件仅在单据下进行配置。
            if (isBillSource) {
                // With a bill source, rows are matched by value rather than by comparison, so the
                // expression and number columns are hidden.
                TmcViewInputHelper.registerShowingStatus(view, "conditiontext");
                TmcViewInputHelper.registerVisibleStatus(view, new String[]{"conditionexp", "numvalue1", "numvalue2"}, false);
                // 拿到固定值的单据标识
                DynamicObject bill = model.getDataEntity().getDynamicObject("valuebill");
                // 拿到固定值的取值字段
                String fieldKey = (String) model.getValue("valuefield");
                // Until both a bill and a field are chosen, only the visibility above applies and
                // the rows are left as they are.
                if (bill != null && EmptyUtil.isNoEmpty(fieldKey)) {
                    String entityKey = bill.getString("number");
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
                    IDataEntityProperty property = entityType.findProperty(fieldKey);

                    // 重新设置列名
                    EntryGrid conditionEntry = getControl("conditionentry");
                    // The condition column takes the chosen field's display name as its header, so
                    // the table reads as values of that field.
                    conditionEntry.setColumnProperty("conditiontext", "header", property.getDisplayName());

                    TableValueSetter tvs = new TableValueSetter();
                    TextEdit textEdit = getControl("conditiontext");
                    if (property instanceof ComboProp) {
                        // 取值字段是枚举：
                        // 取值名称为枚举的值（文本框）
                        // 选择单据（字段）为空
                        // 取值值为枚举的编号
                        ComboProp comboProp = (ComboProp) property;
                        TmcViewInputHelper.registerShowingStatus(view, "conditiontext");
                        // Rows are rebuilt only on a real change; on load, the saved rows are
                        // kept. Each combo item becomes one row, for example three items give rows
                        // 0, 1 and 2 with the item value in "conditionvalue" and its name in
                        // "conditiontext".
                        if (propChanged) {
                            model.deleteEntryData("conditionentry");
                            List<ValueMapItem> items = comboProp.getComboItems();
                            int rowIndex = 0;
                            for (ValueMapItem item : items) {
                                tvs.set("conditionvalue", item.getValue(), rowIndex);
                                tvs.set("conditiontext", item.getName(), rowIndex);
                                rowIndex++;
                            }
                            model.batchCreateNewEntryRow("conditionentry", tvs);
                        }
                        // The rows are fixed by the field's options, so the picker and the add and
                        // delete buttons are hidden and the text is locked.
                        TmcViewInputHelper.registerVisibleStatus(view, new String[]{"conditionbd", OP_NEWENTRY, OP_DELETEENTRY}, false);
                        // 不可编辑
                        textEdit.setEnable("", false, -1);
                    } else if (property instanceof BooleanProp) {
                        // 取值字段类型是布尔：
                        // 取值名称为是/否
                        // 选择单据（字段）为空
                        // 取值值为1/0
                        view.setVisible(true, "conditiontext");
                        if (propChanged) {
                            model.deleteEntryData("conditionentry");
                            // A boolean field always gets exactly two rows: row 0 holds "1" with a
                            // localized yes, and row 1 holds "0" with a localized no.
                            tvs.set("conditionvalue", "1", 0);
                            tvs.set("conditionvalue", "0", 1);
                            tvs.set("conditiontext", new LocaleString(ResManager.loadKDString("是", "AutoScoreProposalEdit_0", "tmc-tmbrm-formplugin", new Object[0])), 0);
                            tvs.set("conditiontext", new LocaleString(ResManager.loadKDString("否", "AutoScoreProposalEdit_1", "tmc-tmbrm-formplugin", new Object[0])), 1);
                            model.batchCreateNewEntryRow("conditionentry", tvs);
                        }
                        TmcViewInputHelper.registerVisibleStatus(view, new String[]{"conditionbd", OP_NEWENTRY, OP_DELETEENTRY}, false);
                        // 不可编辑
                        textEdit.setEnable("", false, -1);
                    } else if (property instanceof BasedataProp) {
                        // 取值字段为基础资料：
                        // 选择单据（字段）显示
                        // 取值名称隐藏
                        if (propChanged) {
                            // Base-data rows are only cleared, never generated, because the user
                            // adds them and picks each record through the "conditionbd" click
                            // handler.
                            model.deleteEntryData("conditionentry");
                        }
                        conditionEntry.setColumnProperty("conditionbd", "header",
                                property.getDisplayName());
                        TmcViewInputHelper.registerShowingStatus(view,
                                new String[]{"conditionbd", OP_NEWENTRY, OP_DELETEENTRY});
                        // The picker column replaces the text column, since the value is a record
                        // reference and not free text.
                        TmcViewInputHelper.registerVisibleStatus(view, new String[]{"conditiontext"}, false);
                    } else {
                        // 其他类型字段：
                        // 取值名称为文本输入框
                        if (propChanged) {
                            model.deleteEntryData("conditionentry");
                        }
                        // For any other field type, values are typed by hand, so the text column
                        // is editable and rows are added and deleted manually.
                        textEdit.setEnable("", true, -1);
                        TmcViewInputHelper.registerVisibleStatus(view, new String[]{"conditionbd"}, false);
                        TmcViewInputHelper.registerShowingStatus(view,
                                new String[]{"conditiontext", OP_NEWENTRY, OP_DELETEENTRY});
                    }
                }
            } else {
                // With a quota source, rows compare the quota against bounds, so the expression
                // and number columns and the add and delete buttons are shown.
                TmcViewInputHelper.registerShowingStatus(view, OP_NEWENTRY, OP_DELETEENTRY, "conditionexp", "numvalue1", "numvalue2");
                TmcViewInputHelper.registerVisibleStatus(view, new String[]{"conditiontext", "conditionbd"}, false);

                // Every quota row must name a comparison expression, which setConditionNumValue
                // then uses to decide which bounds apply.
                TmcViewInputHelper.registerMustInput(view, true, "conditionexp");
            }
        }
    }
}
