/*
 * Log tags for media database logging; MediaDbLogger passes a constant's name, via toString, as
 * the Android log tag.
 */
package com.bravodor.a

enum class DbLogTag {
    TAG_SONG_DB,
    TAG_ALBUM_DB,
    TAG_ARTIST_DB,
    TAG_PLAYLIST_DB,
    TAG_GENRE_DB,
    TAG_RECENTLY_ADDED_DB,
    TAG_FAVORITES_DB,
    TAG_PLAYLIST_MEMBER_DB,
    TAG_GENRE_MEMBER_DB,
    TAG_DELETE,
    TAG_UPDATE,
    TAG_GET,
    TAG_REMOVE,
    TAG_MOVE_SONG,
    TAG_CLOSE,
    TAG_INSERT,
    TAG_ADD
}
