/*
 * Shared base for the app's screens. It offers fade helpers that show or hide a view through the
 * in and out animations, and a builder that turns one JSON item into a clickable tile. A tile
 * holds the asset image at child 0 and the name at child 1, which is the order the tests read
 * back, and tapping it opens the item's url.
 */
package com.dravedex.shortvideos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
    RelativeLayout alertView2;

    /**
     * Must run after setContentView with a layout that contains alertView2, or the field stays
     * null.
     */
    void initAdViews() {
        alertView2 = findViewById(R.id.alertView2);
    }

    /**
     * The view is made visible before the animation starts, so the fade plays on a view that is
     * shown.
     */
    void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.in));
    }

    void fadeOut(final View view) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            // The view is hidden only once the animation finishes, so it stays visible and
            // clickable while it fades.
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        view.startAnimation(anim);
    }

    RelativeLayout createButton(JSONObject item) throws JSONException {
        RelativeLayout button = new RelativeLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dip2px(this, 126), Utils.dip2px(this, 180));
        // These margins are raw pixels, unlike the 126×180 dp size that Utils.dip2px converts.
        lp.setMarginStart(4);
        lp.setMarginEnd(4);
        button.setLayoutParams(lp);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A missing asset leaves the tile without a picture, while missing JSON keys throw
        // JSONException to the caller.
        try {
            image.setImageBitmap(BitmapFactory.decodeStream(Utils.getAssetsFile(this, "images/" + item.getString("image"))));
        } catch (IOException e) {
            e.printStackTrace();
        }
        button.addView(image, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView name = new TextView(this);
        name.setTypeface(FontsUtils.getCMTTypeface(this));
        name.setTextColor(Color.parseColor("#ffffff"));
        name.setText(item.getString("name"));
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        button.addView(name, rlp);

        final String url = item.getString("url");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        return button;
    }
}
