/*
 * Holds one feed post: text, tag, link, creation time in Unix seconds, like count, a 0/1 favourite
 * flag and its photos; toString gives the link.
 */
package com.teltevex.crazypalletrecycling;

import java.util.ArrayList;
import java.util.List;

class Post {
    String message = "";
    String link;
    long createdTime;
    String tag="";
    int likes;
    int isFavorite;
    final List<Photo> photos = new ArrayList<Photo>();

    @Override
    public String toString() {
        return link;
    }
}
