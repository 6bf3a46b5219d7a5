/*
 * Writes a Playlist as an XML file in the playlist folder: a Playlist root with its duration and a
 * Songs element holding one song element per track. writePlaylist first renames an existing file
 * of the same name to name.old, writes the new file, then deletes the .old copy. On failure it
 * closes and removes the partial file, moves the .old copy back and rethrows.
 */
package com.dallalia.tubeplayer;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class PlaylistWriter {
	
    /**
     * Element names written for the playlist and for each song.
     */
    public static final String TAG_PLAYLIST         = "Playlist";
    public static final String TAG_DURATION         = "duration";    
    public static final String TAG_SONGS            = "Songs";
    public static final String TAG_SONG             = "song";    
	public static final String TAG_SONGNAME         = "songName";
	public static final String TAG_SONGDURATION     = "songDuration";
	public static final String TAG_SONGURL          = "songUrl";
	public static final String TAG_SONGTHUMB        = "songThumb";
	public static final String TAG_ARTISTNAME       = "artistName";
	public static final String TAG_ARTISTID         = "artistId";
    public static final String TAG_ALBUM            = "album";
	public static final String TAG_COVERPATH        = "coverPath";
     
	
	public static void writePlaylist(Playlist playlist,String xmlFileName) throws  Exception
	{		
		boolean oldFileFound = true;
		String xmlFileNameOld = "";
		// xmlFileName is appended straight to the folder path, so it is a bare name such as
		// rock.xml.
		File source = new File(Constantes.FOLDER_PLAYLIST_SD+xmlFileName);
			
		// We rename the existing one if there's one
		if (source.exists())
		{
			// The previous content is kept as e.g. rock.xml.old until the new file is complete.
			xmlFileNameOld = xmlFileName+".old";					
			File dest = new File(Constantes.FOLDER_PLAYLIST_SD+xmlFileNameOld);
			source.renameTo(dest);
		}
		else
		{
			// With no earlier file there is nothing to delete on success or restore on failure.
			oldFileFound = false;
		}			    
		
		FileOutputStream fileos = null;
		try{				
				
			    // We write the new one
				File newxmlfile = new File(Constantes.FOLDER_PLAYLIST_SD+xmlFileName);
				newxmlfile.createNewFile();
				fileos = new FileOutputStream(newxmlfile);
				
				XmlSerializer xmlSerializer = Xml.newSerializer();
				
				xmlSerializer.setOutput(fileos, "UTF-8");
				xmlSerializer.startDocument("UTF-8", true);
				xmlSerializer.startTag("", TAG_PLAYLIST);
				
				xmlSerializer.startTag("", TAG_DURATION);
				xmlSerializer.text(playlist.getDuration());
				xmlSerializer.endTag("", TAG_DURATION);
				
				xmlSerializer.startTag("", TAG_SONGS);
	
				// We write all Songs
				ArrayList<Song> lstSongs = playlist.getSongs();
				
				for(Song song : lstSongs){
	
					xmlSerializer.startTag("", TAG_SONG);
					
					xmlSerializer.startTag("", TAG_SONGNAME);
					// Name, duration and url are written as they are, while the later fields write
					// an empty element when their value is null.
					xmlSerializer.text(song.getSongName());
					xmlSerializer.endTag("", TAG_SONGNAME);
					
					xmlSerializer.startTag("", TAG_SONGDURATION);
					xmlSerializer.text(song.getSongDuration());
					xmlSerializer.endTag("", TAG_SONGDURATION);				
					
					xmlSerializer.startTag("", TAG_SONGURL);
					xmlSerializer.text(song.getSongUrl());
					xmlSerializer.endTag("", TAG_SONGURL);
	
					xmlSerializer.startTag("", TAG_SONGTHUMB);
					if(song.getSongThumb()!=null)
					{
						xmlSerializer.text(song.getSongThumb());
					}
					xmlSerializer.endTag("", TAG_SONGTHUMB);
					
					xmlSerializer.startTag("", TAG_ARTISTNAME);
					if(song.getArtistName()!=null)
					{
						xmlSerializer.text(song.getArtistName());
					}
					xmlSerializer.endTag("", TAG_ARTISTNAME);
					
					xmlSerializer.startTag("", TAG_ARTISTID);
					if(song.getArtistId()!=null)
					{
						xmlSerializer.text(song.getArtistId());
					}
					xmlSerializer.endTag("", TAG_ARTISTID);
										
					xmlSerializer.startTag("", TAG_ALBUM);
					if(song.getAlbum()!=null)
					{
						xmlSerializer.text(song.getAlbum());
					}
					xmlSerializer.endTag("", TAG_ALBUM);
					
					xmlSerializer.startTag("", TAG_COVERPATH);
					if(song.getCoverPath()!=null)
					{
						xmlSerializer.text(song.getCoverPath());
					}
					xmlSerializer.endTag("", TAG_COVERPATH);					
					
					xmlSerializer.endTag("", TAG_SONG);
				}
				
				xmlSerializer.endTag("", TAG_SONGS);
				xmlSerializer.endTag("", TAG_PLAYLIST);
				xmlSerializer.endDocument();
				xmlSerializer.flush();			
				// Closed before the old copy is deleted, so the new file is fully written first.
				fileos.close();
			
				// We delete the old file is there's one
				if(oldFileFound)
					deleteOldXml(xmlFileNameOld);				  
							
				
			}catch(Exception e){
				// Closing first lets the partial file be deleted below.
				if(fileos != null)
					try { fileos.close(); } catch(Exception ignored) { }
				
				// A partly written new file is removed.
				File newFile = new File(Constantes.FOLDER_PLAYLIST_SD+xmlFileName);
				newFile.delete();
				
				// If something go wrong we get the last xml playlist
				if(oldFileFound)
				{
					// Restores only when the partial file is really gone, so the rename does not
					// meet an existing file.
					if(!newFile.exists())
					{
							File oldFile = new File(Constantes.FOLDER_PLAYLIST_SD+xmlFileNameOld);
							if(oldFile.exists())
							{
								oldFile.renameTo(newFile);
							}					
					}
				}
				// Rethrown so that callers such as the fragment's save listener can report the
				// failure.
				throw e;
			}
			
	}
	
	/**
	 * Deletes the backup copy if it exists; a missing file is ignored.
	 */
	private static void deleteOldXml(String oldXmlTmpName)
	{
		File source = new File(Constantes.FOLDER_PLAYLIST_SD+oldXmlTmpName);
		
		if (source.exists())
		{	
			source.delete();	
		}			
	}	
	
}
