/*
 * Clears the survey, access and accessbycountry flags whenever businesstype changes, so settings
 * chosen for one business type are not kept for another.
 */
package kd.tmc.tmbrm.formplugin.access;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @desc 准入业务类型编辑界面
 */
public class AccessTypeEdit extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("businesstype".equals(key)) {
            this.getModel().setValue("survey", false);
            this.getModel().setValue("access", false);
            this.getModel().setValue("accessbycountry", false);
        }
    }


}
