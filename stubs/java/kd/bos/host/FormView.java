// Stand-in for the host platform's form view: opens a form or list with its plug-in, remembers what the plug-in asked, and runs the host's actions.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> controlTypes = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final BillModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> required = new HashMap<>();
    private final Map<String, String> fieldTips = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();

    /**
     * Opens the form: the stored record of the parameter's key or new data, the plug-in of the
     * form (or its list plug-in for a list), then registerListener, afterCreateNewData for new
     * data, beforeBindData and afterBindData.
     */
    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        String formId = parameter.getFormId();
        String controlLine = Forms.get(formId + ".controls");
        if (controlLine != null && !controlLine.isEmpty()) {
            for (String control : controlLine.split(",")) {
                String[] pair = control.split(":");
                controlTypes.put(pair[0].trim(), pair[1].trim());
            }
        }
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        DynamicObject stored = DataStore.get(formId, pk);
        if (parameter.getStatus() == null) {
            parameter.setStatus(stored == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        String entryName = controlTypes.entrySet().stream().filter(e -> "EntryGrid".equals(e.getValue()))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        model = new BillModel(formId, stored == null ? new DynamicObject(formId) : stored, entryName, plugins);
        String pluginClass = Forms.get(formId + (parameter instanceof ListShowParameter ? ".listplugin" : ".plugin"));
        if (pluginClass != null) {
            try {
                // A form gets at most one plug-in here, named in forms.properties, whereas the
                // platform's form metadata can list several plug-ins for one form.
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        if (stored == null) {
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(model)));
        }
        bindData();
    }

    public void bindData() {
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    /**
     * Controls are made once per view, of the type forms.properties gives; any other key is a
     * TextEdit.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            switch (controlTypes.getOrDefault(k, "TextEdit")) {
                case "EntryGrid":
                    return new EntryGrid(k, this);
                case "CardEntry":
                    return new CardEntry(k, this);
                case "BasedataEdit":
                    return new BasedataEdit(k, this);
                case "ComboEdit":
                    return new ComboEdit(k, this);
                case "SplitContainer":
                    return new SplitContainer(k, this);
                case "BillList":
                    return new BillList(k, this);
                default:
                    return new TextEdit(k, this);
            }
        });
    }

    /**
     * Remembers the parameter and opens the child form when forms.properties defines it.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (Forms.isDefined(parameter.getFormId())) {
            children.add(new FormView(parameter));
        }
    }

    @Override
    public void showTipNotification(String message) {
        // The message is only added to the list that getTips reads back; unlike the platform's
        // view, nothing is shown to a user.
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        // Only recorded for getErrors, not shown to a user as the platform's view does.
        errors.add(message);
    }

    /**
     * "newentry" adds an entry row; "refresh" finds nothing to reload here, as a list holds no
     * rows and a bill's data is the stored record itself; any other operation runs on the server,
     * outside this project, and succeeds for the list's selected rows or the bill itself.
     */
    @Override
    public void invokeOperation(String operateKey) {
        operations.add(operateKey);
        if ("newentry".equals(operateKey)) {
            addEntryRow(model.getEntryName());
        } else if (!"refresh".equals(operateKey)) {
            List<Object> pkIds = new ArrayList<>();
            if (parameter instanceof ListShowParameter) {
                this.<BillList>getControl("billlistap").getSelectedRows().forEach(r -> pkIds.add(r.getPrimaryKeyValue()));
            } else {
                pkIds.add(model.getDataEntity().getPkValue());
            }
            AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(operateKey, new OperationResult(true, pkIds));
            plugins.forEach(p -> p.afterDoOperation(args));
        }
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        // The state is only stored per key for isEnabled to read back, whereas the platform's view
        // sends the change to the control on the client.
        Arrays.stream(keys).forEach(k -> this.enabled.put(k, enabled));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Likewise only stored for isVisible; no control is hidden or shown.
        Arrays.stream(keys).forEach(k -> this.visible.put(k, visible));
    }

    @Override
    public void setMustInput(String key, boolean required) {
        this.required.put(key, required);
    }

    @Override
    public void showFieldTip(String key, String tip) {
        fieldTips.put(key, tip);
    }

    @Override
    public void updateView(String key) {
        // Only records the key for getUpdatedViews, whereas the platform's view refreshes that
        // control on the client.
        updatedViews.add(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    // The host's actions.

    public void clickCell(String gridKey, String fieldKey, int row) {
        EntryGrid grid = getControl(gridKey);
        grid.getCellClickListeners().forEach(l -> l.cellClick(new CellClickEvent(grid, fieldKey, row)));
    }

    public void clickItem(String toolbarKey, String itemKey) {
        ItemClickEvent event = new ItemClickEvent(getControl(toolbarKey), itemKey);
        plugins.stream().filter(p -> p.isListening(toolbarKey)).forEach(p -> p.itemClick(event));
    }

    public void click(String key) {
        EventObject event = new EventObject(getControl(key));
        plugins.stream().filter(p -> p.isListening(key)).forEach(p -> p.click(event));
    }

    /**
     * Selects the list rows of these stored records.
     */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection rows = this.<BillList>getControl("billlistap").getSelectedRows();
        rows.clear();
        Arrays.stream(pks).forEach(pk -> rows.add(listRow(pk, null)));
    }

    private ListSelectedRow listRow(Object pk, Object entryPk) {
        DynamicObject record = DataStore.get(parameter.getFormId(), pk);
        return new ListSelectedRow(pk, entryPk, record == null ? null : record.getString("name"));
    }

    public void clickHyperLink(String fieldName, Object pk) {
        this.<BillList>getControl("billlistap").setCurrentSelectedRowInfo(listRow(pk, null));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(fieldName));
        plugins.stream().filter(p -> p instanceof AbstractListPlugin)
                .forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
    }

    /**
     * Fires beforeF7Select for a base-data field and returns the event, with the list parameter.
     */
    public BeforeF7SelectEvent openF7(String fieldKey) {
        IDataEntityProperty property = model.getProperty(fieldKey);
        String entity = property instanceof BasedataProp ? model.getBaseEntityId((BasedataProp) property) : fieldKey;
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(property, ShowFormHelper.createShowListForm(entity, false));
        this.<BasedataEdit>getControl(fieldKey).getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        return event;
    }

    public void addEntryRow(String entryName) {
        model.getEntryEntity(entryName).addNew();
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(model.getProperty(entryName),
                new RowDataEntity[]{new RowDataEntity(model.getEntryEntity(entryName).size() - 1)});
        plugins.forEach(p -> p.afterAddRow(args));
    }

    /**
     * Deletes the rows unless a plug-in cancels; returns whether they were deleted.
     */
    public boolean deleteEntryRows(String entryName, int... rows) {
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(model.getProperty(entryName), rows);
        plugins.forEach(p -> p.beforeDeleteRow(args));
        if (!args.isCancel()) {
            Arrays.stream(rows).boxed().sorted((a, b) -> b - a).forEach(r -> model.getEntryEntity(entryName).remove((int) r));
        }
        return !args.isCancel();
    }

    /**
     * Closes this child form with data: the opener's plug-in gets closedCallBack with the
     * callback's action id.
     */
    public void close(Object returnData) {
        CloseCallBack callBack = parameter.getCloseCallBack();
        // With null data no callback runs here, whereas the platform still calls closedCallBack
        // with null return data, as when the user cancels the child form.
        if (callBack != null && returnData != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /**
     * Closes this list with one chosen record, or one entry row of it.
     */
    public void closeWithSelection(Object pk, Object entryPk) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(listRow(pk, entryPk));
        close(rows);
    }

    // What the plug-ins asked, read back.

    public AbstractFormPlugin getPlugin() {
        return plugins.isEmpty() ? null : plugins.get(0);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isRequired(String key) {
        return required.getOrDefault(key, false);
    }

    public String getFieldTip(String key) {
        return fieldTips.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<>());
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /**
     * The child form opened last with this form id.
     */
    public FormView getChild(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).parameter.getFormId().equals(formId)) {
                return children.get(i);
            }
        }
        return null;
    }

    public List<String> getOperations() {
        return operations;
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }
}
