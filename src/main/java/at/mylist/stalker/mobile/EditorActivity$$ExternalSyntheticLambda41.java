/*
 * Click listener that stores an EditorActivity, two boolean arrays, a string and two buttons. On
 * each click it passes them, in constructor order and followed by the clicked view, to a static
 * EditorActivity method.
 */
package at.mylist.stalker.mobile;

import android.view.View;
import android.widget.Button;

public final /* synthetic */ class EditorActivity$$ExternalSyntheticLambda41 implements View.OnClickListener {
    public final /* synthetic */ EditorActivity f$0;
    /**
     * Both arrays are held by reference, so element changes made during one click are seen on
     * later clicks and by anyone else holding the same arrays.
     */
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ Button f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ boolean[] f$5;

    public /* synthetic */ EditorActivity$$ExternalSyntheticLambda41(EditorActivity editorActivity, boolean[] zArr, String str, Button button, Button button2, boolean[] zArr2) {
        this.f$0 = editorActivity;
        this.f$1 = zArr;
        this.f$2 = str;
        this.f$3 = button;
        this.f$4 = button2;
        this.f$5 = zArr2;
    }

    @Override
    public final void onClick(View view) {
        EditorActivity.$r8$lambda$h4hoGz_i4AbIFpiQX9q_VLgsKxc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
