/*
 * Shows a two-button confirmation dialog and passes the user's choice to a Listener given through
 * setListener. The listener lives only in a plain field, not in arguments or saved state. A dialog
 * that the system recreates therefore starts without one until setListener is called again, and
 * both click handlers then do nothing.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import hk.brareto.fwRTHK01.R;

/**
 * Asks before the app is closed from the home page.
 */
public class QuitAppDialogFragment extends DialogFragment {

  public interface Listener {
    void onPositiveClick();

    void onNegativeClick();
  }

  private Listener listener;

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // AlertDialog dismisses itself after either button is clicked, so the listener only reacts to
    // the choice and need not close the dialog.
    return new AlertDialog.Builder(requireContext())
        .setMessage(R.string.quit__message)
        .setPositiveButton(R.string.quit__confirm, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (listener != null) listener.onPositiveClick();
          }
        })
        .setNegativeButton(R.string.common__cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (listener != null) listener.onNegativeClick();
          }
        })
        .create();
  }
}
