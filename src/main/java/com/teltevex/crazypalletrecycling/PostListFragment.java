/*
 * Shows the main feed. The fragment builds a vertical RecyclerView, fills PostDatabase.posts from
 * the stored table, wraps that list in a PostAdapter published through the static adapter field,
 * then starts a network fetch.
 */
package com.teltevex.crazypalletrecycling;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PostListFragment extends Fragment {
    static PostAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Loading first sets newestPostDate, so the fetch that follows saves only posts newer than
        // those stored; PostDatabase.init must already have run.
        PostDatabase.loadPosts();
        // adapter must be set before fetchPosts, because onPostExecute and toggleFavorite notify
        // it through this static field.
        adapter = new PostAdapter(PostDatabase.posts);
        recyclerView.setAdapter(adapter);

        PostDatabase.fetchPosts();

        return recyclerView;
    }
}
