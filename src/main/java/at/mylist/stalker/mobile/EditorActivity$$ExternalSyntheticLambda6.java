/*
 * Click listener that stores an EditorActivity, three buttons and three boolean arrays. On each
 * click it passes them, in constructor order and followed by the clicked view, to a static
 * EditorActivity method.
 */
package at.mylist.stalker.mobile;

import android.view.View;
import android.widget.Button;

public final /* synthetic */ class EditorActivity$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final /* synthetic */ EditorActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ Button f$2;
    public final /* synthetic */ Button f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ boolean[] f$5;
    /**
     * Arrays are held by reference, so flag changes made in the handler persist between clicks and
     * are shared with whoever else holds the same arrays.
     */
    public final /* synthetic */ boolean[] f$6;

    public /* synthetic */ EditorActivity$$ExternalSyntheticLambda6(EditorActivity editorActivity, boolean[] zArr, Button button, Button button2, Button button3, boolean[] zArr2, boolean[] zArr3) {
        this.f$0 = editorActivity;
        this.f$1 = zArr;
        this.f$2 = button;
        this.f$3 = button2;
        this.f$4 = button3;
        this.f$5 = zArr2;
        this.f$6 = zArr3;
    }

    @Override
    public final void onClick(View view) {
        EditorActivity.$r8$lambda$D4reN0QeM4OOvvDXkFJjriyghTM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
