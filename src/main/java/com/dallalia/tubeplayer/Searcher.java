/*
 * Scrapes video search results from YouTube, Dailymotion, Google video search and Metacafe. It
 * downloads each result page as HTML text and cuts entries out of it with start and stop marker
 * strings. Launchresearch starts a background thread that runs each enabled source in turn on
 * textToFind and the current page. Every source follows the same steps: build a URL, fetch the
 * page, then loop an extract method and a parse method until no entry is left. The extract methods
 * share the field mit as their read cursor, and each parse call appends one VideoUint to
 * m_VideoFound, which retriveListe, getItem and getCount expose.
 */
package com.dallalia.tubeplayer;

import com.dallalia.videodownloader.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Searcher {

	public boolean youTubeSearch;
	public boolean dailySearch;
	public boolean googleSearch;
	public boolean metacafeSearch;
	/**
	 * Set false at the start of each worker run and true only after the run has gone through all
	 * the source checks; an exception escaping the run leaves it false.
	 */
	boolean finished = false;
	String textToFind = "";
	/**
	 * Volatile so that a Cancel from another thread is seen by the worker. It is checked before
	 * each source and again at the top of each search method, so a page already being fetched or
	 * parsed still finishes.
	 */
	volatile boolean mCancel = false;
	/**
	 * Shared read cursor for the extract methods: each reads its start from the argument and
	 * writes here the position for the next call, or the page length once no entry is left.
	 * Callers reset it to 0 before scanning a page, so two scans running together would overwrite
	 * each other's position.
	 */
	int mit = 0;

	/**
	 * Values put in mStatus while the matching source runs; they differ from the siteSource codes
	 * the parse methods write (0 YouTube, 1 Google, 2 Dailymotion, 3 Metacafe).
	 */
	public final int ONYOUTUBE = 1;
	public final int ONDAILY = 3;
	public final int ONGOOGLE = 2;
	public final int ONMETACAFE = 4;
	/**
	 * 0 before any source starts in a run, then the constant of the source that ran last.
	 */
	int mStatus = 0;

	/**
	 * True after Clear; Launchresearch turns it false for any page above 1 but never sets it back
	 * to true.
	 */
	public boolean newSearch = true;
	
	/**
	 * Results of all sources and pages, appended in arrival order; a search never empties it, only
	 * Clear and getSongsFromPlaylist do.
	 */
	private ArrayList<VideoUint> m_VideoFound = new ArrayList<VideoUint>();
	
	/**
	 * 1-based page number that each source writes into its request URL.
	 */
	private int mPage = 1;
	
	/**
	 * Raised together with finished at the end of a run and lowered at the start of the next.
	 */
	public boolean flagReadyUpdate = false;

	public Searcher(){

	}
	
	/**
	 * Returns the list field itself, so entries the worker appends later show up in it.
	 */
	public ArrayList<VideoUint> retriveListe(){
		return m_VideoFound;
	}
	
	public VideoUint getItem(int position) {
		return m_VideoFound.get(position);
	}

	public int getCount() {
		return m_VideoFound.size();
	}
	
	/**
	 * Does not stop a running search; without Cancel first, that run keeps appending after the
	 * clear.
	 */
	public void Clear(){
		newSearch = true;
		mPage = 1;
		m_VideoFound.clear();
	}

	/**
	 * Returns at once after starting a new thread per call. inMode 0 runs the YouTube video search
	 * and any other value the YouTube playlist search; the other sources ignore the mode.
	 */
	public void Launchresearch(int PageNumber, int inMode){
		if(PageNumber>1) newSearch = false;
		mPage = PageNumber;
		final int mInmode = inMode;
		// Reset here, before the worker starts, so that a Cancel made just after this call holds.
		mCancel = false;
		Thread myThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Sources run one after another in this order, and cancel is seen only
					// between them.
					mStatus = 0;
					finished = false;
					flagReadyUpdate = false;
					if(!mCancel&youTubeSearch){
						if(mInmode == 0){
							youtubeSearch(textToFind);
						} else {
							youtubeSearchPlayList(textToFind);
						}
					}
					if(!mCancel & dailySearch) dailySearch(textToFind);
					if(!mCancel & googleSearch) googleSearch(textToFind);
					if(!mCancel & metacafeSearch) metacafeSearch(textToFind);
					finished = true;
					flagReadyUpdate = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		myThread.start();
	}
	
	public void Cancel(){
		mCancel = true;
	}
	
	/**
	 * Runs on the calling thread, unlike Launchresearch, and replaces the list with the tracks of
	 * one playlist page. If the page fetched through utils yields no video-index entry, it is
	 * fetched again with the Apache client.
	 */
	public void getSongsFromPlaylist(String inURL){
		try{
			m_VideoFound.clear();
			String mySrc = getUrlString(inURL);
			mit = 0;
			String myEntry = "";
			myEntry = extractVentryFromPlaylistPage(mySrc, mit); 			
			if(myEntry.length()==0){
				mySrc = getUrlStringOldVersion(inURL);
				mit = 0;
				myEntry = "";
				myEntry = extractVentryFromYoutubePlaylist(mySrc, mit); 
			} 
			int counterCorrect = 0;
			while (myEntry.length()>0){
				counterCorrect++;
				parseYoutubeVentryFromPlaylist(myEntry);
				myEntry = extractVentryFromPlaylistPage(mySrc, mit); 
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the text from the first search-results marker to the following </ol> is scanned. If no
	 * playlist entry is found there, the page is fetched again through the Apache client and
	 * scanned whole, without that slice.
	 */
	public void youtubeSearchPlayList(String inWhat){
		try{
			if(!mCancel){
				mStatus = ONYOUTUBE;

				String YoutubeSearch = "http://www.youtube.com/results?filters=playlist&search_query=";
				YoutubeSearch = YoutubeSearch.concat(utils.ReplaceChar(inWhat)).concat("&page=");
				
				YoutubeSearch = YoutubeSearch.concat(Integer.toString(mPage));
				String mySrc = utils.rGetString(getUrlString(YoutubeSearch), "search-results", "</ol>");
				mit = 0;
				String myEntry = "";
				myEntry = extractVentryFromYoutubePlaylist(mySrc, mit); 			
				if(myEntry.length()==0){
					mySrc = getUrlStringOldVersion(YoutubeSearch);
					mit = 0;
					myEntry = "";
					myEntry = extractVentryFromYoutubePlaylist(mySrc, mit); 
				} 
				int counterCorrect = 0;
				while (myEntry.length()>0){
					counterCorrect++;
					parseYoutubeVentryPlayList(myEntry);
					myEntry = extractVentryFromYoutubePlaylist(mySrc, mit); 
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as the playlist search with video markers; for page 2 the URL ends in &page=2, and
	 * the first scan is limited to the id="search-results ... </ol> slice.
	 */
	public void youtubeSearch(String inWhat){
		try{
			if(!mCancel){
				mStatus = ONYOUTUBE;

				String YoutubeSearch = "http://www.youtube.com/results?search_query=";
				YoutubeSearch = YoutubeSearch.concat(utils.ReplaceChar(inWhat)).concat("&page=");
				
				YoutubeSearch = YoutubeSearch.concat(Integer.toString(mPage));
				String mySrc = utils.rGetString(getUrlString(YoutubeSearch), "id=\"search-results", "</ol>");
				mit = 0;
				String myEntry = "";
				myEntry = extractVentryFromYoutube(mySrc, mit); 			
				if(myEntry.length()==0){
					mySrc = getUrlStringOldVersion(YoutubeSearch);
					mit = 0;
					myEntry = "";
					myEntry = extractVentryFromYoutube(mySrc, mit); 
				} 
				int counterCorrect = 0;
				while (myEntry.length()>0){
					counterCorrect++;
					parseYoutubeVentry(myEntry);
					myEntry = extractVentryFromYoutube(mySrc, mit); 
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void parseYoutubeVentryPlayList(String inVentry){
		try{
			VideoUint newEntry = new VideoUint();

			// The playlist link is built from the data-context-item-id attribute of the entry.
			newEntry.setUrl("http://www.youtube.com/playlist?list=" + utils.rGetString(inVentry, "data-context-item-id=\"", "\""));
			newEntry.setThumbs("http:" + utils.rGetString(inVentry, "<img src=\"", "\""));
			// When the img src contains that gif name, the thumb attribute is used instead.
			if(utils.checkStrExist(newEntry.getThumbs(), "pixel-vfl3z5WfW.gif"))
				newEntry.setThumbs("http:" + utils.rGetString(inVentry, "thumb=\"", "\""));
			
			String tmpTitle = utils.rGetString(inVentry, "data-context-item-title=\"", "\"");
			newEntry.setTitle(tmpTitle);
			// Titles are cleaned in two passes: relpaceUnWantedString first, then formatTitle on
			// its result.
			newEntry.setTitle(utils.relpaceUnWantedString(newEntry.getTitle()));
			String tmpFormat = newEntry.getTitle();
			tmpFormat = utils.formatTitle(tmpFormat);
			newEntry.setTitle(tmpFormat);
			// Playlists get fixed values here: description ###PLAYLIST###, empty views, and a
			// track count such as "12 Tracks" in the duration field.
			newEntry.setDescription("###PLAYLIST###");
			newEntry.setViews("");
			newEntry.setDuration(utils.rGetString(inVentry, "data-context-item-count=\"", "\"") + " Tracks");
			newEntry.setDateAdded("...");
			// Index is 1-based over the whole list, so with 20 entries already held this one gets
			// 21.
			newEntry.setIndex(m_VideoFound.size()+1);
			newEntry.siteSource = 0;
			m_VideoFound.add(newEntry);
			
		} catch (Exception E){
			E.printStackTrace();
		}
	}
	
	private void parseYoutubeVentryFromPlaylist(String inVentry){
		try{
			VideoUint newEntry = new VideoUint();

			// The href is cut at the first &amp;, so only the path and the query part before it
			// are kept.
			newEntry.setUrl("http://www.youtube.com" + utils.rGetString(inVentry, "href=\"", "&amp;"));
			newEntry.setThumbs("http:" + utils.rGetString(inVentry, "src=\"", "\""));
			if(utils.checkStrExist(newEntry.getThumbs(), "pixel-vfl3z5WfW.gif"))
				newEntry.setThumbs("http:" + utils.rGetString(inVentry, "thumb=\"", "\""));
			
			String tmpTitle = utils.rGetString(inVentry, "title=\"", "\"");
			newEntry.setTitle(tmpTitle);
			newEntry.setTitle(utils.relpaceUnWantedString(newEntry.getTitle()));
			String tmpFormat = newEntry.getTitle();
			tmpFormat = utils.formatTitle(tmpFormat);
			newEntry.setTitle(tmpFormat);
			newEntry.setDescription("");
			String temp = "";
			newEntry.setViews(temp);
			temp = utils.rGetString(inVentry, "video-time\">", "</");
			newEntry.setDuration(temp);
			// The date is the text after the first </span> and before the next <span, inside the
			// stretch between the first two metadata-separator markers.
			temp = utils.rGetString(inVentry, "metadata-separator", "metadata-separator");
			temp = utils.rGetString(temp, "</span>", "<span");
			// clear garbage
			for(int i = 1; i <= 31; i++){
				temp = temp.replace(String.valueOf((char)i), "");
			}
			temp = temp.trim();
			
			newEntry.setDateAdded(temp);
			newEntry.setIndex(m_VideoFound.size()+1);
			newEntry.siteSource = 0;
			m_VideoFound.add(newEntry);
			
		} catch (Exception E){
			E.printStackTrace();
		}
	}
	
	private void parseYoutubeVentry(String inVentry){
		try{
			VideoUint newEntry = new VideoUint();

			newEntry.setUrl("http://www.youtube.com" + utils.rGetString(inVentry, "href=\"", "\""));
			newEntry.setThumbs("http:" + utils.rGetString(inVentry, "src=\"", "\""));
			if(utils.checkStrExist(newEntry.getThumbs(), "pixel-vfl3z5WfW.gif"))
				newEntry.setThumbs("http:" + utils.rGetString(inVentry, "thumb=\"", "\""));
			// The title attribute is read only inside the yt-uix-tile-link anchor, so other title
			// attributes in the entry are not picked up.
			newEntry.setTitle(utils.rGetString(utils.rGetString(inVentry, "yt-uix-tile-link", "</a>"), "title=\"", "\""));
			newEntry.setTitle(utils.relpaceUnWantedString(newEntry.getTitle()));
			String tmpFormat = newEntry.getTitle();
			tmpFormat = utils.formatTitle(tmpFormat);
			newEntry.setTitle(tmpFormat);
			// Description is the text after dir="ltr"> up to the next tag, inside the
			// yt-lockup2-description block.
			String description = utils.rGetString(utils.rGetString(inVentry, "yt-lockup2-description", "p>"), "dir=\"ltr\">", "<");
			newEntry.setDescription(description);
			newEntry.setDescription(utils.relpaceUnWantedString(newEntry.getDescription()));
			// Views come from the data-context-item-views attribute, trimmed but otherwise as
			// written on the page.
			String temp = utils.rGetString(inVentry, "data-context-item-views=\"", "\"");
			temp = temp.trim();
			newEntry.setViews(temp);
			temp = utils.rGetString(inVentry, "video-time\">", "</");
			newEntry.setDuration(temp);
			temp = utils.rGetString(inVentry, "metadata-separator", "metadata-separator");
			temp = utils.rGetString(temp, "</span>", "<span");
			// clear garbage
			for(int i = 1; i <= 31; i++){
				temp = temp.replace(String.valueOf((char)i), "");
			}
			temp = temp.trim();
			
			newEntry.setDateAdded(temp);
			newEntry.setIndex(m_VideoFound.size()+1);
			newEntry.siteSource = 0;
			m_VideoFound.add(newEntry);
			
		} catch (Exception E){
			E.printStackTrace();
		}
	}
	
	public void googleSearch(String inWhat){
		try{
			if(!mCancel){
				mStatus = ONGOOGLE;

				String GoogleSearch = "http://www.google.com/search?q=";
				GoogleSearch = GoogleSearch.concat(utils.ReplaceChar(inWhat)).concat("+site%3Agoogle.com&tbm=vid&tbo=p&source=vgc&num=");
				// The result offset is (page - 1) * 10: page 1 gives 0, page 3 gives 20.
				GoogleSearch = GoogleSearch.concat(Integer.toString((mPage-1)*10));
				// A failed fetch returns null here, so the first indexOf throws and the catch
				// below ends this source.
				String mySrc = getUrlString(GoogleSearch);
				mit = 0;
				String myEntry = "";
				myEntry = extractVentryFromGoogle(mySrc, mit); 			
				while (myEntry.length()>0){
					parseGoogleVentry(myEntry);
					myEntry = extractVentryFromGoogle(mySrc, mit); 
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void parseGoogleVentry(String inVentry){
		try{
			VideoUint newEntry = new VideoUint();
			newEntry.setUrl(utils.rGetString(inVentry, "<h3 class=\"r\"><a href=\"", "\""));
			newEntry.setThumbs(utils.relpaceUnWantedString(utils.rGetString(inVentry, "<img src=\"", "\"")));
			newEntry.setTitle(utils.formatTitle(utils.relpaceUnWantedString(utils.rGetString(inVentry, "title=\"", "\""))));
			// Title fallbacks in order: the title attribute, the anchor text after return rwt(
			// inside the h3, then the text from <em> to </a>.
			if("".equals(newEntry.getTitle().trim()))
				newEntry.setTitle(utils.formatTitle(utils.relpaceUnWantedString(utils.rGetString(utils.rGetString(inVentry, "return rwt(", "</h3>"), ">", "</a>"))));
			if("".equals(newEntry.getTitle().trim()))
				newEntry.setTitle(utils.formatTitle(utils.relpaceUnWantedString(utils.rGetString(inVentry, "<em>", "</a>"))));
			// Description is the text between the first <br> and the next <br inside the nobr ...
			// </div> block.
			newEntry.setDescription(utils.rGetString(utils.rGetString(inVentry, "nobr>", "</div>"), "<br>", "<br"));
			newEntry.setDescription(utils.relpaceUnWantedString(newEntry.getDescription()));
			newEntry.setDuration(utils.rGetString(inVentry, "</span> - <span class=nobr>", "</span> "));
			newEntry.setViews("n/a");
			utils.rGetString(inVentry, "nobr>", "span");
			newEntry.setDateAdded(utils.rGetString(inVentry, "nobr>", "</span"));
			newEntry.setIndex(m_VideoFound.size()+1);
			newEntry.siteSource = 1;
			m_VideoFound.add(newEntry);
		} catch (Exception E){
			E.printStackTrace();
		}
	}
	
	public void dailySearch(String inWhat){
		try{
			if(!mCancel){
				mStatus = ONDAILY;

				String DailySearch = "http://www.dailymotion.com/en/relevance/search/";
				// Query and page become path segments, for page 2 ending in /2.
				DailySearch = DailySearch.concat(utils.ReplaceChar(inWhat));
				DailySearch = DailySearch.concat("/" + Integer.toString(mPage));
				String mySrc = getUrlString(DailySearch);
				
				mit = 0;
				String myEntry = "";
				// Start and stop markers are the same, so each entry runs up to the next marker;
				// the text after the last marker is not returned as an entry.
				myEntry = extractVentryFromAll(mySrc, mit, "dmpi_video_item dmpi_video_listitem", "dmpi_video_item dmpi_video_listitem"); 			
				while (myEntry.length()>0){
					parseDailyVentry(myEntry);
					myEntry = extractVentryFromAll(mySrc, mit, "dmpi_video_item dmpi_video_listitem", "dmpi_video_item dmpi_video_listitem"); 
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void parseDailyVentry(String inVentry){
		try{
			VideoUint newEntry = new VideoUint();

			newEntry.setUrl("http://www.dailymotion.com" + utils.rGetString(inVentry, "href=\"", "\""));
			newEntry.setThumbs(utils.rGetString(inVentry, "data-src=\"", "\""));
			newEntry.setTitle(utils.rGetString(utils.rGetString(inVentry, "dmpi_video_title", "/a>"), "\" >", "<"));
			newEntry.setTitle(utils.relpaceUnWantedString(newEntry.getTitle()));
			String tmpFormat = newEntry.getTitle();
			tmpFormat = utils.formatTitle(tmpFormat);
			newEntry.setTitle(tmpFormat);
			String tempStr = utils.rGetString(inVentry, "description foreground\"><div>", "/div>");
			newEntry.setDescription(tempStr);
			newEntry.setDescription(utils.relpaceUnWantedString(newEntry.getDescription()));
			newEntry.setDuration(utils.rGetString(inVentry, "class=\"duration\">", "<"));
			newEntry.setViews(utils.rGetString(inVentry, "video_views_value\">", "<"));
			newEntry.setDateAdded(utils.rGetString(inVentry, "dmco_date\">", "<"));
			newEntry.setIndex(m_VideoFound.size()+1);
			newEntry.siteSource = 2;
			m_VideoFound.add(newEntry);
			
		} catch (Exception E){
			E.printStackTrace();
		}
	}
	
	public void metacafeSearch(String inWhat){
		try{
			if(!mCancel){
				mStatus = ONMETACAFE;

				String metacafeSearch = "http://www.metacafe.com/topics/";
				metacafeSearch = metacafeSearch.concat(utils.ReplaceChar(inWhat));
				// Page 3 gives a URL ending in /page-3/.
				metacafeSearch = metacafeSearch.concat("/page-" + Integer.toString(mPage)).concat("/");
				String mySrc = getUrlString(metacafeSearch);
				mit = 0;
				String myEntry = "";
				// Start and stop markers differ, so after each entry the cursor moves past its
				// </li>.
				myEntry = extractVentryFromAll(mySrc, mit, "<li id=\"i1_", "</li>"); 			
				int counterCorrect = 0;
				while (myEntry.length()>0){
					counterCorrect++;
					parseMetacafeVentry(myEntry);
					myEntry = extractVentryFromAll(mySrc, mit, "<li id=\"i1_", "</li>"); 
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void parseMetacafeVentry(String inVentry){
		try{
			VideoUint newEntry = new VideoUint();

			newEntry.setUrl("http://www.metacafe.com" + utils.rGetString(inVentry, "href=\"", "\""));
			newEntry.setThumbs(utils.rGetString(inVentry, "<img src=\"", "\""));
			newEntry.setTitle(utils.rGetString(inVentry, "title=\"", "\""));
			newEntry.setTitle(utils.formatTitle(utils.relpaceUnWantedString(newEntry.getTitle())));
			newEntry.setDescription(utils.relpaceUnWantedString(utils.rGetString(inVentry, "<p class=\"ItemInfo\">", "</p>")));
			newEntry.setDuration(utils.rGetString(inVentry, "<span>", "</span>").trim());
			// Text before Views is trimmed and " Views" is added back, so " 1,234 Views" becomes
			// "1,234 Views".
			newEntry.setViews(utils.rGetString(inVentry, "<p class=\"ItemStats\">", "Views").trim().concat(" Views"));
			newEntry.setDateAdded(utils.rGetString(inVentry, "Added ", "By"));
			newEntry.setIndex(m_VideoFound.size()+1);
			newEntry.siteSource = 3;
			m_VideoFound.add(newEntry);
			
		} catch (Exception E){
			E.printStackTrace();
		}
	}

	/**
	 * Returns null when utils throws an IOException; other exceptions propagate to the caller.
	 */
	public String getUrlString(String inText) {
		String myResultPage = null;
        
        try{
        	myResultPage = utils.getSourceURL(inText);
        } catch (IOException E){
        	E.printStackTrace();
        }
        return myResultPage;
	}
	
    /**
     * Second fetch path that bypasses utils. Any failure, including a response with no entity,
     * returns the fixed text "Can't connect to host", which holds none of the entry markers, so
     * the scan finds nothing.
     */
    public String getUrlStringOldVersion(String url) throws IOException {
        InputStream content;
        try {
                HttpClient httpclient = new DefaultHttpClient();    
                // Prepare a request object
                httpclient.getConnectionManager().closeExpiredConnections();
                HttpGet httpget = new HttpGet(url); 
                // Execute the request
                HttpResponse response;
                response = httpclient.execute(httpget);
                // Get hold of the response entity
                HttpEntity entity = response.getEntity();
                content = entity.getContent();

        } catch (Exception e) {
                e.printStackTrace();
                return "Can't connect to host";
        }

        // The content stream is closed by convertStreamToString once it has been read.
        return convertStreamToString(content);
    }
    
    /**
     * Decodes the stream as UTF-8 whatever the response says and returns "" for a null stream.
     * Each line gets "\n" appended, so \r\n endings become \n and the result ends in \n.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        String Result = "";
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            Result = sb.toString();
        }
        return Result;
    }
    
	/**
	 * Entry is the text after a video-index marker up to the next "button". The cursor is left at
	 * that stop word, so the next search starts there.
	 */
	private String extractVentryFromPlaylistPage(String URL, int starter)
	{
		String StartStr = "video-index";
		String StopStr = "button";
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;
		// A starter at or beyond the end of the text makes indexOf return -1, which ends the scan.
		int iterateur = URL.indexOf(StartStr, starter);
		if (iterateur >= 0)
		{
			EntryStart = iterateur + StartStr.length();
			entryStartFound = true;
		}
		if (entryStartFound) 
		{
			iterateur = URL.indexOf(StopStr, EntryStart);
			if (iterateur >= 0)
			{
				EntryEnd = iterateur;
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound)
		{
			mit = EntryEnd;
			return URL.substring(EntryStart, EntryEnd);
		}
		else
		{
			mit = URL.length();
			return "";
		}
	}
	
	private String extractVentryFromYoutubePlaylist(String URL, int starter)
	{
		String StartStr = "yt-grid-box playlist";
		String StopStr = "snippet-videos";
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;
		int iterateur = URL.indexOf(StartStr, starter);
		if (iterateur >= 0)
		{
			// Skips 16 characters from the match start, four fewer than the 20-character marker,
			// so each entry begins with the marker's last four characters, "list".
			EntryStart = iterateur + 16;
			entryStartFound = true;
		}
		if (entryStartFound) 
		{
			iterateur = URL.indexOf(StopStr, EntryStart);
			if (iterateur >= 0)
			{
				EntryEnd = iterateur;
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound)
		{
			mit = EntryEnd;
			return URL.substring(EntryStart, EntryEnd);
		}
		else
		{
			mit = URL.length();
			return "";
		}
	}
	
	private String extractVentryFromYoutube(String URL, int starter)
	{
		String StartStr = "yt-lockup clearfix";
		String StopStr = "yt-lockup clearfix";
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;
		int iterateur = URL.indexOf(StartStr, starter);
		if (iterateur >= 0)
		{
			// A fixed 44-character skip past the match start that does not follow StartStr's
			// length. Start and stop markers are the same, so each entry runs up to the next one,
			// and the last one to the end of the list.
			EntryStart = iterateur + 44;
			entryStartFound = true;
		}
		if (entryStartFound) 
		{
			iterateur = URL.indexOf(StopStr, EntryStart);
			if (iterateur >= 0)
			{
				EntryEnd = iterateur;
				entryEndFound = true;
			}
			else
			{
				EntryEnd = URL.length();
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound)
		{
			// If the final marker lies less than 44 characters from the end, EntryStart passes the
			// length and substring throws; the caller's catch then ends that scan.
			mit = EntryEnd;
			return URL.substring(EntryStart, EntryEnd);
		}
		else
		{
			mit = URL.length();
			return "";
		}
	}

	private String extractVentryFromGoogle(String URL, int starter)
	{
		// Entry runs from just after the li videobox marker to the next </table>.
		String StartStr = "<li class=\"g videobox\" style=\"position:relative\">";
		String StopStr = "</table>";
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;
		int iterateur = URL.indexOf(StartStr, starter);
		if (iterateur >= 0)
		{
			EntryStart = iterateur + StartStr.length();
			entryStartFound = true;
		}
		if (entryStartFound) 
		{
			iterateur = URL.indexOf(StopStr, EntryStart);
			if (iterateur >= 0)
			{
				EntryEnd = iterateur;
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound)
		{
			// Cursor moves past </table>, so the next search starts after the end of this entry.
			mit = EntryEnd + StopStr.length();
			return URL.substring(EntryStart, EntryEnd);
		}
		else
		{
			mit = URL.length();
			return "";
		}
	}
	
	private String extractVentryFromDaily(String URL, int starter)
	{
		String StartStr = "class=\"dmpi_video_item";
		String StopStr = "class=\"dmpi_video_item";
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;
		int iterateur = URL.indexOf(StartStr, starter);
		if (iterateur >= 0)
		{
			EntryStart = iterateur + StartStr.length();
			entryStartFound = true;
		}
		if (entryStartFound) 
		{
			iterateur = URL.indexOf(StopStr, EntryStart);
			if (iterateur >= 0)
			{
				EntryEnd = iterateur;
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound)
		{
			mit = EntryEnd;
			return URL.substring(EntryStart, EntryEnd);
		}
		else
		{
			mit = URL.length();
			return "";
		}
	}
		
	/**
	 * Generic cutter used by Dailymotion and Metacafe. It returns the text between strStart and
	 * the next strEnd found at or after starter, and returns "" with the cursor at the page end
	 * when either marker is missing.
	 */
	private String extractVentryFromAll(String URL, int starter, String strStart, String strEnd)
	{
		String StartStr = strStart;
		String StopStr = strEnd;
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;
		int iterateur = URL.indexOf(StartStr, starter);
		if (iterateur >= 0)
		{
			EntryStart = iterateur + StartStr.length();
			entryStartFound = true;
		}
		if (entryStartFound) 
		{
			iterateur = URL.indexOf(StopStr, EntryStart);
			if (iterateur >= 0)
			{
				EntryEnd = iterateur;
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound)
		{
			// This compares references, not contents. Dailymotion passes the same literal twice,
			// and Java interns equal literals, so it takes the first branch and the cursor stays
			// on the stop marker, which then starts the next entry.
			if(strStart == strEnd){
				mit = EntryEnd;
			} else {
				mit = EntryEnd + StopStr.length();
			}
			return URL.substring(EntryStart, EntryEnd);
		}
		else
		{
			mit = URL.length();
			return "";
		}
	}
}
