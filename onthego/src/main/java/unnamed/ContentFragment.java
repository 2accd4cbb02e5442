package unnamed;

import androidx.fragment.app.Fragment;

/**
 * A page of the main screen's fragment container. The id is the drawer item that shows it, so
 * MainActivity can keep the drawer's highlight in step with the page showing.
 */
public abstract class ContentFragment extends Fragment {

  public abstract int getNavigationId();
}
