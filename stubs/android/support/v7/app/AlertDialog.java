/*
 * Stand-in for the Android Support Library class of the same name: a framework AlertDialog and
 * its builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    AlertDialog(Context context) {
        super(context);
    }

    /**
     * The values the builder collects.
     */
    static class AlertParams {
        final Context mContext;
        CharSequence title;
        CharSequence message;
        View view;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnCancelListener onCancelListener;

        AlertParams(Context context) {
            mContext = context;
        }
    }

    public static class Builder {

        private final AlertParams P;

        public Builder(Context context) {
            P = new AlertParams(context);
        }

        public Builder setTitle(int titleId) {
            P.title = P.mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            P.message = message;
            return this;
        }

        public Builder setView(View view) {
            P.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            P.positiveText = P.mContext.getText(textId);
            P.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            P.negativeText = P.mContext.getText(textId);
            P.negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            P.onCancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(P.mContext);
            if (P.title != null) {
                dialog.setTitle(P.title);
            }
            if (P.message != null) {
                dialog.setMessage(P.message);
            }
            if (P.view != null) {
                dialog.setView(P.view);
            }
            // A button whose listener is null is left out in this stub, unlike the library, which
            // still shows a button that has text and closes the dialog on a click.
            if (P.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, P.positiveText, P.positiveListener);
            }
            if (P.negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, P.negativeText, P.negativeListener);
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(P.onCancelListener);
            return dialog;
        }
    }
}
