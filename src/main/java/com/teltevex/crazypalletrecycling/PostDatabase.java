/*
 * Keeps the feed in a SQLite database of two tables, POSTS and PHOTOS, joined by POST_LINK, and
 * mirrors it in the static lists posts and favorites that the adapters display. init creates the
 * single helper, and loadPosts fills the lists from the table, newest first, pruning rows beyond
 * 300. fetchPosts requests the page feed, and PostParseTask parses it in the background, saving
 * only posts newer than newestPostDate and prepending them on the main thread. toggleFavorite
 * changes a post in memory, in both adapters and in the table. All state is static, so init must
 * run before any method that uses instance.
 */
package com.teltevex.crazypalletrecycling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PostDatabase extends SQLiteOpenHelper{
    /**
     * Set by the constructor to the application context. fetchPosts reads it, so the helper must
     * exist before a fetch.
     */
    private static Context context;
    private static PostDatabase instance;
    /**
     * Posts found new by the latest parse, newest first. parseJson writes them in the background,
     * and onPostExecute reads them on the main thread.
     */
    private static List<Post> parsedPosts = new ArrayList<Post>();

    /**
     * The list PostAdapter holds. It is cleared and refilled in place, never reassigned, so the
     * adapter's reference stays valid.
     */
    static List<Post> posts = new ArrayList<Post>();
    /**
     * Favourite posts in the order they were loaded or marked; newly marked ones are appended at
     * the end.
     */
    static List<Post> favorites = new ArrayList<Post>();

    /**
     * POST_DATE of the newest stored or parsed post, or 0 when the table is empty. parseJson stops
     * at the first feed post that is not newer.
     */
    private static long newestPostDate = 0;

    /**
     * Parsing and inserting run in doInBackground, off the main thread. onPostExecute runs on the
     * main thread and touches the list and views only when something new was parsed.
     */
    private static class PostParseTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... responses) {
            // Only the first argument is parsed, and execute is called with exactly one response.
            parseJson(responses[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (parsedPosts.size() != 0) {
                // New posts go in front of the stored ones and keep their parse order. The list
                // changes here, on the main thread, in step with the adapter's notice.
                posts.addAll(0,parsedPosts);
                PostListFragment.adapter.notifyItemRangeInserted(0, parsedPosts.size());
                MainActivity.loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private PostDatabase(Context context){
        // Names the database file _MY_PALLETS at version 1; onCreate builds the tables on first
        // open.
        super(context,"_MY_PALLETS",null,1);
        this.context=context;
    }

    /**
     * Closing drops the singleton, so init must run again before further reads or writes.
     */
    static void closeDatabase() {
        if(instance != null){
            instance.close();
            instance=null;
        }
    }

    static void init(Context context) {
        if(instance==null){
            getInstance(context);
        }
    }

    /**
     * The list and adapter updates run before the database write, which stores POST_ISFAV and
     * POST_LIKES.
     */
    static void toggleFavorite(Post post) {
        if (post.isFavorite == 0) {
            post.isFavorite = 1;
            post.likes++;
            favorites.add(post);

            // The post was appended, so it sits at the last index.
            FavoritesFragment.adapter.notifyItemInserted(favorites.size() - 1);
        } else {
            post.isFavorite = 0;
            post.likes--;
            // Post does not override equals, so indexOf matches by identity and finds the same
            // object that was added when the post was marked.
            int postPos = favorites.indexOf(post);
            favorites.remove(postPos);

            FavoritesFragment.adapter.notifyItemRemoved(postPos);
            // Rebinds the cards from the removed position onward, so their adapter positions match
            // the shortened list.
            FavoritesFragment.adapter.notifyItemRangeChanged(postPos, FavoritesFragment.adapter.getItemCount());
        }
        // Rebinds the post's card in the main list to refresh its heart and like count.
        PostListFragment.adapter.notifyItemChanged(posts.indexOf(post));

        try{
            SQLiteDatabase db=instance.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("POST_ISFAV",post.isFavorite);
            values.put("POST_LIKES",post.likes);
            // Rows are matched by POST_LINK, which serves as the post's key in both tables.
            db.update("POSTS", values, "POST_LINK = ?",new String[]{post.link});
        }catch(SQLiteException ex){
            Log.e("INFO", ex.toString());
        }
    }

    /**
     * synchronized so two threads cannot both build a helper. The application context outlives any
     * activity.
     */
    private static synchronized PostDatabase getInstance(Context context){
        if (instance == null) {
            instance=new PostDatabase(context.getApplicationContext());
        }
        return instance;
    }

    static void loadPosts(){
        // Clearing both lists keeps repeated calls from duplicating entries. Resetting the date
        // means an empty table stops the parse at no feed post.
        if (posts.size() != 0 ) posts.clear();
        if (favorites.size() != 0) favorites.clear();
        newestPostDate = 0;

        try{
            SQLiteDatabase db = instance.getWritableDatabase();
            // Sorting by POST_DATE descending puts the newest post first. That row supplies
            // newestPostDate and sets the order of posts.
            Cursor c = db.query ("POSTS", new String[] {"POST_DATE","POST_MESS","POST_LINK","POST_TAG","POST_LIKES","POST_ISFAV"},
                    null, null, null, null, "POST_DATE DESC");
            Cursor cursor = null;
            if (c.moveToFirst()) {
                newestPostDate = c.getInt(0);
                // Counts down the posts still allowed; the loop stops once 300 are loaded.
                int i = 300;
                do{
                        Post newPost = new Post();
                        newPost.createdTime = c.getInt(0);
                        newPost.message = c.getString(1);
                        newPost.link = c.getString(2);
                        newPost.tag = c.getString(3);
                        newPost.likes = c.getInt(4);
                        newPost.isFavorite = c.getInt(5);

                        // Each per-post cursor is closed before the next one; the last is closed below.
                        if (cursor != null) cursor.close();
                        // Each post's photos are read by a query on its link, in table order.
                        cursor  = db.query ("PHOTOS", new String[] {"PHOTO_SRC","PHOTO_DESC","PHOTO_WIDTH","PHOTO_HEIGHT"},
                        "POST_LINK = ?",new String[] {newPost.link}, null, null, null);

                        if(cursor.moveToFirst()){
                            do{
                                Photo photo = new Photo();
                                photo.imageUrl=cursor.getString(0);
                                photo.description = cursor.getString(1);
                                photo.width=cursor.getInt(2);
                                photo.height=cursor.getInt(3);
                                newPost.photos.add(photo);
                            } while(cursor.moveToNext());
                        }
                        posts.add(newPost);
                        if (newPost.isFavorite == 1) favorites.add(newPost);
                        i--;
                } while (c.moveToNext() & (i != 0));

                // Only the newest 300 posts are kept; the older ones are deleted
                if (i == 0) {
                    // The loop condition uses & rather than &&, so moveToNext ran even on the pass
                    // where i reached 0 and left the cursor one row past the 300th. Stepping back
                    // makes the loop below begin its deletions at that row. With 302 rows, the
                    // last two are deleted; with exactly 300, nothing is deleted.
                    c.moveToPrevious();
                    while (c.moveToNext()){
                        try {
                            String[] whereArgs = {c.getString(2)};
                            // Both the post and its photos are removed by link. A failed delete is
                            // logged, and the loop goes on to the next row.
                            db.delete("POSTS", "POST_LINK = ?", whereArgs);
                            db.delete("PHOTOS", "POST_LINK = ?", whereArgs);
                        } catch(SQLiteException ex){
                            Log.e("INFO", "Error deleting DB data " + ex.toString());
                        }
                    }
                }
            }
            // Stored posts can show before the network answers.
            if (posts.size() != 0) MainActivity.loadingView.setVisibility(View.INVISIBLE);

            if (c != null) c.close();
            if (cursor != null) cursor.close();

        } catch(SQLiteException ex){
            Log.e("INFO", "Error reading DB data " + ex.toString());
        }
    }

    /**
     * Called from parseJson on the background thread. It writes one POSTS row and one PHOTOS row
     * per photo, all keyed by the link. An SQLiteException is only logged, and the caller still
     * adds the post to parsedPosts.
     */
    private static void savePost(Post post){
        try {
            SQLiteDatabase db=instance.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("POST_DATE",post.createdTime);
            values.put("POST_MESS",post.message);
            values.put("POST_LINK",post.link);
            values.put("POST_TAG",post.tag);
            values.put("POST_LIKES",post.likes);
            values.put("POST_ISFAV",post.isFavorite);
            db.insert("POSTS", null, values);

            // A fresh ContentValues keeps the post columns out of the photo rows. Inside the loop,
            // each put overwrites the previous photo's value for the same key.
            values = new ContentValues();
            for (int i=0;i<post.photos.size();i++) {
                values.put("POST_LINK", post.link);
                values.put("PHOTO_SRC", post.photos.get(i).imageUrl);
                values.put("PHOTO_DESC", post.photos.get(i).description);
                values.put("PHOTO_WIDTH", post.photos.get(i).width);
                values.put("PHOTO_HEIGHT", post.photos.get(i).height);
                db.insert("PHOTOS", null, values);
            }
        } catch(SQLiteException ex){
            Log.e("INFO", ex.toString());
        }
    }

    private static void parseJson(String json) {
        // Clearing first means onPostExecute sees only this parse's posts.
        if (parsedPosts.size() != 0) parsedPosts.clear();

        boolean isEnglish = false;
        final String messKey = "message";
        final String tagKey = "#";

        // Messages and captions are kept only when the default locale's language displays as
        // English; otherwise they stay empty.
        String local = Locale.getDefault().getDisplayLanguage();
        if (local.equals("English")) isEnglish = true;

        try {
            JSONObject feed = new JSONObject(json);
            JSONArray postArray = feed.getJSONObject("posts").getJSONArray("data");

            for (int i=0; i<postArray.length();i++) {
                String[] sentences = null;
                JSONObject post = postArray.getJSONObject(i);

                Post newPost = new Post();
                newPost.createdTime = post.getLong("created_time");
                // Only feed posts newer than the newest stored or parsed one are saved.
                if (newPost.createdTime <= newestPostDate) break;
                if (post.has(messKey) & isEnglish) {
                    newPost.message = post.getString(messKey);
                    // split treats # as a pattern matching itself. Text before the first # becomes
                    // the message, and text up to the next # becomes the tag. For example, "Old
                    // pallet bench #garden #diy" gives message "Old pallet bench " and tag "garden
                    // ".
                    sentences = newPost.message.split(tagKey);
                    newPost.message = sentences[0];
                    if (sentences.length > 1) newPost.tag = sentences[1];
                }
                newPost.link = post.getString("permalink_url");

                // Only the first attachment is read. A post without attachments throws
                // JSONException, which ends the whole loop.
                JSONObject attachment = post.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);

                if ( attachment.has("subattachments")) {
                    JSONObject subattachments = attachment.getJSONObject("subattachments");
                    JSONArray subitems = subattachments.getJSONArray("data");

                    // An album yields at most its first five sub-items as photos; for example,
                    // eight sub-items give five photos.
                    for (int s=0; s < subitems.length() && s < 5; s++) {
                        Photo photo = new Photo();
                        JSONObject subitem = subitems.getJSONObject(s);
                        if (subitem.has("description") & isEnglish){
                            photo.description = subitem.getString("description");
                        }

                        JSONObject subMedia = subitem.getJSONObject("media");
                        JSONObject subImage = subMedia.getJSONObject("image");
                        photo.imageUrl = subImage.getString("src");
                        photo.height = subImage.getInt("height");
                        photo.width = subImage.getInt("width");

                        newPost.photos.add(photo);
                    }
                } else {
                    // A single attachment gives exactly one photo, taken from its media image.
                    Photo photo = new Photo();
                    if (attachment.has("description") & isEnglish){
                        photo.description = attachment.getString("description");
                    }

                    JSONObject image = attachment.getJSONObject("media").getJSONObject("image");
                    photo.imageUrl = image.getString("src");
                    photo.height = image.getInt("height");
                    photo.width = image.getInt("width");

                    newPost.photos.add(photo);
                }
                // New posts start with a random like count
                newPost.likes = new Random().nextInt(641) + 350;
                // nextInt(641) yields 0 to 640, so the like count set above lies in 350 to 990.
                // Every new post starts as not favourite.
                newPost.isFavorite = 0;
                // Each post is saved as soon as it is parsed, so posts before a malformed one stay
                // stored even when the JSONException ends the loop.
                savePost(newPost);
                parsedPosts.add(newPost);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("INFO", e.toString());
        }
        // The next parse stops at the newest post this one saved.
        if (parsedPosts.size() != 0) newestPostDate = parsedPosts.get(0).createdTime;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        try{
            // Neither table has a primary key or unique constraint. POST_LINK joins them and is
            // the key used by updates and deletes.
            db.execSQL("CREATE TABLE POSTS (POST_DATE INTEGER, POST_MESS TEXT, POST_LINK TEXT, POST_TAG TEXT, POST_LIKES INTEGER, POST_ISFAV INTEGER);");
            db.execSQL("CREATE TABLE PHOTOS (POST_LINK TEXT, PHOTO_SRC TEXT, PHOTO_DESC TEXT, PHOTO_WIDTH INTEGER, PHOTO_HEIGHT INTEGER);");
        }catch (SQLiteException ex){
            Log.e("CREATE error ", ex.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

    }

    static void fetchPosts() {
        // context is the application context stored by the constructor, so init must have run.
        final Context appContext = context.getApplicationContext();
        // The Graph host is the setting graph.url.
        // date_format=U asks for created_time as Unix seconds. parseJson reads it with getLong,
        // and the adapter multiplies it by 1000.
        StringRequest feedRequest = new StringRequest(System.getProperty("graph.url", "https://graph.facebook.com") + "/YOUR_PAGE_ID?fields=posts.limit(50)%7Battachments%7Bsubattachments%2Cmedia%7D%2Cmessage%2Ccreated_time%2Cpermalink_url%7D&access_token=YOUR_APP_ID|YOUR_APP_SECRET&date_format=U",
            new Response.Listener<String>() {
                // Volley delivers responses on the main thread, so parsing and the database writes
                // are handed to PostParseTask.
                @Override
                public void onResponse(String response) {
                    // Process the JSON
                    new PostParseTask().execute(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure, the loading view is hidden and a centred toast appears with an
                    // image added above its text, at index 0 of the toast's layout.
                    MainActivity.loadingView.setVisibility(View.INVISIBLE);
                    Toast toast = Toast.makeText(appContext, R.string.checkInternet, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    ImageView toastImageView = new ImageView(appContext);
                    toastImageView.setImageResource(R.drawable.cat);
                    toastLayout.addView(toastImageView, 0);
                    toast.show();
                    Log.e("INFO", "Error parsing data " + error.toString());
                }
            }
        );

        // The request joins the shared Volley queue, and one of the listeners above runs when it
        // completes.
        RequestManager.getInstance(appContext).addToRequestQueue(feedRequest);
    }
}
