/*
 * Stand-in for the host's MediaStore provider (authority "media"), which Android gives and
 * Robolectric does not: it keeps albums and audio rows in SQLite and answers the queries the album
 * and track screens and SongMetadataReader make (their projections, selection with arguments,
 * sort order). A host fills it as its media scanner would, by inserting each audio file into
 * MediaStore.Audio.Media: the row's duration is read from the file itself (javax.sound.sampled, with
 * mp3spi for MP3), its title defaults to the file's name, and its album row is made or found by
 * album and artist.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MediaProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, title TEXT,"
				+ " title_key TEXT, duration INTEGER, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
				+ " year INTEGER, genre TEXT)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, album TEXT,"
				+ " artist TEXT, album_art TEXT)");
		return true;
	}

	/** "audio" or "albums" for content://media/VOLUME/audio/media or .../audio/albums. */
	private static String table(Uri uri) {
		return "albums".equals(uri.getPathSegments().get(2)) ? "albums" : "audio";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String volume = uri.getPathSegments().get(0);
		String where = "volume = ?" + (selection != null ? " AND (" + selection + ")" : "");
		String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
		args[0] = volume;
		for (int i = 1; i < args.length; i++) {
			args[i] = selectionArgs[i - 1];
		}
		return db.query(table(uri), projection, where, args, null, null, sortOrder);
	}

	/**
	 * Adds an audio file: values hold its _data path and may hold title, artist, album, year,
	 * genre and album_art.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String volume = uri.getPathSegments().get(0);
		String path = values.getAsString("_data");
		String name = new File(path).getName();
		ContentValues row = new ContentValues(values);
		row.remove("album_art");
		row.put("volume", volume);
		if (!row.containsKey("title")) {
			row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		}
		row.put("title_key", row.getAsString("title").toLowerCase());
		row.put("duration", durationMs(path));
		String album = row.getAsString("album");
		String artist = row.getAsString("artist");
		Cursor c = db.query("albums", new String[] { "_id" }, "volume = ? AND album = ? AND artist = ?",
				new String[] { volume, album, artist }, null, null, null);
		long albumId;
		if (c.moveToFirst()) {
			albumId = c.getLong(0);
		} else {
			ContentValues albumRow = new ContentValues();
			albumRow.put("volume", volume);
			albumRow.put("album", album);
			albumRow.put("artist", artist);
			albumRow.put("album_art", values.getAsString("album_art"));
			albumId = db.insert("albums", null, albumRow);
		}
		c.close();
		row.put("album_id", albumId);
		row.put("artist_id", Math.abs(String.valueOf(artist).hashCode()) % 100000);
		return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, row)));
	}

	/**
	 * The file's length in milliseconds, or 0 when it can't be read. mp3spi's "duration" of an MP3
	 * is reckoned from its first frame's bitrate, which is not the stream's in every file (half the
	 * length of a 22.05 kHz one seen), so an MP3's decoded samples are counted instead.
	 */
	static long durationMs(String path) {
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(path));
			Map<String, Object> properties = format.properties();
			if (properties.get("duration") instanceof Long) {
				AudioInputStream source = AudioSystem.getAudioInputStream(new File(path));
				AudioFormat pcm = new AudioFormat(source.getFormat().getSampleRate(), 16, source.getFormat().getChannels(), true, false);
				AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, source);
				long bytes = 0;
				byte[] buffer = new byte[16384];
				for (int n; (n = decoded.read(buffer)) > 0;) {
					bytes += n;
				}
				decoded.close();
				return (long) (bytes / pcm.getFrameSize() * 1000.0 / pcm.getSampleRate());
			}
			return (long) (format.getFrameLength() * 1000.0 / format.getFormat().getFrameRate());
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, where the platform's media provider answers a MIME type for its audio
		// URIs.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Removes nothing and reports 0 rows, unlike the platform's provider, which deletes the
		// matching rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and reports 0 rows, where the platform's provider updates the matching
		// rows.
		return 0;
	}
}
