/*
 * Shows one news image with its description. init loads imageUrl twice with Picasso, once into a
 * plain ImageView with a placeholder and once into a TouchImageView, then fills the description
 * and makes the views visible; imageUrl must be set before init.
 */
package hk.org.brareto.onthego.controller.page.news;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.view.TouchImageView;
import hk.brareto.fwRTHK01.R;

import com.squareup.picasso.RequestCreator;

public class NewsImageDetailActivity extends BaseActivity {

    public String imageUrl;
    /**
     * Defaults to empty so the text view and the image content description show nothing rather
     * than "null".
     */
    public String description = "";

    public TouchImageView touchImageView;
    public ImageView imageView;
    public TextView descView;
    public View loadingView;

    public void init() {
        RequestCreator request = Picasso.get().load(imageUrl);
        request.config(Bitmap.Config.RGB_565);
        request.placeholder(R.drawable.img_placeholder_169);
        request.into(imageView);

        // The second request has no placeholder; both requests decode in RGB_565.
        RequestCreator request2 = Picasso.get().load(imageUrl);
        request2.config(Bitmap.Config.RGB_565);
        request2.into(touchImageView);

        imageView.setContentDescription(getString(R.string.news_detail__image_desc, description));

        descView.setText(description);

        loadingView.setVisibility(View.VISIBLE);
        descView.setVisibility(View.VISIBLE);
        touchImageView.setVisibility(View.VISIBLE);
        // Neither image view handles clicks.
        touchImageView.setClickable(false);
        imageView.setClickable(false);
    }

    public void dismiss() {
        finish();
    }
}
