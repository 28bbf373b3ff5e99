/*
 * Holds one image of a post: its URL, caption and pixel size; toString gives the URL.
 */
package com.teltevex.crazypalletrecycling;

class Photo {
    String imageUrl;
    String description = "";
    int width, height;

    @Override
    public String toString() {
        return imageUrl;
    }
}
