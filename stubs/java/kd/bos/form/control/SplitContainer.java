// Stand-in for the host platform's split container: which panels are hidden.
package kd.bos.form.control;

import java.util.EnumSet;
import java.util.Set;

import kd.bos.form.IFormView;

public class SplitContainer extends Control {
    private final Set<SplitDirection> hiddenPanels = EnumSet.noneOf(SplitDirection.class);

    public SplitContainer(String key, IFormView view) {
        super(key, view);
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        if (hide) {
            hiddenPanels.add(direction);
        } else {
            hiddenPanels.remove(direction);
        }
    }

    public boolean isPanelHidden(SplitDirection direction) {
        return hiddenPanels.contains(direction);
    }
}
