/*
 * Click listener that stores an EditorActivity, three buttons and three boolean arrays. On each
 * click it passes them, in constructor order and followed by the clicked view, to a static
 * EditorActivity method.
 */
package at.mylist.stalker.mobile;

import android.view.View;
import android.widget.Button;

final class ChannelFavoriteClickListener implements View.OnClickListener {
    private final EditorActivity activity;
    private final boolean[] favorite;
    private final Button favoriteButton;
    private final Button hideButton;
    private final Button deleteButton;
    private final boolean[] hidden;
    /**
     * Arrays are held by reference, so flag changes made in the handler persist between clicks and
     * are shared with whoever else holds the same arrays.
     */
    private final boolean[] deleted;

    ChannelFavoriteClickListener(EditorActivity activity, boolean[] favorite, Button favoriteButton, Button hideButton, Button deleteButton, boolean[] hidden, boolean[] deleted) {
        this.activity = activity;
        this.favorite = favorite;
        this.favoriteButton = favoriteButton;
        this.hideButton = hideButton;
        this.deleteButton = deleteButton;
        this.hidden = hidden;
        this.deleted = deleted;
    }

    @Override
    public void onClick(View view) {
        EditorActivity.toggleChannelFavorite(this.activity, this.favorite, this.favoriteButton, this.hideButton, this.deleteButton, this.hidden, this.deleted, view);
    }
}
