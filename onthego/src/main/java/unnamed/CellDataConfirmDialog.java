package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.fragment.app.DialogFragment;

import hk.brareto.fwRTHK01.R;

/**
 * Asks before playing (request type 0) or downloading (request type 1) over a metered network
 * while the "use cellular data" preference is off. Confirming turns the preference on, so the
 * playback service keeps playing on that network, and then calls the listener with the item.
 */
public class CellDataConfirmDialog<T> extends DialogFragment {

    public static final int REQUEST_PLAY = 0;
    public static final int REQUEST_DOWNLOAD = 1;

    public interface CellDataConfirmListener<T> {
        /**
         * Play the item; a null item resumes the current playback.
         */
        void playProgramme(T item);

        /**
         * Download the item.
         */
        void onCellDataConfirmed(T item);
    }

    private CellDataConfirmListener<T> listener;
    private AccountHolder preferences;
    private int requestType;
    private T item;

    public void setListener(CellDataConfirmListener<T> listener) {
        this.listener = listener;
    }

    public void setPlaybackHelper(AccountHolder preferences) {
        this.preferences = preferences;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setItem(T item) {
        this.item = item;
    }

    public boolean needsConfirmation(ConnectivityManager connectivityManager) {
        return ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager)
                && !preferences.useCellularData().get();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(requestType == REQUEST_DOWNLOAD
                        ? R.string.podcast_dialog__cell_data_download : R.string.podcast_dialog__cell_data_play)
                .setNegativeButton(R.string.podcast_dialog__cancel, null)
                .setPositiveButton(R.string.podcast_dialog__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener and item live only in this instance, so a dialog recreated
                        // after a configuration change has nothing to confirm.
                        if (listener == null) {
                            return;
                        }
                        preferences.useCellularData().put(true);
                        if (requestType == REQUEST_DOWNLOAD) {
                            listener.onCellDataConfirmed(item);
                        } else {
                            listener.playProgramme(item);
                        }
                    }
                })
                .create();
    }
}
