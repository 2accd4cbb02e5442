/*
 * Asks whether to reload a programme list that changed on the server; OK calls the listener given
 * to setOnConfirmListener, and Cancel only closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import hk.brareto.fwRTHK01.R;

/**
 * Tells the user the server's programme list changed while paging through it, and asks whether to
 * reload it from the first page.
 */
public class PodcastListUpdatedDialogFragment extends DialogFragment {

    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Held in a plain field, not the arguments, so a dialog the system recreates has none until it
     * is set again, and OK then does nothing.
     */
    private OnConfirmListener onConfirmListener;

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.podcast_category__list_updated)
                .setNegativeButton(R.string.podcast_dialog__cancel, null)
                .setPositiveButton(R.string.podcast_dialog__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirmListener != null) {
                            onConfirmListener.onConfirm();
                        }
                    }
                })
                .create();
    }
}
