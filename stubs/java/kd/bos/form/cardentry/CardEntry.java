// Stand-in for the host platform's card entry: hidden child panels per card and the selected card.
package kd.bos.form.cardentry;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class CardEntry extends Control {
    private final Set<String> hiddenChildren = new HashSet<>();
    private int selectedCard = -1;

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            if (visible) {
                hiddenChildren.remove(row + "#" + key);
            } else {
                hiddenChildren.add(row + "#" + key);
            }
        }
    }

    public boolean isChildVisible(int row, String key) {
        return !hiddenChildren.contains(row + "#" + key);
    }

    public void selectCard(int row) {
        selectedCard = row;
    }

    public int getSelectedCard() {
        return selectedCard;
    }
}
