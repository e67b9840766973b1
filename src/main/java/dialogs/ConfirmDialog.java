package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.nornevan.androidclockwidgets.R;

/** Asks the user to confirm; the listener runs only on OK. */
public class ConfirmDialog extends DialogFragment {

    public interface ConfirmListener {
        void onConfirm(ConfirmListener listener, boolean confirmed);
    }

    private ConfirmListener listener;

    /** For the fragment manager, which re-creates the dialog without its listener. */
    public ConfirmDialog() {
    }

    public ConfirmDialog(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.confirm_add)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onConfirm(listener, true))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-created without its listener, it can't add the widget: the user presses Add again.
        if (listener == null) {
            dismiss();
        }
    }
}
