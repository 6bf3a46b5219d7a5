/*
 * A plain holder for one song's name, duration, URL, thumbnail, artist, album and cover path, all
 * stored as strings without checks.
 */
package com.dallalia.tubeplayer;

/**
 * One entry of a playlist, as the playlist files, the queue and the search screens hold it.
 */
public class Song {
	private String songName;
	/**
	 * The duration is kept as text, as given, not as a number.
	 */
	private String songDuration;
	private String songUrl;
	private String songThumb;
	private String artistName;
	private String artistId;
	private String album;
	/**
	 * The cover path is stored as given; nothing here checks that the file exists.
	 */
	private String coverPath;

	public String getSongName() { return songName; }
	public void setSongName(String songName) { this.songName = songName; }

	public String getSongDuration() { return songDuration; }
	public void setSongDuration(String songDuration) { this.songDuration = songDuration; }

	public String getSongUrl() { return songUrl; }
	public void setSongUrl(String songUrl) { this.songUrl = songUrl; }

	public String getSongThumb() { return songThumb; }
	public void setSongThumb(String songThumb) { this.songThumb = songThumb; }

	public String getArtistName() { return artistName; }
	public void setArtistName(String artistName) { this.artistName = artistName; }

	public String getArtistId() { return artistId; }
	public void setArtistId(String artistId) { this.artistId = artistId; }

	public String getAlbum() { return album; }
	public void setAlbum(String album) { this.album = album; }

	public String getCoverPath() { return coverPath; }
	public void setCoverPath(String coverPath) { this.coverPath = coverPath; }
}
