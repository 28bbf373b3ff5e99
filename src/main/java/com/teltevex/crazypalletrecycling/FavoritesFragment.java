/*
 * Lists PostDatabase.favorites as cards, using a PostAdapter whose holders are marked as
 * favourites. The adapter is kept in a static field, so other code can reach it and notify it
 * without the fragment.
 */
package com.teltevex.crazypalletrecycling;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The favourites tab: the same cards over PostDatabase.favorites. Its cards open the detail of
 * that list.
 */
public class FavoritesFragment extends Fragment {
    static PostAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new PostAdapter(PostDatabase.favorites) {
            @Override
            public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                PostViewHolder holder = super.onCreateViewHolder(parent, viewType);
                // Every card this adapter makes is flagged before it is returned. A click on it
                // then starts the detail with FAVORITE_POST true.
                holder.favorite = true;
                return holder;
            }
        };
        recyclerView.setAdapter(adapter);

        return recyclerView;
    }
}
