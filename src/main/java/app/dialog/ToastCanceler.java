package app.dialog;

import android.widget.Toast;

/**
 * Esta clase cancela a mensaxe actual mostrada nun toast.
 */
public final class ToastCanceler implements Runnable {

    public final Toast toast;

    public ToastCanceler(Toast toast) {
        this.toast = toast;
    }

    @Override
    public void run() {
        // Exceptions from cancel are swallowed and never reach the caller.
        try {
            this.toast.cancel();
        } catch (Exception e) {
            // Se falla, ignórase.
        }
    }
}
