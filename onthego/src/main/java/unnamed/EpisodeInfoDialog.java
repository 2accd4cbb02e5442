/*
 * Shows an episode's title and summary in an alert dialog with one OK button; the builder puts
 * both into the argument bundle, and onCreateDialog reads them back from there.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * An episode's title and summary.
 */
public class EpisodeInfoDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_SUMMARY = "summary";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // A key the builder never set reads as null, which leaves that part of the dialog blank.
        // The OK button's null listener means a tap only dismisses the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_SUMMARY))
                .setPositiveButton(R.string.podcast_dialog__ok, null)
                .create();
    }

    public static class Builder extends FragmentBuilder<Builder, EpisodeInfoDialog> {

        /**
         * Stored under ARG_TITLE, the key onCreateDialog reads; each setter returns the builder so
         * calls can be chained.
         */
        public Builder setTitle(String title) {
            args.putString(ARG_TITLE, title);
            return this;
        }

        public Builder setSummary(String summary) {
            args.putString(ARG_SUMMARY, summary);
            return this;
        }

        @Override
        public EpisodeInfoDialog build() {
            EpisodeInfoDialog fragment = new EpisodeInfoDialog();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
