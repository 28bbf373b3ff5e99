package com.teltevex.crazypalletrecycling;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the Graph stand-in with a posts file (-Dposts, default stubs/posts.json) and
 * MainActivity under Robolectric against it; prints what the posts tab shows once the feed is in.
 */
public class Start extends AppHost {
    @Test
    public void run() throws Exception {
        serve(new File(System.getProperty("posts", "stubs/posts.json")));
        start();
        settle(() -> MainActivity.loadingView.getVisibility() == View.INVISIBLE);
        if (ShadowToast.shownToastCount() > 0) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < PostListFragment.adapter.getItemCount(); i++) {
            View card = card(PostListFragment.class, i);
            System.out.println(text(card, R.id.info_date) + " | " + text(card, R.id.info_text)
                    + " | likes " + text(card, R.id.favorite_button));
        }
    }
}
