// Replacement for the treasury base library's bill plug-in base.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractTmcBillEdit extends AbstractFormPlugin {
}
