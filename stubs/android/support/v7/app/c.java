// Stands in for appcompat's obfuscated AlertDialog (class c, its Builder c.a), an outside library's
// class that no package serves. A plain stand-in: the builder hands on to android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for appcompat's alert dialog; only its builder is used.
 */
public class c
{

    /**
     * The dialog's parameters the caller sets directly: a the context, f the title.
     */
    public static class Params
    {
        public Context a;
        public CharSequence f;
    }

    /**
     * Alert dialog builder: the title comes from a.f when the dialog is built, the rest goes straight
     * to an android.app.AlertDialog.Builder.
     */
    public static class a
    {
        public final Params a = new Params();
        private final AlertDialog.Builder builder;

        public a(Context context)
        {
            a.a = context;
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the message. */
        public a b(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public a a(View view)
        {
            builder.setView(view);
            return this;
        }

        /** Adds the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Adds the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Sets the listener told when the dialog is cancelled. */
        public a a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Builds the dialog. */
        public AlertDialog a()
        {
            if (a.f != null)
            {
                builder.setTitle(a.f);
            }
            return builder.create();
        }
    }
}
