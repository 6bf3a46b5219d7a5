/*
 * Builds an audio file's tags in its constructor. It first derives a title from the file name,
 * then queries MediaStore for the row whose path matches exactly and overwrites the defaults from
 * that row. With no cursor or no row, the defaults remain: an empty artist, album and genre, and
 * year -1.
 */
package com.dallalia.tubeplayer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * Title, artist, album, year and genre of an audio file, read from its MediaStore row. Without a
 * row, or without a title in it, the title is the file's name less its extension.
 */
public class SongMetadataReader {
	public String mTitle;
	public String mArtist = "";
	public String mAlbum = "";
	public int mYear = -1;
	public String mGenre = "";

	public SongMetadataReader(Context context, String filename) {
		String name = new File(filename).getName();
		// lastIndexOf > 0 keeps names that start with their only dot whole: ".mp3" stays ".mp3",
		// while "song.mp3" becomes "song".
		mTitle = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR,
						MediaStore.Audio.Media.GENRE },
				MediaStore.Audio.Media.DATA + " = ?", new String[] { filename }, null);
		if (c == null) {
			return;
		}
		if (c.moveToFirst()) {
			// An empty or null title in the row keeps the name taken from the file.
			if (c.getString(0) != null && c.getString(0).length() > 0) {
				mTitle = c.getString(0);
			}
			// These fields may become null when their column is null; their defaults hold only
			// when there is no row.
			mArtist = c.getString(1);
			mAlbum = c.getString(2);
			// A null year column maps to -1, the same as having no row.
			mYear = c.isNull(3) ? -1 : c.getInt(3);
			mGenre = c.getString(4);
		}
		c.close();
	}
}
