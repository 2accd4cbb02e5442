/*
 * Builds a dialog that cannot be cancelled, showing the message from the arguments with Update and
 * Quit buttons. Each button only forwards its tap to the listener, which decides what to do.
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
 * Tells the user this version is no longer supported: update, or quit. It cannot be dismissed
 * otherwise. The message comes from the server (argument "message").
 */
public class ForceUpdateDialogFragment extends DialogFragment {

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
    // Back presses and taps outside the dialog do not close it, so only the two buttons can.
    setCancelable(false);
    return new AlertDialog.Builder(requireContext())
        .setTitle(R.string.force_update__title)
        .setMessage(requireArguments().getString("message"))
        .setPositiveButton(R.string.force_update__update, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The listener lives only in this field and is not restored with the arguments, so a
            // recreated dialog does nothing here until setListener is called again. The button
            // still dismisses the dialog.
            if (listener != null) listener.onPositiveClick();
          }
        })
        .setNegativeButton(R.string.force_update__quit, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (listener != null) listener.onNegativeClick();
          }
        })
        .create();
  }
}
