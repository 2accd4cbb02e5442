package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import hk.brareto.fwRTHK01.R;

/**
 * Shown while a stream buffers. Cancelling it (back key) tells the cancel listener, which stops
 * the playback being prepared; the screen dismisses it once the stream is prepared or has failed.
 */
public class BufferingDialogFragment extends DialogFragment {

  private DialogInterface.OnCancelListener cancelListener;

  public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
    this.cancelListener = cancelListener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setIndeterminate(true);
    dialog.setMessage(getString(R.string.buffering__message));
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    if (cancelListener != null) {
      cancelListener.onCancel(dialog);
    }
  }
}
