/*
 * Shows one post's detail screen. The Intent's FAVORITE_POST flag picks the list, favourites or
 * all posts, and POST_POSITION picks the post in it. Each photo then becomes an image view as wide
 * as the screen, followed by its description. Images load through the shared RequestManager
 * loader.
 */
package com.teltevex.crazypalletrecycling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

/**
 * One post: its message, tag, and each photo, as wide as the screen, with its description under it.
 */
public class DetailActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Intent intent = getIntent();
        // When the extras are missing, the position is 0 and the flag is false, so the first post
        // of the full list is shown.
        Post post = (intent.getBooleanExtra("FAVORITE_POST", false) ? PostDatabase.favorites : PostDatabase.posts)
                .get(intent.getIntExtra("POST_POSITION", 0));
        ((TextView) findViewById(R.id.detail_message)).setText(post.message);
        ((TextView) findViewById(R.id.detail_tag)).setText(post.tag);

        LinearLayout photos = (LinearLayout) findViewById(R.id.detail_photos);
        ImageLoader imageLoader = RequestManager.getInstance(this).getImageLoader();
        int width = getResources().getDisplayMetrics().widthPixels;
        for (Photo photo : post.photos) {
            ImageView image = new ImageView(this);
            // The height keeps the photo's aspect ratio. For example, an 80x60 photo on a
            // 480-pixel-wide screen gets 480 * 60 / 80 = 360 pixels. The multiplication comes
            // first, so less is lost to integer division.
            image.setLayoutParams(new LinearLayout.LayoutParams(width, width * photo.height / photo.width));
            // The placeholder is shown while the image loads and stays if the load fails.
            imageLoader.get(photo.imageUrl, ImageLoader.getImageListener(image,
                    R.drawable.placeholder, R.drawable.placeholder));
            photos.addView(image);

            TextView description = new TextView(this);
            description.setText(photo.description);
            photos.addView(description);
        }
    }
}
