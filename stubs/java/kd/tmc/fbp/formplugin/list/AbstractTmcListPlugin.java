// Replacement for the treasury base library's list plug-in base.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {
}
