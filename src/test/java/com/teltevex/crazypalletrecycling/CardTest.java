/*
 * Runs Robolectric tests of the post cards against the sample feed. Hearting toggles the like
 * count and icon, both on the card and in the POSTS table, and the state survives a restart. A
 * favourite card opens its detail from the favourites list, and a card's detail lays out every
 * photo with its description. Share sends the post's link through a chooser.
 */
package com.teltevex.crazypalletrecycling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CardTest extends AppHost {
    Button heart(int card) {
        return card(PostListFragment.class, card).findViewById(R.id.favorite_button);
    }

    /**
     * The heart's text is the like count, and its background must come from the given drawable
     * resource.
     */
    void assertHeart(int card, int likes, int drawable) {
        assertEquals(String.valueOf(likes), heart(card).getText().toString());
        assertEquals(drawable, shadowOf(heart(card).getBackground()).getCreatedFromResId());
    }

    /**
     * Favourites are checked in three places that must agree: the favourites tab's item count,
     * each card's message in order, and the number of POSTS rows with POST_ISFAV = 1.
     */
    void assertFavorites(String... messages) {
        assertEquals(messages.length, list(FavoritesFragment.class).getAdapter().getItemCount());
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], text(card(FavoritesFragment.class, i), R.id.info_text));
        }
        SQLiteDatabase db = database();
        assertEquals(messages.length, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM POSTS WHERE POST_ISFAV = 1", null));
        db.close();
    }

    DetailActivity openDetail(Intent intent) {
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    public void heartsFavouriteAndUndoAcrossARestart() throws Exception {
        startWithSample();
        // The expected counts below are relative to these sample values, so the test does not
        // depend on the sample's actual like numbers.
        int bedLikes = PostDatabase.posts.get(0).likes, benchLikes = PostDatabase.posts.get(2).likes;
        heart(0).performClick();
        heart(2).performClick();
        assertHeart(0, bedLikes + 1, R.drawable.ic_favorite_red);
        assertHeart(2, benchLikes + 1, R.drawable.ic_favorite_red);
        assertFavorites("A pallet bed for the cat ", "Garden bench from two pallets ");

        heart(0).performClick();
        assertHeart(0, bedLikes, R.drawable.ic_favorite_white);
        assertFavorites("Garden bench from two pallets ");

        start();
        // The condition already holds, so settle only runs its few extra steps. The restarted
        // activity shows the stored favourite state.
        settle(() -> true);
        assertHeart(0, bedLikes, R.drawable.ic_favorite_white);
        assertEquals(R.drawable.ic_favorite_red, shadowOf(heart(2).getBackground()).getCreatedFromResId());
        assertFavorites("Garden bench from two pallets ");
    }

    @Test
    public void favouriteCardOpensItsDetail() throws Exception {
        startWithSample();
        heart(1).performClick();
        card(FavoritesFragment.class, 0).performClick();
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("FAVORITE_POST", false));
        DetailActivity detail = openDetail(intent);
        assertEquals("Shelves, step by step ", ((TextView) detail.findViewById(R.id.detail_message)).getText().toString());
    }

    @Test
    public void cardOpensDetailWithEveryPhoto() throws Exception {
        startWithSample();
        card(PostListFragment.class, 1).performClick();
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertFalse(intent.getBooleanExtra("FAVORITE_POST", true));
        LinearLayout photos = openDetail(intent).findViewById(R.id.detail_photos);
        assertEquals("Shelves, step by step ", text(photos, R.id.detail_message));
        assertEquals("shelves ", text(photos, R.id.detail_tag));
        // The layout holds the message and tag, then an image and a description for each of the
        // five photos: 2 + 2 * 5 = 12 children.
        assertEquals(2 + 2 * 5, photos.getChildCount());
        // Child 10 is the last photo's image (2 + 2 * 4). The loop below checks all five once it
        // has loaded.
        ImageView last = (ImageView) photos.getChildAt(10);
        settle(() -> ((BitmapDrawable) last.getDrawable()).getBitmap().getHeight() == 60);
        for (int i = 0; i < 5; i++) {
            ImageView image = (ImageView) photos.getChildAt(2 + 2 * i);
            int height = i % 2 == 0 ? 60 : 80;
            assertEquals(height, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
            // The stub photos are 80x60 or 60x80, so 140 - height is the photo's width. The check
            // therefore restates DetailActivity's width * height / photo width.
            assertEquals(image.getLayoutParams().width * height / (140 - height), image.getLayoutParams().height);
            assertEquals("Step " + (i + 1), ((TextView) photos.getChildAt(3 + 2 * i)).getText().toString());
        }
    }

    @Test
    public void shareSendsTheLink() throws Exception {
        startWithSample();
        card(PostListFragment.class, 0).findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.com/pallets/posts/3", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
