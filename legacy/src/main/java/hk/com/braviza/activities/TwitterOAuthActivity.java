/*
 * Activity that hands a click on its button to TwitterSend, whose body is empty, so a click has no
 * visible effect.
 */
package hk.com.braviza.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class TwitterOAuthActivity extends Activity {

	private static final String JTWITTER_OAUTH_KEY = "this_is_populated";
	private static final String JTWITTER_OAUTH_SECRET = "this_is_populated";

	Button menupopButton;
	EditText mEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The anonymous listener forwards each click straight to TwitterSend on the UI thread.
		menupopButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TwitterSend();

			}
		});

	}

	public void TwitterSend() {
	}
}
