package com.dallalia.tubeplayer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads playlist XML files from the playlist folder into Playlist objects.
 */
public class ContainerData {
	
	public static Context context;

	public ContainerData() {

	}

	 //---------------------------------------------------------------- 
	    //---- la fonction suivante permettre de récupérer la playnliste à partir du fichier Xml 
	    //---------------------------------------------------------------- 

	    public static Playlist getPlaylist(String fileName){ 
	        
	    	InputStream inputStream= null;

	        // Fabrique de Parser SAX 
	        SAXParserFactory fabrique = SAXParserFactory.newInstance(); 
	        fabrique.setNamespaceAware(true);

	        // If these features cannot be set, the failure is only logged and the parser is still
	        // built with its default settings.
	        try {
	            // désactive les entités externes
	            fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        // On initialise le parseur 
	        SAXParser parseur = null; 

	        try { 
	            //création du parseur SAX 
	            parseur = fabrique.newSAXParser(); 
	        } catch (ParserConfigurationException e) { 
	            e.printStackTrace(); 
	        } catch (SAXException e) { 
	            e.printStackTrace(); 
	        } 

	        // On initialise le DefaultHandler interne 
	        DefaultHandler gestionnaire = new ParserXMLHandler(); 

	        try { 

	        	// on récupère le stream 
	        	inputStream = getInputStreamFromFile(Constantes.FOLDER_PLAYLIST_SD+ fileName);
	        	
	        	//fichier introuvable
	        	if(inputStream==null){
	        		Log.e("erreur android", "null");
	        	}else{
	        		try {
	        			parseur.parse(inputStream, gestionnaire); 
	        		} finally {
	        			inputStream.close();
	        		}
	        		return ((ParserXMLHandler) gestionnaire).getData(); 
	        	}         	           	
	        } catch (SAXException e) {
	        	e.printStackTrace(); 
	        } catch (IOException e) {
	            e.printStackTrace(); 

	        }  
	        return null; 
	    } 

	 //---------------------------------------------------------------- 
	 //---- la fonction suivante permettre de récupérer les playlists du dossier playlist 
	 //---------------------------------------------------------------- 

	 public static ArrayList<Playlist> getMyPlaylists(){ 
		 
		InputStream inputStream= null;
	        // Fabrique de Parser SAX 
	        SAXParserFactory fabrique = SAXParserFactory.newInstance(); 
	        fabrique.setNamespaceAware(true);

	        try {
	            // désactive les entités externes
	            fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        // On initialise le parseur 
	        SAXParser parseur = null; 

	        try { 
	            //création du parseur SAX 
	            parseur = fabrique.newSAXParser(); 
	        } catch (ParserConfigurationException e) { 
	            e.printStackTrace(); 
	        } catch (SAXException e) { 
	            e.printStackTrace(); 
	        } 
	        //arrayList to hold Playlist 
	        ArrayList<Playlist> lstPlaylist = null;  

	        Playlist playList;

	        // On initialise le DefaultHandler interne 
	        DefaultHandler gestionnaire = new ParserXMLHandler(); 

	        try { 

	        	
	        	//on récupère le dossier  
	        	File repertoire = new File(Constantes.FOLDER_PLAYLIST_SD); 

	        	if(repertoire.isDirectory()){ 

	        		  // on récupère la liste des éléments du dossier choisi . contenu 
	        		  File[] contenu = repertoire.listFiles(); 

	        		  // listFiles() returns null on an I/O error. That case is treated like a
	        		  // missing folder.
	        		  if(contenu != null){ 
	        		     lstPlaylist = new ArrayList<Playlist>(); 
	        		     
	          		     // Every entry in the folder is parsed, whatever its extension.
	          		     for(int i=0; i<contenu.length; i++){
	          		    	 
	          		    	String currentStructureName = contenu[i].getName();
	          		    			
	          		    	// on récupère le stream 
	          		    	inputStream = getInputStreamFromFile(Constantes.FOLDER_PLAYLIST_SD+ currentStructureName);
	          		    	
	          		    	//fichier introuvable
	          		    	if(inputStream==null){
	          		    		Log.e("erreur android", "null");
	          		    	}else{
	          		    		// A file that is not a playlist is skipped; the others are still listed.
	          		    		try {
	          		    			parseur.parse(inputStream, gestionnaire);
	          		    		} catch (SAXException e) {
	          		    			e.printStackTrace();
	          		    			continue;
	          		    		} finally {
	          		    			inputStream.close();
	          		    		}
	          		    		playList =((ParserXMLHandler) gestionnaire).getData();
	          		    		if (playList == null) continue;
	          		    		playList.setName(contenu[i].getName()); 
	          		    		// Only a trailing ".xml" is removed, e.g. "my.xmlfile.xml" becomes
	          		    		// "my.xmlfile".
	          		    		playList.setNameWithoutExtension(contenu[i].getName().replaceAll("\\.xml$","")); 

	          		    		//setting last modified
	          		    		Date currentDate  = new Date(contenu[i].lastModified());
	          		    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	          		    		playList.setDateModif(sdf.format(currentDate));
	          		    		
	          		    		lstPlaylist.add(playList); 

	          		    	}           		    
	          		     } // for 
	        		 }      
	        	}       	           	
	        } catch (IOException e) {
	            e.printStackTrace(); 
	        } catch (Exception ex){
	        	ex.printStackTrace(); 
	        }
	        return lstPlaylist; 
	    } 

	//---------------------------------------------------------------
	 private static InputStream getInputStreamFromFile(String strPath){
		 
			File file = new File(strPath);
			
			InputStream in = null; 
			
			try{			
		        //Create a new input stream and buffer 
				in  = new BufferedInputStream(new FileInputStream(file)); 
			} catch(Exception e){
	    	}   
		return in;
	 }
	// ----------------------------------------------------------------
	
}
