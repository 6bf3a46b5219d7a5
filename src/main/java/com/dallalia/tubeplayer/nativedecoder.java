package com.dallalia.tubeplayer;

import android.app.Activity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Java side of the "nativeaudio" decoder. Handles returned by openFile are passed back to the
 * other native calls.
 */
public class nativedecoder extends Activity {

	static {
        // Runs once when the class is initialized. It throws UnsatisfiedLinkError if the library
        // is absent, before any native method can be called.
        System.loadLibrary("nativeaudio");
    }
	
	public static native String getVersion();
	
	private native long openFile(String InFileName);
	private native void closeFile(long InHandle);
	private native float getLength(long InHandle);
	private native int getRate(long InHandle);
	private native int getNumChannels(long InHandle);
	private native int skipSamples(long InHandle, int InSamplesToSkip);
	private native int readSamples(long inHandle, ShortBuffer inSamplesBuffer, int inSamplesToFetch);
	
	/**
	 * Direct buffer in native byte order, so native code can read and write it in place. 1024
	 * samples × 2 channels gives 2048 floats, which is 8192 bytes.
	 */
	public static FloatBuffer allocateFloatBuffer(int numSamples, int numChannels)
	{
		int numElements = numSamples * numChannels;
		
	    ByteBuffer b = ByteBuffer.allocateDirect(numElements  * (Float.SIZE / 8));
	    b.order(ByteOrder.nativeOrder());
	    FloatBuffer f = b.asFloatBuffer();
	    return f;
	}

	
	/**
	 * 1024 samples × 2 channels gives 2048 shorts, which is 4096 bytes.
	 */
	public static ShortBuffer allocateShortBuffer(int numSamples, int numChannels)
	{
		int numElements = numSamples * numChannels;
		
	    ByteBuffer b = ByteBuffer.allocateDirect(numElements * (Short.SIZE / 8));
	    b.order(ByteOrder.nativeOrder());
	    ShortBuffer s = b.asShortBuffer();
	    return s;
	}
	
	public String getLibVersion()
	{ 
		return getVersion();
	}
	
	/**
     * Open and decode a file
     * 
     * @return handle to be used on successive calls, -1 if the native call throws.
     */
   	public long openAudioFileNative(String inFileName)
	{
        try
        {
            return openFile(inFileName);
        }
	    catch (Exception e)
	    {
	    }
          
        return -1;
	}
	
	/**
	 * Closes a handle from openAudioFileNative, releasing its decoder and file.
	 */
	public void closeAudioFileNative(long inHandle)
	{
		closeFile(inHandle);
	}
	
    /**
     * Get the length of the file
     * 
     * @return duration on success, -1 on failure.
     */
	   public float getLengthNative(long inHandle)  
	   {  
	           try
	           {
	               return getLength(inHandle);  
	           }
	           catch (Exception e)
		       {
		       }
	               
	           return -1;  
	   } 
	   
   
	   
	   public int readSamplesNative(long inHandle, ShortBuffer inSamplesBuffer, int inSamplesToFetch) 
	   {  
                        int samplesActuallyRead = readSamples(inHandle, inSamplesBuffer, inSamplesToFetch);
                        // Rewinds so the caller reads decoded samples from the start. Unlike the
                        // other wrappers, exceptions from the native call propagate.
                        inSamplesBuffer.position(0);
                        
                        return samplesActuallyRead;
	   }
	   
	   
	   
	   /**
     * Retrieves the number of channels in a file for the given handle
     * 
     * @return >0 on a success, something else on failure. 
     */
	   	public int getNumChannelNative(long inHandle)
	    {
	        try
	        {
	             return getNumChannels(inHandle);
	        }
		    catch (Exception e)
		    {
		    }
	          
	        return 0;
	    }

	   
}
