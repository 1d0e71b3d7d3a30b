/*
 * Stand-in for the Android Support Library class of the same name (obfuscated member names): a
 * framework AlertDialog and its builder.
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
     * The values the builder collects. f is the title.
     */
    public static class AlertParams {
        public final Context mContext;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnCancelListener onCancelListener;

        AlertParams(Context context) {
            mContext = context;
        }
    }

    public static class Builder {

        public final AlertParams P;

        public Builder(Context context) {
            P = new AlertParams(context);
        }

        /** The message. */
        public Builder b(CharSequence message) {
            P.message = message;
            return this;
        }

        /** The content view. */
        public Builder a(View view) {
            P.view = view;
            return this;
        }

        /** The positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            P.positiveListener = listener;
            return this;
        }

        /** The negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            P.negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            P.onCancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            final AlertDialog dialog = new AlertDialog(P.mContext);
            if (P.f != null) {
                dialog.setTitle(P.f);
            }
            if (P.message != null) {
                dialog.setMessage(P.message);
            }
            if (P.view != null) {
                dialog.setView(P.view);
            }
            if (P.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, P.mContext.getText(android.R.string.ok),
                        P.positiveListener);
            }
            if (P.negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, P.mContext.getText(android.R.string.cancel),
                        P.negativeListener);
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(P.onCancelListener);
            return dialog;
        }
    }
}
