package com.pelmenix.parentcontrol.schedule;

import android.widget.Toast;

/**
 * Keeps the one toast shown, so a new one replaces the last instead of queueing behind it.
 */
public class ToastMaster {

    private static Toast sToast = null;

    private ToastMaster() {
    }

    public static void setToast(Toast toast) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = toast;
    }
}
