// Stand-in for the host platform's form plug-in base: its view and model, and the events the host fires, empty here.
package kd.bos.form.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin {
    private IFormView view;
    private final Set<String> listenedKeys = new HashSet<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public PageCache getPageCache() {
        return view.getPageCache();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * Keys are only recorded here for FormView to check before passing on a click, whereas the
     * platform's base plug-in adds itself as a listener on each toolbar or control.
     */
    public void addItemClickListeners(String... toolbarKeys) {
        listenedKeys.addAll(Arrays.asList(toolbarKeys));
    }

    public void addClickListeners(String... keys) {
        listenedKeys.addAll(Arrays.asList(keys));
    }

    /**
     * Whether this plug-in asked for the clicks of the control or toolbar.
     */
    public boolean isListening(String key) {
        return listenedKeys.contains(key);
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void click(EventObject evt) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }
}
