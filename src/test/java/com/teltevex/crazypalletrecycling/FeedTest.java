/*
 * Runs Robolectric tests of how posts reach the list. Rows written straight into POSTS and PHOTOS
 * show newest first, and feed posts are saved once and shown above stored ones. A fetch stops at
 * posts it already has, and an offline start hides the loading view and shows the cat toast. A
 * French locale stores only empty text, and loading keeps just the newest 300 posts.
 */
package com.teltevex.crazypalletrecycling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppHost {
    /**
     * Both rows are linked by POST_LINK "link" + date. The photo URL points at the closed port, so
     * no image ever loads.
     */
    static void store(SQLiteDatabase db, long date, String message, int likes) {
        ContentValues post = new ContentValues();
        post.put("POST_DATE", date);
        post.put("POST_MESS", message);
        post.put("POST_LINK", "link" + date);
        post.put("POST_TAG", "");
        post.put("POST_LIKES", likes);
        post.put("POST_ISFAV", 0);
        db.insert("POSTS", null, post);
        ContentValues photo = new ContentValues();
        photo.put("POST_LINK", "link" + date);
        photo.put("PHOTO_SRC", "http://127.0.0.1:1/" + date + ".png");
        db.insert("PHOTOS", null, photo);
    }

    /**
     * The trailing comma lets several posts be joined and put in front of the sample's existing
     * entries. The message doubles as the permalink.
     */
    static String post(long time, String message) {
        return "{\"created_time\":" + time + ",\"message\":\"" + message + "\",\"permalink_url\":\"" + message
                + "\",\"attachments\":{\"data\":[{\"media\":{\"image\":{\"src\":\"pallet1.png\",\"width\":80,\"height\":60}}}]}},";
    }

    /** The sample page with these posts on top. */
    File sampleWith(String... newer) throws IOException {
        String json = new String(Files.readAllBytes(SAMPLE.toPath()), "UTF-8");
        // The new posts go right after the file's first "[". GraphStub sorts by created_time
        // anyway, so their place in the file does not set the order.
        return posts(json.replaceFirst("\\[", "[" + String.join("", newer)));
    }

    @Test
    public void storedPostsShowNewestFirst() {
        SQLiteDatabase db = database();
        store(db, 1500000000, "Older", 5);
        store(db, 1600000000, "Newer", 7);
        db.close();

        start();
        // graph.url still points at the closed port, so one toast marks that the failed fetch is
        // over and only the stored rows are shown.
        settle(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(2, PostListFragment.adapter.getItemCount());
        View newer = card(PostListFragment.class, 0), older = card(PostListFragment.class, 1);
        assertEquals("Newer", text(newer, R.id.info_text));
        assertEquals("7", text(newer, R.id.favorite_button));
        assertTrue(text(newer, R.id.info_date).contains("2020"));
        assertEquals("Older", text(older, R.id.info_text));
        assertEquals("5", text(older, R.id.favorite_button));
        assertTrue(text(older, R.id.info_date).contains("2017"));
    }

    @Test
    public void feedPostsAreSavedAndShownAboveStoredOnes() throws Exception {
        startWithSample();
        // The loading view is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
        assertEquals(3, count("POSTS"));
        // The sample's three posts carry seven photos between them, five of them on the second
        // post.
        assertEquals(7, count("PHOTOS"));
        assertEquals("shelves ", PostDatabase.posts.get(1).tag);
        assertEquals("A pallet bed for the cat ", text(card(PostListFragment.class, 0), R.id.info_text));
        assertEquals("Garden bench from two pallets ", text(card(PostListFragment.class, 2), R.id.info_text));
        ImageView photo = card(PostListFragment.class, 0).findViewById(R.id.cardImageView);
        settle(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 80);

        // After the restart, the feed has one newer post. Only that post is added, so POSTS grows
        // from 3 to 4 instead of saving the sample again.
        serve(sampleWith(post(1765300000, "Swing")));
        start();
        settle(() -> PostDatabase.posts.size() == 4);
        assertEquals("Swing", text(card(PostListFragment.class, 0), R.id.info_text));
        assertEquals("A pallet bed for the cat ", text(card(PostListFragment.class, 1), R.id.info_text));
        assertEquals(4, count("POSTS"));
    }

    @Test
    public void eachFeedPostIsSavedOnceAndShown() throws Exception {
        startWithSample();
        // A second fetch without a reload stops at the posts that the first one saved.
        serve(sampleWith(post(1765400000, "Stool"), post(1765300000, "Swing")));
        PostDatabase.fetchPosts();
        // The conditions use >=, so an overshoot does not keep settle waiting its full 10 s.
        // count("POSTS") then pins the exact number.
        settle(() -> PostDatabase.posts.size() >= 5);
        assertEquals(5, count("POSTS"));
        // A feed that lost the newest stored posts stops at the older ones.
        serve(sampleWith(post(1765500000, "Table")));
        start();
        settle(() -> PostDatabase.posts.size() >= 6);
        assertEquals(6, count("POSTS"));
        // A post that lacks a field ends the parse; the posts saved before it are shown.
        serve(sampleWith(post(1765600000, "Chair"), "{\"created_time\":1765550000},"));
        start();
        settle(() -> PostDatabase.posts.size() >= 7);
        assertEquals("Chair", text(card(PostListFragment.class, 0), R.id.info_text));
        assertEquals(7, count("POSTS"));
    }

    @Test
    public void offlineHidesLoadingAndToastsWithCat() {
        start();
        settle(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.checkInternet),
                ShadowToast.getTextOfLatestToast());
        LinearLayout toast = (LinearLayout) ShadowToast.getLatestToast().getView();
        ImageView cat = (ImageView) toast.getChildAt(0);
        assertEquals(R.drawable.cat, shadowOf(cat.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "fr")
    public void outsideEnglishTextStaysEmptyAndHidden() throws Exception {
        startWithSample();
        SQLiteDatabase db = database();
        // group_concat with '' yields "" here only if every message, tag and description is the
        // empty string. The card then hides its message text as GONE.
        assertEquals("", DatabaseUtils.stringForQuery(db, "SELECT group_concat(POST_MESS || POST_TAG, '') FROM POSTS", null));
        assertEquals("", DatabaseUtils.stringForQuery(db, "SELECT group_concat(PHOTO_DESC, '') FROM PHOTOS", null));
        db.close();
        assertEquals(View.GONE, card(PostListFragment.class, 0).findViewById(R.id.info_text).getVisibility());
    }

    @Test
    public void loadPostsKeepsTheNewest300() {
        SQLiteDatabase db = database();
        // The 302 posts are one second apart. The two oldest, at 1500000001 and 1500000002, must
        // leave both tables, so 1500000003 becomes the oldest.
        for (int i = 1; i <= 302; i++) store(db, 1500000000 + i, "post " + i, 1);
        db.close();
        start();
        settle(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(300, PostDatabase.posts.size());
        assertEquals(300, count("POSTS"));
        assertEquals(300, count("PHOTOS"));
        db = database();
        assertEquals(1500000003, DatabaseUtils.longForQuery(db, "SELECT min(POST_DATE) FROM POSTS", null));
        db.close();
    }
}
