package com.dallalia.tubeplayer;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Process-wide playback state and formatting/download helpers, shared through static fields.
 */
public class functions  {

	public static Bitmap mBitmapAlbum;
	public static String mCurrFileName = "";

    public static Iplayersrv mPublicService = null;
    public static ImageLoader imageLoader;

    public static ArrayList<Song> currentPlaylist; //Stores the current playlist

    public static int posCurrentSong=0; // Stores the position of Current Song
    public static boolean isCurrentlaylistModified = false; // Stores the boolean value if the playlist is modified

    public static boolean isCurrentTrackChanged=false; // Stores the boolean value if the current track is changed
    public static boolean isStopped=false; // Sets the value true when playback is stopped.
    public static boolean isPlaylistCleared=false;// Sets the value true when playlist is cleared.

	/**
	 * Converts milliseconds to "MM:SS". Minutes are taken modulo 60 and hours are not printed, so
	 * 125,000 ms gives "02:05".
	 */
	public static String toTime(int time) {

		time = time / 1000;
		int minutes = time / 60;
		int hours = minutes / 60;

		time = time % 60;
		minutes = minutes % 60;

		return String.format("%02d:%02d",minutes,time);
	}

    /**
     * Reads the whole file into memory as characters, using the platform default charset through
     * FileReader.
     */
    public static String readFileAsString(String filePath) throws IOException{

        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));

        char[] buf = new char[1024];
        int numRead=0;

        while((numRead=reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }

        reader.close();

        return fileData.toString();
    }

    public static final long MILLISECONDS_IN_A_SECOND = 1000;
    public static final long SECONDS_IN_A_MINUTE      = 60;
    public static final long MINUTES_IN_AN_HOUR       = 60;
    public static final long HOURS_IN_A_DAY           = 24;
    public static final long DAYS_IN_A_YEAR           = 365;

    public static final long ONE_MILLISECOND = 1;
    public static final long ONE_SECOND      = ONE_MILLISECOND * MILLISECONDS_IN_A_SECOND;
    public static final long ONE_MINUTE      = ONE_SECOND      * SECONDS_IN_A_MINUTE;
    public static final long ONE_HOUR        = ONE_MINUTE      * MINUTES_IN_AN_HOUR;
    /**
     * ONE_DAY works out to 86,400,000 ms.
     */
    public static final long ONE_DAY         = ONE_HOUR        * HOURS_IN_A_DAY;

    /**
     * Formats milliseconds in human-readable form.  This method is not internationalized.
     *
     * @param  n is the number of milliseconds
     * @return a human-readable formatting as a String, empty if n is null
     */
    public static String formatHMSM(Number n) {
        // Stays empty when n is null.
        String res = "";
        if (n != null) {
            // Splits by successive division. For 3,723,456 ms that gives h=1, m=2, s=3, ms=456,
            // printed as "01:02:03.456". A year counts as 365 days.
            long i = n.longValue() / ONE_MILLISECOND;
            int  ms = (int)(i % MILLISECONDS_IN_A_SECOND);
            i /= MILLISECONDS_IN_A_SECOND;
            int  s  = (int)(i % SECONDS_IN_A_MINUTE);
            i /= SECONDS_IN_A_MINUTE;
            int  m  = (int)(i % MINUTES_IN_AN_HOUR);
            i /= MINUTES_IN_AN_HOUR;
            int  h  = (int)(i % HOURS_IN_A_DAY);
            i /= HOURS_IN_A_DAY;
            int  d  = (int)(i % DAYS_IN_A_YEAR);
            i /= DAYS_IN_A_YEAR;
            int  y  = (int)i;
            if (h == 0 && d == 0 && y == 0)
                res = String.format("%02d:%02d.%03d", m, s, ms);
            else if (d == 0 && y == 0)
                res = String.format("%02d:%02d:%02d.%03d", h, m, s, ms);
            else if (y == 0)
                res = String.format("%ddays %02d:%02d:%02d.%03d", d, h, m, s, ms);
            else
                res = String.format("%dyrs %ddays %02dh%02dm%02ds", y, d, h, m, s);
        }
        return res;
    }

    /**
     * Formats milliseconds in human-readable form.  This method is not internationalized.
     *
     * @param  n is the number of milliseconds
     * @return a human-readable formatting as a String, empty if n is null
     */
    public static String formatHMSM2(Number n) {
        String res = "";
        if (n != null) {
            // Same split as formatHMSM. Below a day, milliseconds are dropped, so 62,500 ms gives
            // "01:02".
            long i = n.longValue() / ONE_MILLISECOND;
            int  ms = (int)(i % MILLISECONDS_IN_A_SECOND);
            i /= MILLISECONDS_IN_A_SECOND;
            int  s  = (int)(i % SECONDS_IN_A_MINUTE);
            i /= SECONDS_IN_A_MINUTE;
            int  m  = (int)(i % MINUTES_IN_AN_HOUR);
            i /= MINUTES_IN_AN_HOUR;
            int  h  = (int)(i % HOURS_IN_A_DAY);
            i /= HOURS_IN_A_DAY;
            int  d  = (int)(i % DAYS_IN_A_YEAR);
            i /= DAYS_IN_A_YEAR;
            int  y  = (int)i;
            if (h == 0 && d == 0 && y == 0)
                res = String.format("%02d:%02d", m, s);
            else if (d == 0 && y == 0)
                res = String.format("%02d:%02d:%02d", h, m, s);
            else if (y == 0)
                res = String.format("%ddays %02d:%02d:%02d.%03d", d, h, m, s, ms);
            else
                res = String.format("%dyrs %ddays %02dh%02dm%02ds", y, d, h, m, s);
        }
        return res;
    }
    
    /**
     * Fetches bytes BytesStart to bytesEnd, both inclusive, with an HTTP Range request.
     * inFileLocation must be an http or https URL because the connection is cast to
     * HttpURLConnection. Returns null on a malformed URL or an I/O error.
     */
    public static ByteBuffer downloadFile(String inFileLocation, int BytesStart, int bytesEnd)
    {

    	ByteBuffer byteBufferFileBuffer = null;
         URLConnection ucon=null;
        
         try {
          URL url = new URL(inFileLocation);
          ucon = url.openConnection();
          ucon.setDefaultUseCaches(false);
          ucon.setRequestProperty("Range", "bytes=" + String.valueOf(BytesStart) + "-" + String.valueOf(bytesEnd));
          ucon.connect();
          HttpURLConnection httpConnection = (HttpURLConnection) ucon;
          int iHTTPResponse = httpConnection.getResponseCode(); // 200 or 206 for OK

          int bufferLen = 1024;  //make to hold 1024 bytes at a time.
          byte[] dataBuffer = new byte[bufferLen];
          
          
          // Read bytes to the Buffer until there is nothing more to read(-1).
          long iFileAmount = ucon.getContentLength();
          // The buffer is sized from the requested range, not from the Content-Length header.
          iFileAmount = bytesEnd-BytesStart;
          InputStream is = ucon.getInputStream();

          	// The +1 accounts for the inclusive range end, so 0-1023 allocates 1024 bytes. Native
          	// order matches the direct buffer's use by native code.
          	byteBufferFileBuffer = ByteBuffer.allocateDirect((int) iFileAmount+1);
          	byteBufferFileBuffer.order(ByteOrder.nativeOrder());

          byteBufferFileBuffer.position(0);
          int size = 0;
          long tempPos=0;
          while ((size =  is.read(dataBuffer)) != -1) {
           tempPos +=size;
           // chunks that would overflow the requested range are skipped, the stream is still drained
           if (tempPos <= iFileAmount+1 && byteBufferFileBuffer.position() + size <= iFileAmount+1) {
        	   byteBufferFileBuffer.put(dataBuffer, 0, size);
           }
         }
         is.close();

         	// Rewinds for the caller. The limit stays at capacity, so a shorter response leaves
         	// zero bytes at the end of the direct buffer.
         	byteBufferFileBuffer.position(0);
         
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
         
      return byteBufferFileBuffer;
    }
}
