package com.teltevex.crazypalletrecycling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppHost {
    /** The app's database with its tables made, as PostDatabase makes them. */
    static SQLiteDatabase database() {
        Context context = RuntimeEnvironment.getApplication();
        PostDatabase.init(context);
        PostDatabase.loadPosts();
        PostDatabase.closeDatabase();
        return context.openOrCreateDatabase("_MY_PALLETS", 0, null);
    }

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

    static long count(String table) {
        SQLiteDatabase db = database();
        long rows = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return rows;
    }

    @Test
    public void storedPostsShowNewestFirst() {
        SQLiteDatabase db = database();
        store(db, 1500000000, "Older", 5);
        store(db, 1600000000, "Newer", 7);
        db.close();

        start();
        RecyclerView list = list(PostListFragment.class);
        assertEquals(2, list.getChildCount());
        View newer = list.getChildAt(0), older = list.getChildAt(1);
        assertEquals("Newer", text(newer, R.id.info_text));
        assertEquals("7", text(newer, R.id.favorite_button));
        assertTrue(text(newer, R.id.info_date).contains("2020"));
        assertEquals("Older", text(older, R.id.info_text));
        assertEquals("5", text(older, R.id.favorite_button));
        assertTrue(text(older, R.id.info_date).contains("2017"));
    }
}
