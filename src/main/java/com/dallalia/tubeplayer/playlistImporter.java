/*
 * Declares importPlaylist, whose body does nothing with the URL.
 */
package com.dallalia.tubeplayer;

public class playlistImporter {

	public void importPlaylist(String inURL)
	{	
	}
	
}
