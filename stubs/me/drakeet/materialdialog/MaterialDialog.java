// Stand-in for the MaterialDialog library (me.drakeet.materialdialog, a JCenter AAR): a plain
// AlertDialog with a title, a message and one positive button.
package me.drakeet.materialdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MaterialDialog {

    private final AlertDialog.Builder builder;
    private View.OnClickListener positiveListener;
    private AlertDialog dialog;

    public MaterialDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public MaterialDialog setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public MaterialDialog setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public MaterialDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, null);
        positiveListener = listener;
        return this;
    }

    /**
     * The button gets the caller's listener in place of AlertDialog's own, so a click closes the
     * dialog only when the listener calls dismiss, as in the library.
     */
    public void show() {
        dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
