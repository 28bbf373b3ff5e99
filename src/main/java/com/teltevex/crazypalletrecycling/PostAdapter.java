/*
 * Binds each Post of a shared list to a card that shows the relative date, the message, the first
 * photo, the like count with a favourite toggle, and a share button. The list is held by
 * reference, so changes made elsewhere show once the matching notify call runs. A click on the
 * favourite button goes to PostDatabase.toggleFavorite, which edits the lists and notifies the
 * adapters. A click on the card opens DetailActivity with the card's position and whether it
 * belongs to the favourites tab.
 */
package com.teltevex.crazypalletrecycling;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.Date;
import java.util.List;

class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder>{
    private final List<Post> posts;

    PostAdapter(List<Post> posts) {
        this.posts = posts;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Hides the loading indicator when posts are already present at attach time. An empty list
        // leaves it shown until a fetch delivers posts or fails.
        if (posts.size() != 0) MainActivity.loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBindViewHolder(final PostViewHolder holder, int position) {
        final Post post = posts.get(position);
        // created_time is in Unix seconds, and multiplying by 1000L in long arithmetic gives
        // milliseconds; for example, 60 becomes 60000.
        Date date = new Date(post.createdTime * 1000L);

        // Times less than a week old read as relative spans such as minutes ago, and older ones as
        // an abbreviated date and time. SECOND_IN_MILLIS sets the finest unit shown.
        holder.dateText.setText(DateUtils.getRelativeDateTimeString(holder.context, date.getTime(),
                DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));

        holder.infoText.setText(post.message);

        // Only the first photo is shown, so each post needs at least one. The placeholder shows
        // while the image loads and also on error.
        holder.imageLoader.get(post.photos.get(0).imageUrl, ImageLoader.getImageListener(holder.image,
                R.drawable.placeholder, R.drawable.placeholder));

        holder.favoriteButton.setText(String.valueOf(post.likes));
        // The heart is red only when isFavorite is exactly 1; any other value shows the white one.
        holder.favoriteButton.setBackgroundResource(post.isFavorite == 1 ? R.drawable.ic_favorite_red : R.drawable.ic_favorite_white);
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleFavorite flips the flag, changes likes by one and notifies this adapter,
                // which rebinds this card with the new icon and count.
                PostDatabase.toggleFavorite(post);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, post.link);
                // The chooser lets the user pick the receiving app, with an empty title.
                v.getContext().startActivity(Intent.createChooser(intent, ""));
            }
        });

    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the card itself while the
        // parent still supplies layout params. The item_card root must be a CardView for the cast
        // to hold.
        CardView card = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card, parent, false);

        return new PostViewHolder(card);
    }

    static class PostViewHolder extends RecyclerView.ViewHolder {
        ImageLoader imageLoader;
        TextView dateText;
        TextView infoText;
        ImageView image;
        Button favoriteButton;
        ImageButton shareButton;
        final Context context;
        /**
         * True for the favourites tab's cards, whose positions are in PostDatabase.favorites.
         */
        boolean favorite;
        private CardView card;

        PostViewHolder(CardView card) {
            super(card);
            context = card.getContext();

            // Each holder fetches the shared ImageLoader from the RequestManager singleton, built
            // from the application context rather than the activity.
            imageLoader = RequestManager.getInstance(context.getApplicationContext()).getImageLoader();
            this.card = card;

            dateText = (TextView) this.card.findViewById(R.id.info_date);
            infoText = (TextView) this.card.findViewById(R.id.info_text);

            // The message text is hidden unless the display language is English. This matches
            // parseJson, which reads messages only under an English locale.
            if (!MainActivity.displayLanguage.equals("English")) {
                infoText.setVisibility(View.GONE);
            }

            image = (ImageView) this.card.findViewById(R.id.cardImageView);
            favoriteButton = (Button) this.card.findViewById(R.id.favorite_button);
            shareButton = (ImageButton) this.card.findViewById(R.id.share_button);

            this.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.onPostOpened();
                    Intent intent = new Intent(context, DetailActivity.class);
                    // getAdapterPosition is read at click time, so it reflects inserts and
                    // removals made since binding. FAVORITE_POST tells the detail screen which
                    // list that position indexes.
                    intent.putExtra("POST_POSITION", getAdapterPosition());
                    intent.putExtra("FAVORITE_POST", favorite);
                    context.startActivity(intent);
                }
            });
        }
    }
}
