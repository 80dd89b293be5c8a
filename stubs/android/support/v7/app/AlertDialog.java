// Stand-in for the support library's AlertDialog and its Builder.
// The dialog is an android.app.AlertDialog; the builder sets it up through the platform dialog's setters.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positive;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** Whether the dialog can be cancelled with Back or a touch outside. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positive = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            // A button set with a null listener is left off here; the support library still shows
            // it, and a click on it just dismisses the dialog.
            if (positive != null)
                dialog.setButton(BUTTON_POSITIVE, positiveText, positive);
            if (negative != null)
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negative);
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
