/*
 * Shows a notification popup built from the launching intent. The content fades in, and Picasso
 * loads a channel icon and a main image. A title and message are filled in, and the close button
 * fades the content out before finishing. All four extras ("ch_icon", "image", "title", "message")
 * are read once in onCreate, and "title" must be non-null because isEmpty is called on it
 * directly.
 */
package hk.org.brareto.onthego.controller.page.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.brareto.fwRTHK01.R;

import com.squareup.picasso.Callback;

public class PushPopUpActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_special_notification);
        Intent intent = getIntent();
        final View contentView = findViewById(android.R.id.content);

        // Show the popup with animation
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(200);
        contentView.startAnimation(animation);
        // Visibility is set right after the animation starts, so the view appears while its alpha
        // ramps from 0 to 1 over 200 ms.
        contentView.setVisibility(View.VISIBLE);

        Picasso.get().load(intent.getStringExtra("ch_icon"))
                .into((ImageView) findViewById(R.id.snCHImageView), new Callback() {
                    @Override

                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed channel icon load removes the icon view from the layout (GONE),
                        // so no empty slot is left; a successful load needs no extra action.
                        findViewById(R.id.snCHImageView).setVisibility(View.GONE);
                    }
                });

        Picasso.get().load(intent.getStringExtra("image"))
                .into((ImageView) findViewById(R.id.snImageView), new Callback() {
                    @Override

                    public void onSuccess() {
                        // The progress bar is hidden only when the main image loads; on error the
                        // callback does nothing, so the bar stays visible.
                        findViewById(R.id.snProgressBar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });

        TextView titleTextView = findViewById(R.id.titleTextView);
        // An empty title collapses the title view entirely rather than showing a blank line above
        // the message.
        if (intent.getStringExtra("title").isEmpty()) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(intent.getStringExtra("title"));
        }

        ((TextView) findViewById(R.id.descTextView)).setText(intent.getStringExtra("message"));

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the popup with animation
                AlphaAnimation animation = new AlphaAnimation(1, 0);
                animation.setInterpolator(new AccelerateInterpolator());
                // The fade-out lasts 80 ms, much shorter than the 200 ms fade-in, so closing feels
                // immediate.
                animation.setDuration(80);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The activity finishes only after the fade-out completes;
                        // overridePendingTransition then uses no enter animation and the platform
                        // fade_out for the exit, replacing the default transition.
                        contentView.setVisibility(View.INVISIBLE);
                        finish();
                        overridePendingTransition(0, android.R.anim.fade_out);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                contentView.startAnimation(animation);
            }
        });
    }
}
