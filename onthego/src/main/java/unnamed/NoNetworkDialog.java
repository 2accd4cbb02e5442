package unnamed;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import hk.brareto.fwRTHK01.R;

/**
 * Tells the user there is no network connection. Callers test isNetworkUnavailable first and show
 * the dialog only then.
 */
public class NoNetworkDialog extends DialogFragment {

    public boolean isNetworkUnavailable(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo == null || !networkInfo.isConnected();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.podcast_dialog__no_network)
                .setPositiveButton(R.string.podcast_dialog__ok, null)
                .create();
    }
}
