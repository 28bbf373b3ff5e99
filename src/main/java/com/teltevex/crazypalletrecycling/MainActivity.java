package com.teltevex.crazypalletrecycling;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Locale;

/**
 * The start: the posts and favourites tabs in a ViewPager, over a loading view shown until posts show.
 */
public class MainActivity extends FragmentActivity {
    static View loadingView;
    static String displayLanguage;

    /**
     * Called before a post's detail opens.
     */
    static void onPostOpened() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayLanguage = Locale.getDefault().getDisplayLanguage();
        setContentView(R.layout.activity_main);
        loadingView = findViewById(R.id.loading);
        PostDatabase.init(this);

        // Both pages are made at start: toggleFavorite notifies both adapters.
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new PostListFragment() : new FavoritesFragment();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.posts_tab : R.string.favorites_tab);
            }
        });
    }

    @Override
    protected void onDestroy() {
        PostDatabase.closeDatabase();
        super.onDestroy();
    }
}
