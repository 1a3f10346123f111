package app.callbacks;

import android.app.Dialog;

/**
 * Interface for components that can supply an {@link android.app.Dialog}.
 */
public interface DialogProvider {
    /**
     * @return the {@link Dialog}.
     */
    Dialog createDialog();
}
