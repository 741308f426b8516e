/*
 * Click handler for a help dialog: it calls ocultarDialogo on the last ConsejoUso in a shared
 * array, then passes the same click on to the wrapped listener when one is set.
 */
package app.dialog;

import android.content.DialogInterface;

import es.telsarix.utils.ConsejoUso;

public final class HelpDialogDismissListener implements DialogInterface.OnClickListener {

    public final ConsejoUso[] buttons;
    public final DialogInterface.OnClickListener listener;

    public HelpDialogDismissListener(final ConsejoUso[] buttons,
                                     final DialogInterface.OnClickListener listener) {
        this.buttons = buttons;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final ConsejoUso[] buttons = this.buttons;
        final DialogInterface.OnClickListener listener = this.listener;

        // The last element is used whichever tip was clicked. An empty array throws here, before
        // the wrapped listener runs.
        buttons[buttons.length - 1].ocultarDialogo();

        if (null != listener) {
            listener.onClick(dialog, which);
        }
    }
}
