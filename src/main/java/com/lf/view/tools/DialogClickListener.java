/*
 * Receives the clicked child view and the id of the dialog that holds it.
 */
package com.lf.view.tools;

import android.view.View;

public interface DialogClickListener {

    void onDialogItemClick(View v, String dialogID);
}
