/*
 * Keeps the model's selectedItems list in step with a row of check boxes. Each box at index i
 * stands for model.allItems at index i. A new check is refused once more than three items are
 * already selected, and unchecking the last selected item is refused. Otherwise the list is
 * rebuilt from every box's current state.
 */
package app.audio.calibration;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

public class FilterCheckListener implements CheckBox.OnCheckedChangeListener {

    public final MeasureFragment model;
    /**
     * Must hold one CheckBox for each entry of model.allItems, in the same order, because the
     * rebuild loops cast and index it by position.
     */
    public final List checkBoxes;

    public FilterCheckListener(MeasureFragment model, List checkBoxes) {
        this.model = model;
        this.checkBoxes = checkBoxes;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            // selectedItems still reflects the state before this click, so a fifth check is
            // refused and at most four boxes stay checked. Unchecking here re-enters this listener
            // with isChecked false; the count of four is not 1, so the list is rebuilt without the
            // refused box.
            if (model.selectedItems.size() > 3) {
                buttonView.setChecked(false);
            } else {
                model.selectedItems = new ArrayList<Integer>();
                for (int i = 0; i < model.allItems.size(); i++) {
                    if (((CheckBox) checkBoxes.get(i)).isChecked()) {
                        model.selectedItems.add(model.allItems.get(i));
                    }
                }
            }
        } else {
            if (model.selectedItems.size() == 1) {
                // Re-checking re-enters the listener with isChecked true and a size of 1, which
                // rebuilds the list with the same single item.
                buttonView.setChecked(true);
            } else {
                model.selectedItems = new ArrayList<Integer>();
                for (int i = 0; i < model.allItems.size(); i++) {
                    if (((CheckBox) checkBoxes.get(i)).isChecked()) {
                        model.selectedItems.add(model.allItems.get(i));
                    }
                }
            }

        }


    }


}
