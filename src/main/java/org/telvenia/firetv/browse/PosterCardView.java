/*
 * Builds one fixed-size, focusable card. A title text fills the card, and an image view is stacked
 * over it. The title stays readable whenever no bitmap arrives. Focus changes swap the background
 * and scale the card. bind clears the old image and asks the image loader for the new one at the
 * card's pixel size.
 */
package org.telvenia.firetv.browse;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One focusable poster card: a text fallback with the poster bitmap layered on top when it
 * loads, so failed or skipped images keep a readable card.
 */
public class PosterCardView extends FrameLayout {
    private static final int CARD_BG = 0xFF1B1B22;
    private static final int CARD_FOCUS_BG = 0xFF3A2A28;
    private static final int ACCENT = 0xFFE2574C;
    private static final float FOCUS_SCALE = 1.07f;

    private final ImageView image;
    private final TextView title;

    public PosterCardView(Context context, int width, int height) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setBackgroundColor(CARD_BG);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));

        title = new TextView(context);
        title.setTextColor(0xFFF4F4F2);
        title.setTextSize(13);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(6), dp(6), dp(6), dp(6));
        title.setMaxLines(3);
        // The title is added before the image, so the FrameLayout draws the image above it; an
        // empty image view leaves the text visible.
        addView(title, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundColor(hasFocus ? CARD_FOCUS_BG : CARD_BG);
                // Focus grows the card by 7 percent over 120 ms; losing focus animates it back to
                // normal size.
                v.animate().scaleX(hasFocus ? FOCUS_SCALE : 1f)
                        .scaleY(hasFocus ? FOCUS_SCALE : 1f).setDuration(120).start();
            }
        });
    }

    /** Binds presentation text and (asynchronously) the poster. */
    public void bind(String cardTitle, String path, ImageLoader loader) {
        title.setText(cardTitle);
        // Clearing first stops a reused card from showing its previous poster while the new load
        // runs. The constructor's layout params give the pixel size used for downsampling.
        image.setImageDrawable(null);
        loader.load(path, image, getLayoutParams().width, getLayoutParams().height);
    }

    /** Binds a non-content action tile. */
    public void bindAction(String actionTitle) {
        title.setText(actionTitle);
        title.setTextColor(ACCENT);
        image.setImageDrawable(null);
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 6 dp at density 1.75 is 10.5, plus 0.5 gives 11.
        return (int) (value * density + 0.5f);
    }
}
