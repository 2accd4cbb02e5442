package hk.org.brareto.onthego.controller.page.podcast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The full-screen Cast controller that the Cast media notification and mini controller open
 * (CastOptionsProvider). The framework's activity does all the work.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
