/*
 * Image kinds; UilImageLoader lowercases the name to fill the first slot of its URL format.
 */
package com.melvetra.pushcard.image;

public enum ImageType {
    PHOTO,
    LOGO,
    FORCE
}
