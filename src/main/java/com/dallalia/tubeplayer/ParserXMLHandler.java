/*
 * Builds a Playlist from SAX events. startElement opens a fresh text buffer, characters appends
 * text to it, and endElement copies that text onto the current playlist or song, chosen by the
 * closing tag's name compared without regard to case. Each Playlist element starts a new playlist
 * and song list, and each closing song tag adds the current song to that list. Closing the
 * Playlist attaches the list and records the playlist. startDocument must run before the other
 * callbacks, and getData is read once parsing is done.
 */
package com.dallalia.tubeplayer;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserXMLHandler extends DefaultHandler {

	// Structure du fichier xml
	private final String STRUCTURE_PLAYLIST = "Playlist";
	private final String DURATION = "duration";
	private final String SONG = "song";
	private final String SONG_NAME = "songName";
	private final String SONG_DURATION = "songDuration";
	private final String SONG_URL = "songUrl";
	private final String SONG_THUMB = "songThumb";
	private final String ARTIST_NAME = "artistName";
	private final String ARTIST_ID = "artistId";
	private final String ALBUM = "album";
	private final String COVER_PATH = "coverPath";

	/**
	 * True only between the start and end of a Playlist element; field tags outside one are
	 * ignored.
	 */
	private boolean inItem;
	/**
	 * Null whenever text must not be collected; recreated at every start tag so it holds only the
	 * text of the element just opened.
	 */
	private StringBuffer buffer;
	// Objets nécessaires
	private Playlist playlist;
	private Playlist currentPlaylist;
	private Song currentSong;
	private ArrayList<Song> lstSongs;
	private ArrayList<Playlist> lstPlaylist;

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		super.processingInstruction(target, data);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		playlist = new Playlist();
		lstPlaylist = new ArrayList<Playlist>();
		currentPlaylist = null;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		buffer = new StringBuffer();
		if (localName.equalsIgnoreCase(STRUCTURE_PLAYLIST)) {
			currentPlaylist = new Playlist();
			// Each Playlist gets its own song list.
			lstSongs = new ArrayList<Song>();
			inItem = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equalsIgnoreCase(DURATION) && inItem) {
			currentPlaylist.setDuration(buffer.toString());
			buffer = null;
		}
		if (localName.equalsIgnoreCase(SONG_NAME) && inItem) {
			// A Song is created only when songName closes, so songName must come first in each
			// song. Song tags closing before it are written to the previous song, or fail on a
			// null currentSong for the first one.
			currentSong = new Song();
			currentSong.setSongName(buffer.toString());
			buffer = null;
		}
		if (localName.equalsIgnoreCase(SONG_DURATION) && inItem) {
			currentSong.setSongDuration(buffer.toString());
			buffer = null;
		}
		if (localName.equalsIgnoreCase(SONG_URL) && inItem) {
			currentSong.setSongUrl(buffer.toString());
			buffer = null;
		}
		if (localName.equalsIgnoreCase(SONG_THUMB) && inItem) {
			currentSong.setSongThumb(buffer.toString());
			buffer = null;
		}
		if (localName.equalsIgnoreCase(ARTIST_NAME) && inItem) {
			currentSong.setArtistName(buffer.toString());
			buffer = null;
		}
		if (localName.equalsIgnoreCase(ARTIST_ID) && inItem) {
			currentSong.setArtistId(buffer.toString());
			buffer = null;
		}
		if (localName.equalsIgnoreCase(ALBUM) && inItem) {
			currentSong.setAlbum(buffer.toString());
			buffer = null;
		}
		if (localName.equalsIgnoreCase(COVER_PATH) && inItem) {
			currentSong.setCoverPath(buffer.toString());
			buffer = null;
		}
		if (localName.equalsIgnoreCase(SONG) && inItem) {
			lstSongs.add(currentSong);
			buffer = null;
		}
		// Matched without the inItem check. It gives the accumulated song list to the playlist and
		// appends the playlist to lstPlaylist.
		if (localName.equalsIgnoreCase(STRUCTURE_PLAYLIST)) {
			currentPlaylist.setSongs(lstSongs);
			lstPlaylist.add(currentPlaylist);
			inItem = false;

		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String lecture = new String(ch, start, length);
		// One element's text may arrive over several calls, so it is appended. After endElement
		// consumes a value the buffer is null, so text between tags is dropped.
		if (buffer != null)
			buffer.append(lecture);

	}

	/**
	 * Returns the playlist opened most recently, or null if the document held no Playlist element.
	 */
	public Playlist getData() {
		return currentPlaylist;
	}

}
