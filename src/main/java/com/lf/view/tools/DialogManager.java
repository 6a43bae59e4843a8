/*
 * Keeps one shared manager whose map ties each dialog id to its showing Dialog. onShow first
 * cancels any dialog under the same id, then builds a new Dialog around the view, sets the text of
 * each child named in valueMap, routes that child's clicks to the listener with the dialog id, and
 * stores the dialog. onCancel removes the dialog from the map and dismisses it.
 */
package com.lf.view.tools;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** Shows views in dialogs, each kept under its id until it is cancelled. */
public class DialogManager {

    private static DialogManager mDialogManager;
    private final HashMap<String, Dialog> mDialogs = new HashMap<String, Dialog>();

    public static DialogManager getDialogManager() {
        if (mDialogManager == null) {
            mDialogManager = new DialogManager();
        }
        return mDialogManager;
    }

    /**
     * @param valueMap the ids of the view's children to their text; a click on one reaches the listener
     */
    public void onShow(Activity activity, View view, HashMap<Integer, String> valueMap, final String dialogId,
                       final DialogClickListener listener) {
        // Cancelling first means the map keeps at most one dialog per id, and showing an id again
        // replaces the old dialog.
        onCancel(activity, dialogId);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        for (Map.Entry<Integer, String> entry : valueMap.entrySet()) {
            View child = view.findViewById(entry.getKey());
            // A child that isn't a TextView gets only the click listener. Every key must name a
            // child of the view, because a null child fails at setOnClickListener.
            if (child instanceof TextView) {
                ((TextView) child).setText(entry.getValue());
            }
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDialogItemClick(v, dialogId);
                }
            });
        }
        // A dialog closed by back or an outside touch stays in the map until onCancel or the next
        // onShow with its id removes it.
        mDialogs.put(dialogId, dialog);
        dialog.show();
    }

    public void onCancel(Activity activity, String dialogId) {
        Dialog dialog = mDialogs.remove(dialogId);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
