/*
 * Downloads one byte range of a remote file over HTTP into a direct ByteBuffer and records the
 * outcome in flags. The caller sets mFileLocation, offsetChunk and bufferSize first. It then
 * either runs the class as an AsyncTask, so doInBackground reads on a worker thread, or calls
 * downloadChunk to do the same work on its own thread. Both paths replace chunkBuffer, rewind it
 * to position 0, and set mDlDone and mDlFail for the caller to check.
 */
package com.dallalia.tubeplayer.Demuxer;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class songPacket extends AsyncTask<Void, Integer, Void>{

	String mFileLocation;
	boolean mDlStarted = false;
	/**
	 * Set once the stream has been read to its end, even on a short transfer, so callers must also
	 * check mDlFail; an exception leaves it unchanged.
	 */
	public boolean mDlDone = false;
	boolean mDlFail = false;
	public boolean finishedAndRady = false;

	public ByteBuffer chunkBuffer;
	
	/**
	 * The request asks for bufferSize+1 bytes because the range end is inclusive: offsetChunk 1000
	 * and bufferSize 4095 give "bytes=1000-5095", which is 4096 bytes.
	 */
	int bufferSize = 0;
	int offsetChunk = 0;
	public int sampleInChunk = 0;
	public boolean proceed = false;
	public int indexSample=0;
	public int offsetInDestFile=0;

	@Override
	protected Void doInBackground(Void... arg0) {
		try {

			mDlFail = false;
			mDlStarted = true;

			// prepare connection
			URL urlInfo = new URL(mFileLocation);
			
			URLConnection conn;
			conn = urlInfo.openConnection();
			conn.setConnectTimeout(15000);
			conn.setDefaultUseCaches(false);
			// HTTP range ends are inclusive, so this span covers bufferSize+1 bytes.
			String rangeStr = "bytes=" + String.valueOf(offsetChunk) + "-" + String.valueOf(offsetChunk+bufferSize);
			conn.setRequestProperty ("Range", rangeStr);
			conn.connect();
			
			@SuppressWarnings("unused")
			int statusCode = ((HttpURLConnection)conn).getResponseCode();
			conn.getContentLength();
			
			InputStream is = conn.getInputStream();
			
			// prepare chunk buffer
			if(chunkBuffer!=null) chunkBuffer = null;
			// One byte more than bufferSize, to fit the inclusive range; direct and in native
			// order.
			chunkBuffer = ByteBuffer.allocateDirect(bufferSize+1);
			chunkBuffer.order(ByteOrder.nativeOrder());
			chunkBuffer.position(0);

			// start processing
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			long realBytesRead = 0;
			// Copies in blocks of up to 1024 bytes. A block that would push past capacity is
			// skipped whole rather than split, so put never overflows, and any surplus bytes from
			// the server are still drained from the stream.
			while ((bytesRead = is.read(buffer)) != -1)
			{
				realBytesRead += bytesRead;
				if(realBytesRead > bufferSize+1) continue; // reading redundant data from stream
				if(chunkBuffer.position()+bytesRead > bufferSize+1) continue; // reading redundant data from stream
				chunkBuffer.put(buffer, 0, bytesRead);
			}
			is.close();
			// Rewind so consumers read the chunk from its first byte.
			chunkBuffer.position(0);
			
			// A transfer shorter than the requested range counts as a failure.
			if(realBytesRead >= bufferSize+1) mDlFail = false;
			else mDlFail = true;
			mDlDone = true;
		
		} catch (MalformedURLException e) {
			mDlFail = true;
			e.printStackTrace();
		} catch (IOException e) {
			mDlFail = true;
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Does the same work as doInBackground but blocks the calling thread, and sets no connect
	 * timeout.
	 */
	public void downloadChunk(){

			try {

			mDlFail = false;
			mDlStarted = true;

			// prepare connection
			URL urlInfo = new URL(mFileLocation);
			URLConnection conn;
			conn = urlInfo.openConnection();
			conn.setDefaultUseCaches(false);
			String rangeStr = "bytes=" + String.valueOf(offsetChunk) + "-" + String.valueOf(offsetChunk+bufferSize);
			conn.setRequestProperty ("Range", rangeStr);
			conn.connect();
			@SuppressWarnings("unused")
			int statusCode = ((HttpURLConnection)conn).getResponseCode();
			conn.getContentLength();

			InputStream is = conn.getInputStream();

			// prepare chunk buffer
			chunkBuffer = ByteBuffer.allocateDirect(bufferSize+1);
			chunkBuffer.order(ByteOrder.nativeOrder());

			// start processing
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			long realBytesRead = 0;
			while ((bytesRead = is.read(buffer)) != -1)
			{
				realBytesRead += bytesRead;
				if(realBytesRead > bufferSize+1) continue; // reading redundant data from stream
				if(chunkBuffer.position()+bytesRead > bufferSize+1) continue; // reading redundant data from stream
				chunkBuffer.put(buffer, 0, bytesRead);
			}
			is.close();
			chunkBuffer.position(0);

			// As in the background download, success means the whole range arrived.
			if(realBytesRead >= bufferSize+1) mDlFail = false;
			else mDlFail = true;
			mDlDone = true;

			} catch (MalformedURLException e) {
				{
				mDlFail = true;
				e.printStackTrace();}
			} catch (IOException e) {
				mDlFail = true;
				e.printStackTrace();
			}			
		}
		
	}
