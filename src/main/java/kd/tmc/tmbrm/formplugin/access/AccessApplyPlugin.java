/*
 * Checks the access apply bill's text fields against regular expressions as they change, and lets
 * the user pick a rating scale grade for rows of the creditentry grid. Failing checks are tracked
 * as a JSON list of tip messages in the page cache under cache_validator. Clicking a ratingscale
 * cell stores the row index in the page cache and opens a filtered tbd_ratingscale list. When that
 * list closes, closedCallBack reads the row back and writes the chosen grade into it, so the two
 * steps must run in that order.
 */
package kd.tmc.tmbrm.formplugin.access;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tmbrm.common.property.AccessApplyProp;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 准入申请单
 */
public class AccessApplyPlugin extends AbstractTmcBillEdit implements CellClickListener {
    // 缓存校验项
    private static final String CACHE_VALIDATOR = "cache_validator";

    public static final String CALLBACK_RATING_SCALE = "callback_rating_scale";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 评级机构信息/评级信息
        EntryGrid gridControl = this.getControl("creditentry");
        // Registers this plugin for clicks on the creditentry grid, so processClick sees the
        // ratingscale cells.
        gridControl.addCellClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only fields with an entry in AccessApplyProp.TEXT_FIELD_VALIDATOR are checked. Each
        // entry pairs a pattern with a supplier of its tip message.
        if (AccessApplyProp.TEXT_FIELD_VALIDATOR.containsKey(key)) {
            String value = (String) this.getModel().getValue(key);
            String validItem = this.getPageCache().get(CACHE_VALIDATOR);
            Set<String> tips = new HashSet<>(16);
            // The set is rebuilt from the stored JSON on every change, so tips from other fields
            // carry over. With no cache yet, the set starts empty.
            if (StringUtils.isNotBlank(validItem)) {
                List<String> list = SerializationUtils.fromJsonStringToList(validItem, String.class);
                tips = new HashSet<>(list);
            }
            Tuple<Pattern, Supplier<String>> tuple = AccessApplyProp.TEXT_FIELD_VALIDATOR.get(key);
            // A blank value always passes. A non-blank value must match the whole pattern, not
            // just part of it.
            if (StringUtils.isNotBlank(value) && !tuple.item1.matcher(value).matches()) {
                String tip = tuple.item2.get();
                TmcViewInputHelper.showModifyTip(this.getView(), key, tip);
                tips.add(tip);
            } else {
                TmcViewInputHelper.hideErrTip(this.getView(), key);
                // The tip is removed by its message text, which is why the supplier is called
                // again here.
                tips.remove(tuple.item2.get());
            }
            this.getPageCache().put(CACHE_VALIDATOR, SerializationUtils.toJsonString(tips));
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        processClick(evt);
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        processClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        if (StringUtils.equals(action, AccessApplyPlugin.CALLBACK_RATING_SCALE)) {
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) event.getReturnData();
            // Only the first selected row is used. An empty or null return does nothing.
            if (EmptyUtil.isNoEmpty(selectedRowCol)) {
                ListSelectedRow selectedRow = selectedRowCol.get(0);
                Object entryId = selectedRow.getEntryPrimaryKeyValue();
                if (EmptyUtil.isEmpty(entryId)) {
                    return;
                }
                // The rating scale is found through its entry id. The loaded entries are then
                // searched for the one whose key matches, compared as strings so the key types
                // need not agree.
                QFilter qFilter = new QFilter("entrys.id", "=", entryId);
                DynamicObject data = TmcDataServiceHelper.loadSingleFromCache("tbd_ratingscale", "entrys.grade,entrys.desc", qFilter.toArray());
                // This is the row index processClick stored before opening the list.
                int row = Integer.parseInt(this.getPageCache().get("ratingscale"));
                data.getDynamicObjectCollection("entrys").stream().filter(t -> t.getPkValue().toString().equals(entryId.toString())).findFirst()
                        .ifPresent(t -> this.getModel().setValue("ratingscale", t.get("grade"), row));
            }
        }
    }

    /**
     * 处理点击事件
     *
     * @param event 单元格点击事件
     */
    private void processClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey();
        if ("ratingscale".equals(fieldKey)) {
            int row = event.getRow();
            DynamicObject ratingAgency = this.getModel().getEntryEntity("creditentry").get(row).getDynamicObject("ratingagency");
            // The list is filtered by the row's rating agency, so a row without one gets a tip and
            // no list.
            if (EmptyUtil.isEmpty(ratingAgency)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8bc4\u7ea7\u673a\u6784\u3002", "AccessApplyPlugin_0", "tmc-tmbrm-formplugin", new Object[0]));
                return;
            }
            // Saved so closedCallBack can write the grade to the same row after the list closes.
            this.getPageCache().put("ratingscale", String.valueOf(row));
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("tbd_ratingscale", Boolean.FALSE);
            showParameter.setCustomParam("ismergerows", Boolean.FALSE);
            showParameter.setCloseCallBack(new CloseCallBack(this, AccessApplyPlugin.CALLBACK_RATING_SCALE));
            QFilter qFilter = new QFilter("ratingagency.id", "=", ratingAgency.getPkValue());
            // Shows only scales of the row's rating agency whose enable field is 1.
            showParameter.getListFilterParameter().setFilter(qFilter.and("enable", "=", "1"));
            this.getView().showForm(showParameter);
        }
    }


}
