/*
 * Downloads one video's audio track in the background and rebuilds it as an ADTS AAC file,
 * publishing progress through volatile public fields that other code polls. The constructor's
 * thread runs readInfo, readHeader and download in that order, and each step needs what the one
 * before it set: first mMediaUrl, then the sample table and the packet list. Packets are fetched
 * on a pool and written under the object's lock, so they may land out of order while each frame
 * still goes to its precomputed offset. Any exception on the setup thread, or a packet that runs
 * out of tries, sets bFatalError.
 */
package com.dallalia.tubeplayer.Demuxer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dallalia.tubeplayer.Constantes;
import com.dallalia.tubeplayer.functions;
import com.dallalia.tubeplayer.soundfile.CheapAAC;
import com.dallalia.videodownloader.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jcodec.codecs.aac.AACUtils;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.ChunkOffsets64Box;
import org.jcodec.containers.mp4.boxes.ChunkOffsetsBox;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleSizesBox;
import org.jcodec.containers.mp4.boxes.SampleToChunkBox;
import org.jcodec.containers.mp4.boxes.TrakBox;

/**
 * Streams a video's audio into Constantes.CACHE_FILE as ADTS AAC, in its own threads, filling the
 * fields playersrv polls, in this order: the video's info and thumbnail; the MP4 header (moov), from
 * which the audio track's sample table splits the whole download into songPackets; then the
 * packets, Constantes.NUM_THREAD_DOWNLOAD at a time, each one's AAC frames written with an ADTS
 * header at its place in the cache file.
 */
public class youtube {
	/** Tries of one packet before the download counts as failed. */
	static final int MAX_TRIES = 3;

	public String mFileLocation;
	/**
	 * Set by any failed step. Once it is true, packet workers stop retrying and streamComplete is
	 * not set.
	 */
	public volatile boolean bFatalError = false;
	public volatile boolean bshowErrorBuffering = false;
	/**
	 * Becomes PROCESS_DONE as soon as title, duration and mMediaUrl are set, before the thumbnail
	 * is fetched.
	 */
	public volatile int gotStrVideoINFO = Constantes.PROCESS_NOP;
	/**
	 * Becomes PROCESS_DONE even when the thumbnail fetch or decode failed, so mBmpThumb may be
	 * null at that point.
	 */
	public volatile int gotPicture = Constantes.PROCESS_NOP;
	public Bitmap mBmpThumb;
	public String mtitleSTR = "";
	public String mdurationsecondsSTR;
	/**
	 * Written last in readHeader, after the packet list, mySoundFile and the sized cache file
	 * exist, so a thread that reads it as true sees all of them.
	 */
	public volatile boolean mHeaderAnalyzedBeforeDownload = false;
	public volatile boolean streamComplete = false;
	public boolean waveViewAssociated = false;
	public int percentStore = 0;
	/**
	 * Counts raw AAC bytes stored so far, without the ADTS headers, so it can be compared directly
	 * with mSizeTotalToDownload.
	 */
	public volatile long mSizeDownloaded = 0;
	public long mSizeTotalToDownload = 0;
	/** Bytes of the whole stream decoded to 16-bit stereo. */
	public long mfileSize = 0;
	/**
	 * Packets are kept in file order; getAlreadyStreamed depends on that order.
	 */
	public ArrayList<songPacket> listChunkDownload = new ArrayList<songPacket>();
	/** The stream's frames for the waveform; they fill in as packets arrive. */
	public CheapAAC mySoundFile;

	private String mMediaUrl;
	private int mObjectType;
	private int mFreqIndex;
	private int mChannels;
	/**
	 * Byte size of each AAC frame, indexed by sample number. store uses these sizes to split a
	 * packet's bytes back into frames.
	 */
	private int[] mSampleSizes;
	private RandomAccessFile mCache;
	/**
	 * Set only by cancelBuffering. Workers check it so that a cancelled download is not reported
	 * as a fatal error.
	 */
	private volatile boolean mCancelled = false;
	private ExecutorService mPool;

	public youtube(String url) {
		mFileLocation = url;
		new Thread(new Runnable() {
			public void run() {
				try {
					readInfo();
					readHeader();
					download();
				} catch (Exception e) {
					e.printStackTrace();
					bFatalError = true;
				}
			}
		}).start();
	}

	/** Title, length, thumbnail and media URL from the site's video info. */
	private void readInfo() throws IOException {
		// The & appended to the URL gives the id an end mark when v= is the last parameter.
		String id = utils.rGetString(mFileLocation + "&", "v=", "&");
		Map<String, String> info = new HashMap<String, String>();
		// The reply is a URL-encoded query string. Each key=value pair is decoded into info, and
		// pairs with no key (eq of 0 or -1) are skipped.
		for (String pair : utils.getSourceURL("http://www.youtube.com/get_video_info?video_id=" + id).trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				info.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		// Without a media URL or a length there is nothing to stream, so the whole process fails
		// here.
		if (!info.containsKey("url") || !info.containsKey("length_seconds")) {
			throw new IOException("No video info for " + mFileLocation);
		}
		mtitleSTR = info.get("title");
		mdurationsecondsSTR = info.get("length_seconds");
		mMediaUrl = info.get("url");
		gotStrVideoINFO = Constantes.PROCESS_DONE;
		// A failed thumbnail is only logged; the stream goes on without it.
		try {
			InputStream in = new URL(info.get("thumbnail_url")).openStream();
			mBmpThumb = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		gotPicture = Constantes.PROCESS_DONE;
	}

	/**
	 * Finds the moov box from the media's first bytes on, reads the audio track's sample table and
	 * splits the download into packets of consecutive samples.
	 */
	void readHeader() throws IOException {
		ByteBuffer moov = null;
		// Walks the top-level boxes by reading each 16-byte head: a 4-byte size, a 4-byte type,
		// and a 64-bit size when the size field is 1. For example, an ftyp box of size 32 at
		// offset 0 moves the next read to offset 32. Only moov is fetched whole.
		for (long offset = 0; moov == null;) {
			ByteBuffer atom = fetch(offset, 16);
			long size = atom.getInt(0) & 0xFFFFFFFFL;
			String type = new String(new byte[] { atom.get(4), atom.get(5), atom.get(6), atom.get(7) }, "US-ASCII");
			if (size == 1) {
				size = atom.getLong(8);
			}
			// A size below 8, including 0, cannot hold its own head, so the walk stops here
			// instead of stepping by it.
			if (size < 8) {
				throw new IOException("Bad MP4 box at " + offset);
			}
			if (type.equals("moov")) {
				moov = fetch(offset, (int) size);
			}
			offset += size;
		}
		// Only the first audio track is used.
		MovieBox movie = MP4Util.parseMovieChannel(ByteBufferSeekableByteChannel.readFromByteBuffer(moov));
		TrakBox track = movie.getAudioTracks().get(0);
		String[] stbl = { "mdia", "minf", "stbl" };
		SampleSizesBox stsz = NodeBox.findFirstPath(track, SampleSizesBox.class, path(stbl, "stsz"));
		SampleToChunkBox stsc = NodeBox.findFirstPath(track, SampleToChunkBox.class, path(stbl, "stsc"));
		ChunkOffsetsBox stco = NodeBox.findFirstPath(track, ChunkOffsetsBox.class, path(stbl, "stco"));
		// stco holds 32-bit chunk offsets; co64 is read only when stco is absent.
		long[] chunkOffsets = stco != null ? stco.getChunkOffsets()
				: NodeBox.findFirstPath(track, ChunkOffsets64Box.class, path(stbl, "co64")).getChunkOffsets();
		ByteBuffer config = AACUtils.getCodecPrivate(track.getSampleEntries()[0]);
		// These are the first two bytes of the AudioSpecificConfig: 5 bits of object type, 4 bits
		// of frequency index and 4 bits of channel configuration. For example, 0x12 0x10 gives
		// 0x1210, which yields type 2, index 4 (44100 in CheapAAC.RATES) and 2 channels.
		int bits = (config.get(config.position()) & 0xFF) << 8 | (config.get(config.position() + 1) & 0xFF);
		mObjectType = bits >> 11;
		mFreqIndex = (bits >> 7) & 0xF;
		mChannels = (bits >> 3) & 0xF;

		int count = stsz.getCount();
		mSampleSizes = new int[count];
		long[] sampleOffsets = new long[count];
		SampleToChunkBox.SampleToChunkEntry[] entries = stsc.getSampleToChunk();
		int sample = 0;
		// Expands the stsc runs into per-sample file offsets. The entry advances when the next
		// entry's first chunk is reached; that number is 1-based, hence chunk + 1. Samples in a
		// chunk sit back to back from the chunk's offset. For example, entries {first 1, 10 per
		// chunk} and {first 3, 5 per chunk} give chunks 0 and 1 ten samples each and every later
		// chunk five.
		for (int chunk = 0, entry = 0; chunk < chunkOffsets.length && sample < count; chunk++) {
			if (entry + 1 < entries.length && chunk + 1 >= entries[entry + 1].getFirst()) {
				entry++;
			}
			long offset = chunkOffsets[chunk];
			for (int i = 0; i < entries[entry].getCount() && sample < count; i++, sample++) {
				// A non-empty size table gives each sample its own size; otherwise every sample
				// takes the default size.
				mSampleSizes[sample] = stsz.getSizes() != null && stsz.getSizes().length > 0 ? stsz.getSizes()[sample] : stsz.getDefaultSize();
				sampleOffsets[sample] = offset;
				offset += mSampleSizes[sample];
			}
		}

		// Puts at most 256 samples in a packet and fewer for short tracks, so there are at least
		// about 8 packets. For example, 1000 samples gives 125 per packet and 40000 samples gives
		// 256.
		int perPacket = Math.max(1, Math.min(256, count / 8));
		ArrayList<songPacket> packets = new ArrayList<songPacket>();
		int destOffset = 0;
		for (int first = 0; first < count;) {
			songPacket packet = new songPacket();
			packet.mFileLocation = mMediaUrl;
			packet.offsetChunk = (int) sampleOffsets[first];
			packet.indexSample = first;
			packet.offsetInDestFile = destOffset;
			int bytes = 0;
			int n = 0;
			// A packet grows only while its samples stay contiguous in the media, so a single byte
			// range fetches it; a gap before the next sample starts a new packet. destOffset moves
			// past each sample plus its 7-byte ADTS header.
			while (first + n < count && n < perPacket && (n == 0 || sampleOffsets[first + n] == packet.offsetChunk + bytes)) {
				bytes += mSampleSizes[first + n];
				destOffset += mSampleSizes[first + n] + 7;
				n++;
			}
			packet.sampleInChunk = n;
			// bufferSize is the index of the packet's last byte, one less than its length; store
			// allocates bufferSize + 1 bytes.
			packet.bufferSize = bytes - 1;
			packets.add(packet);
			mSizeTotalToDownload += bytes;
			first += n;
		}
		// Assumes 1024 samples per frame and 4 bytes per sample. For example, 10000 frames gives
		// 40,960,000 bytes.
		mfileSize = count * 1024L * 4;
		mySoundFile = new CheapAAC(CheapAAC.RATES[mFreqIndex], mChannels, count);
		mCache = new RandomAccessFile(Constantes.CACHE_FILE, "rw");
		// The file is emptied and then sized for every frame with its header, so packets can be
		// written at their offsets in any order.
		mCache.setLength(0);
		mCache.setLength(destOffset);
		listChunkDownload.addAll(packets);
		mHeaderAnalyzedBeforeDownload = true;
	}

	/**
	 * Builds the path under stbl to one of its child boxes.
	 */
	private static String[] path(String[] parent, String box) {
		return new String[] { parent[0], parent[1], parent[2], box };
	}

	/** length bytes of the media from offset, read big-endian as MP4 is. */
	private ByteBuffer fetch(long offset, int length) throws IOException {
		// The range ends at offset + length - 1; for example, the first 16 bytes are asked for as
		// 0 to 15.
		ByteBuffer data = functions.downloadFile(mMediaUrl, (int) offset, (int) offset + length - 1);
		if (data == null) {
			throw new IOException("Media not reachable: " + mMediaUrl);
		}
		// MP4 integers are big-endian, and the size reads in readHeader depend on that byte order.
		return data.order(ByteOrder.BIG_ENDIAN);
	}

	/** Downloads every packet, NUM_THREAD_DOWNLOAD at a time, retrying one that fails or falls short. */
	private void download() throws InterruptedException {
		mPool = Executors.newFixedThreadPool(Constantes.NUM_THREAD_DOWNLOAD);
		for (final songPacket packet : listChunkDownload) {
			mPool.execute(new Runnable() {
				public void run() {
					// Each packet gets up to MAX_TRIES attempts and stops early if the download is
					// cancelled or another packet has already failed fatally. Every failed attempt
					// sets bshowErrorBuffering.
					for (int tries = 0; tries < MAX_TRIES && !mCancelled && !bFatalError; tries++) {
						packet.downloadChunk();
						if (packet.mDlDone && !packet.mDlFail) {
							store(packet);
							return;
						}
						bshowErrorBuffering = true;
					}
					// Running out of tries is fatal unless the loop ended because of cancellation.
					if (!mCancelled) {
						bFatalError = true;
					}
				}
			});
		}
		// Accepts no new tasks, then waits up to an hour for the queued ones before deciding
		// whether the stream is complete.
		mPool.shutdown();
		mPool.awaitTermination(1, TimeUnit.HOURS);
		if (!mCancelled && !bFatalError) {
			streamComplete = true;
		}
	}

	/** Writes a packet's frames, each behind an ADTS header, at their place in the cache file. */
	private void store(songPacket packet) {
		try {
			// The packet's contiguous bytes are cut back into frames using mSampleSizes, and each
			// frame goes behind its header at its precomputed offset. For example, a packet at
			// offset 0 with frames of 300 and 280 bytes writes the first at bytes 0 to 306 and the
			// second header at 307.
			byte[] frames = new byte[packet.bufferSize + 1];
			packet.chunkBuffer.position(0);
			packet.chunkBuffer.get(frames);
			// The lock keeps the seek and write pairs of different workers from interleaving on
			// the shared RandomAccessFile, and it guards mySoundFile and the byte count.
			synchronized (this) {
				int in = 0;
				long out = packet.offsetInDestFile;
				for (int i = 0; i < packet.sampleInChunk; i++) {
					int size = mSampleSizes[packet.indexSample + i];
					mCache.seek(out);
					mCache.write(adtsHeader(size));
					mCache.write(frames, in, size);
					mySoundFile.addFrame(packet.indexSample + i, frames, in, size);
					in += size;
					out += size + 7;
				}
				mSizeDownloaded += frames.length;
			}
			// Marks the packet as written so getAlreadyStreamed can count it.
			packet.proceed = true;
		} catch (IOException e) {
			e.printStackTrace();
			bFatalError = true;
		}
	}

	/** The 7-byte ADTS header (no CRC) of a frame of size bytes. */
	byte[] adtsHeader(int size) {
		// The 13-bit frame length covers the header plus the data and is spread over three bytes.
		// For example, size 300 gives length 307, which puts 0 in the top bits of byte 3 and makes
		// byte 4 0x26 and byte 5 0x7F. The object type is stored minus one, and the channel count
		// is split across bytes 2 and 3.
		int length = size + 7;
		return new byte[] { (byte) 0xFF, (byte) 0xF1, (byte) (((mObjectType - 1) << 6) | (mFreqIndex << 2) | (mChannels >> 2)),
				(byte) (((mChannels & 3) << 6) | (length >> 11)), (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC };
	}

	/** Seconds of audio in place in the cache file from its start. */
	public double getAlreadyStreamed() {
		if (!mHeaderAnalyzedBeforeDownload) {
			return 0;
		}
		long samples = 0;
		// Counts only the unbroken run of written packets from the start; a packet written early
		// does not count until the gap before it fills. For example, 256 frames at 44100 Hz gives
		// 256 × 1024 / 44100 ≈ 5.94 s.
		for (songPacket packet : listChunkDownload) {
			if (!packet.proceed) {
				break;
			}
			samples += packet.sampleInChunk;
		}
		return samples * 1024.0 / CheapAAC.RATES[mFreqIndex];
	}

	public void cancelBuffering() {
		// mCancelled is set before shutdownNow interrupts the workers, so a worker that stops
		// early does not mark the stream as fatal.
		mCancelled = true;
		if (mPool != null) {
			mPool.shutdownNow();
		}
	}
}
