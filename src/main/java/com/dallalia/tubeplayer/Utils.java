/*
 * Static playlist helpers: one sums song durations into an HH:MM:SS string, and the other builds a
 * temporary name from the current time.
 */
package com.dallalia.tubeplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Utils {
	private Utils() {
		
	}

	/**
	 * Each duration is split on colons and read as H:M:S, M:S or S, then added to a running total
	 * in seconds. For example, "1:30" and "45" give 135 s, which is 0 h, 2 min and 15 s, so the
	 * result is "00:02:15". A part that is not a number makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static String getPlaylistDuration(ArrayList<Song> lstSongs) {
		int hours=0;
		int minutes=0;
		int secondes=0;
		int secondesTotal=0;
		for (int i=0;i<lstSongs.size();i++) {
			String[] splitedDuration=lstSongs.get(i).getSongDuration().split(":");

			if (splitedDuration.length==3) {
				hours=Integer.valueOf(splitedDuration[0]);
				minutes=Integer.valueOf(splitedDuration[1]);
				secondes=Integer.valueOf(splitedDuration[2]);
			}
			else if (splitedDuration.length==2) {
				hours=0;
				minutes=Integer.valueOf(splitedDuration[0]);
				secondes=Integer.valueOf(splitedDuration[1]);
			}
			else if (splitedDuration.length==1) {
				hours=0;
				minutes=0;
				secondes=Integer.valueOf(splitedDuration[0]);
			}
			secondesTotal+=(minutes*60)+secondes+(hours*3600);//Total secondes : number of secondes
		}

		hours=secondesTotal/3600;
		minutes=(secondesTotal%3600)/60;
		secondes=(secondesTotal%3600)%60;

		String sHour=String.valueOf(hours);
		String sMinutes=String.valueOf(minutes);
		String sSecondes=String.valueOf(secondes);

		if (sHour.length()==1) { sHour="0"+sHour; }
		if (sMinutes.length()==1) { sMinutes="0"+sMinutes; }
		if (sSecondes.length()==1) { sSecondes="0"+sSecondes; }

		return sHour+":"+sMinutes+":"+sSecondes;
	}
	
	/**
	 * Two calls within the same millisecond return the same name.
	 */
	public static String getTmpPlaylistName(String extension) {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return sdf.format(new Date())+extension;
	}
}
