/*
 * Builds a three-item share dialog from the title and link set beforehand. Item 0 sends plain text
 * through the system chooser, and items 1 and 2 open the Facebook and Twitter share pages with
 * URL-encoded parameters. The click listener reads the fields when a row is picked, so setter
 * calls made after the dialog is built still take effect.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The share menu: e-mail, or the Facebook and Twitter web share pages. Activities cache the
 * dialog, so the title and link are read when a row is picked.
 */
public class SocialSharing {
	private String title;
	private String link;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Dialog socialSharingMenu(final Activity activity) {
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.sharing_title)
			.setItems(R.array.sharing_dialog_items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the row index in sharing_dialog_items, so the cases rely on that
					// array's order; any other index does nothing.
					switch (which) {
					case 0: // e-mail
						Intent mail = new Intent(Intent.ACTION_SEND);
						mail.setType("text/plain");
						mail.putExtra(Intent.EXTRA_SUBJECT, title);
						// The body is the title, a newline, then the link; a null field shows as
						// the text "null".
						mail.putExtra(Intent.EXTRA_TEXT, title + "\n" + link);
						activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.share_chooser_title)));
						break;
					case 1: // Facebook
						openPage(activity, "https://www.facebook.com/sharer/sharer.php?u=" + encode(link));
						break;
					case 2: // Twitter
						openPage(activity, "https://twitter.com/intent/tweet?text=" + encode(title) + "&url=" + encode(link));
						break;
					}
				}
			})
			.create();
	}

	private static void openPage(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static String encode(String s) {
		try {
			// A null becomes an empty parameter; UTF-8 is a required Java charset, so the catch
			// does not run in practice.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
