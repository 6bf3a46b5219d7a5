/*
 * Holds a saved playlist's names, duration text, modification date and song list as plain fields
 * with accessors; nothing here computes or checks them.
 */
package com.dallalia.tubeplayer;

import java.util.ArrayList;

/**
 * A saved playlist: its file name, its songs and their total duration ("hh:mm:ss").
 */
public class Playlist {
	private String name;
	private String nameWithoutExtension;
	/**
	 * Stored as text, as given; it is not summed from the songs here.
	 */
	private String duration;
	/**
	 * Can be set but has no getter in this class.
	 */
	private String dateModif;
	private ArrayList<Song> songs;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getNameWithoutExtension() { return nameWithoutExtension; }
	public void setNameWithoutExtension(String nameWithoutExtension) { this.nameWithoutExtension = nameWithoutExtension; }

	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }

	public void setDateModif(String dateModif) { this.dateModif = dateModif; }

	public ArrayList<Song> getSongs() { return songs; }
	public void setSongs(ArrayList<Song> songs) { this.songs = songs; }
}
