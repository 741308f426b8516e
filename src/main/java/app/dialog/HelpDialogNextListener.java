/*
 * Click handler that moves through a chain of ConsejoUso help dialogs. It shows the one after
 * index over the activity, then calls ocultarDialogo on the current one.
 */
package app.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import es.telsarix.utils.ConsejoUso;

public final class HelpDialogNextListener implements DialogInterface.OnClickListener {

    public final ConsejoUso[] buttons;
    public final int index;
    public final FragmentActivity activity;

    public HelpDialogNextListener(final ConsejoUso[] buttons, final int index,
                                  final FragmentActivity activity) {
        this.buttons = buttons;
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final ConsejoUso[] buttons = this.buttons;
        final int index = this.index;
        final FragmentActivity activity = this.activity;

        // The next dialog is shown first. When index is the last position, buttons[index + 1]
        // throws and the current dialog is not hidden. For three tips, index 2 reads position 3
        // and stops there.
        try {
            buttons[index + 1].showDialog(activity);
            buttons[index].ocultarDialogo();
        } catch (Exception e) {
            // Mantemos a pregunta aberta.
        }
    }
}
