/*
 * Click listener that stores an EditorActivity, two boolean arrays, a string and two buttons. On
 * each click it passes them, in constructor order and followed by the clicked view, to a static
 * EditorActivity method.
 */
package at.mylist.stalker.mobile;

import android.view.View;
import android.widget.Button;

final class CategoryHideClickListener implements View.OnClickListener {
    private final EditorActivity activity;
    /**
     * Both arrays are held by reference, so element changes made during one click are seen on
     * later clicks and by anyone else holding the same arrays.
     */
    private final boolean[] hidden;
    private final String category;
    private final Button hide;
    private final Button delete;
    private final boolean[] deleted;

    CategoryHideClickListener(EditorActivity activity, boolean[] hidden, String category, Button hide, Button delete, boolean[] deleted) {
        this.activity = activity;
        this.hidden = hidden;
        this.category = category;
        this.hide = hide;
        this.delete = delete;
        this.deleted = deleted;
    }

    @Override
    public void onClick(View view) {
        EditorActivity.toggleCategoryHidden(this.activity, this.hidden, this.category, this.hide, this.delete, this.deleted, view);
    }
}
