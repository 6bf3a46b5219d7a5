/*
 * A plain holder for one search result's URL, thumbnail, title, description, views, duration, date
 * and index, all stored as given.
 */
package com.dallalia.tubeplayer;

/**
 * One search result (a video or a playlist) scraped by Searcher.
 */
public class VideoUint {
	private String url;
	private String thumbs;
	private String title;
	private String description;
	/**
	 * Views, date added and index can be set but have no getters in this class.
	 */
	private String views;
	private String duration;
	private String dateAdded;
	private int index;
	/**
	 * 0 YouTube, 1 Google, 2 Dailymotion, 3 Metacafe.
	 */
	public int siteSource;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public String getThumbs() { return thumbs; }
	public void setThumbs(String thumbs) { this.thumbs = thumbs; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public void setViews(String views) { this.views = views; }

	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }

	public void setDateAdded(String dateAdded) { this.dateAdded = dateAdded; }

	public void setIndex(int index) { this.index = index; }
}
