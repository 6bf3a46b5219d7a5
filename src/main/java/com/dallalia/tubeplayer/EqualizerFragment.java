/*
 * Builds an equalizer screen with one seek bar row per band and a preset spinner. Building is
 * deferred to garnitureEq, which a Handler runnable reaches once the fragment's view has been
 * stored; setupEqualizerFxAndUI can start the same timer before the view exists. A short-lived
 * Equalizer on the service's audio session is used only to read the band count, level range,
 * center frequencies, current levels and preset names. It is then released, and every change goes
 * to functions.mPublicService. The band bars are enabled only while preset position 0, "Custom",
 * is selected.
 */
package com.dallalia.tubeplayer;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class EqualizerFragment extends Fragment {
	private short bands;
	/**
	 * The level range is in millibels, as the Equalizer API reports it.
	 */
	private short minEQLevel;
    private short maxEQLevel;
    private SeekBar[] bar;
    private String[] array_spinner;
    private View mview;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.equalizer_fragment, container, false);

		// The handler may already have been created by setupEqualizerFxAndUI(). A new view gets
		// its bands and presets built again.
		if(mHandler == null){
			mHandler = new Handler();
		}
		// The handler runs on the main thread, so this runnable fires only after onCreateView
		// returns, by which time mview is set.
		mHandler.postDelayed(mTimerRunnable, 100);// Init Timer
		// The reset lets garnitureEq build the bands for this new view.
		mfreqTextView = null;
		mview = view;
		return view;
	}
	
	private Handler mHandler;

	
	/**
	 * The runnable checks every 100 ms until a view is stored, then builds the UI once.
	 */
	private Runnable mTimerRunnable = new Runnable() {
		public void run() {
			// wait until the view is created before building the equalizer UI
			if(mview != null){
				garnitureEq();						
		    }else{
		    	mHandler.postDelayed(mTimerRunnable, 100);
		    }   
		}
	};

	
	/**
	 * It creates the handler and starts the timer only if no handler exists yet. After
	 * onCreateView it does nothing.
	 */
	public void setupEqualizerFxAndUI() {  	
		try {
			if(mHandler == null){
				mHandler = new Handler();
				mHandler.postDelayed(mTimerRunnable, 100);// Init Timer
			}					
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	
	TextView mfreqTextView = null;
	
	
	private void garnitureEq(){
		try {
			Log.v("TAG", "setupEqualizerFxAndUI");
			// mfreqTextView is assigned inside the band loop, so once any band of this view is built
			// this guard skips a rebuild.
			if( mfreqTextView == null){
				Log.v("TAG", "setupEqualizerFxAndUI after test");
				// This needs the service and its audio session. If either is missing, the
				// exception is caught at the end of this method and nothing is built.
				final Equalizer mequalizer =  new Equalizer(0, functions.mPublicService.getAudioSessionId());
				mequalizer.setEnabled(true);						
				bands=mequalizer.getNumberOfBands();																
				bar = new SeekBar[bands];
				functions.mPublicService.setMaxBandEqualizer(bands);				
				minEQLevel = mequalizer.getBandLevelRange()[0];
			    maxEQLevel = mequalizer.getBandLevelRange()[1];
			    short rPresets = mequalizer.getNumberOfPresets();
	            // Spinner positions match preset indices. Preset 0's name is replaced by "Custom",
	            // and the position is sent to the service unchanged.
	            array_spinner = new String[rPresets];
	            
	            for (short i = 0; i < rPresets; i++) {
	                if (i == 0) {
	                	array_spinner[i] = "Custom";
	                } else {
	                	array_spinner[i] = mequalizer.getPresetName(i);
	                }
	            }
			    // loop of display parametres eq
			    for(short i= 0;i<bands;i++){
			    	 final short j=i;
			    	 LinearLayout child = new LinearLayout(mview.getContext());
			         child.setOrientation(LinearLayout.HORIZONTAL);
			         mfreqTextView = new TextView(mview.getContext());
			         // These sizes and margins are raw pixels and are not scaled by density.
			         LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(70, ViewGroup.LayoutParams.WRAP_CONTENT);
			         params6.setMargins(15, 8, 2, 0);
			         mfreqTextView.setLayoutParams(params6);
			         mfreqTextView.setTextSize(10);
			         mfreqTextView.setTextColor(getResources().getColor(R.color.honeycombish_blue));
			         mfreqTextView.setShadowLayer(2, 1, 1,  getResources().getColor(R.drawable.timecode_shadow));
			         // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz. For
			         // example, 60000 becomes "60 Hz".
			         mfreqTextView.setText((mequalizer.getCenterFreq(i)/1000)+" Hz");
			         TextView minDbTextView = new TextView(mview.getContext());
			         LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
			        		 LinearLayout.LayoutParams.WRAP_CONTENT,
			        		 LinearLayout.LayoutParams.WRAP_CONTENT);
			         params4.setMargins(15, 10, 5, 0);
			         minDbTextView.setLayoutParams(params4);
			         // Dividing millibels by 100 gives whole dB, truncated. For example, -1500
			         // becomes "-15 dB".
			         minDbTextView.setText((minEQLevel/100)+" dB");
			         minDbTextView.setTextSize(9);
			         minDbTextView.setShadowLayer(2, 1, 1, getResources().getColor(R.drawable.timecode_shadow));
			         TextView maxDbTextView = new TextView(mview.getContext());
			         LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
			        		 LinearLayout.LayoutParams.WRAP_CONTENT,
			        		 LinearLayout.LayoutParams.WRAP_CONTENT);
			         params3.setMargins(5, 10, 10, 0);
			         maxDbTextView.setLayoutParams(params3);
			         maxDbTextView.setText((maxEQLevel/100)+" dB");
			         maxDbTextView.setTextSize(9);
			         maxDbTextView.setShadowLayer(2, 1, 1,  getResources().getColor(R.drawable.timecode_shadow));
			         LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
			        		 LinearLayout.LayoutParams.MATCH_PARENT,
			        		 LinearLayout.LayoutParams.WRAP_CONTENT);
			         params2.weight = 1.0f;
			         bar[i] = new SeekBar(mview.getContext());
			         bar[i].setLayoutParams(params2);
			         // The bar spans the whole level range. For example, -1500 to 1500 gives a
			         // maximum of 3000.
			         bar[i].setMax(maxEQLevel-minEQLevel);
			         // Level minus min, as the listener maps it back, e.g. level 0 gives progress 1500.
			         bar[i].setProgress(mequalizer.getBandLevel(i)-minEQLevel);  
			         // This pushes the current level so the service starts in step with the bars.
			         functions.mPublicService.setEaqualizerBandLevel(j,mequalizer.getBandLevel(i));
			         // The listener is attached after setProgress, so the initial position is not
			         // sent a second time through it.
			         bar[i].setOnSeekBarChangeListener(
			                 new SeekBar.OnSeekBarChangeListener() {
			                	// Each listener keeps its own band number, copied from the loop
			                	// index.
			                	short band = j;
			                    @Override
			                    public void onStopTrackingTouch(SeekBar seekBar) {
			                    }
		
			                    @Override
			                    public void onStartTrackingTouch(SeekBar seekBar) {
			                    }
		
			                    @Override
			                    public void onProgressChanged(
			                            SeekBar seekBar, int progress, boolean fromUser) {
			                    	try {				                    		
			                    		// The progress is mapped back to a level. For example,
			                    		// progress 1500 with a minimum of -1500 sends 0.
			                    		functions.mPublicService.setEaqualizerBandLevel(band, minEQLevel+progress);
									} catch (RemoteException e) {
										e.printStackTrace();
									}				                    		
			    				} 							                   
			         }); 		         
			         child.addView(mfreqTextView);
			         child.addView(minDbTextView);
			         child.addView(bar[i]);
			         child.addView(maxDbTextView);
			         ((ViewGroup) mview).addView(child);	
			    }
			    // Only read here; the service applies the levels.
			    mequalizer.release();
			    
			    LinearLayout child1 = new LinearLayout(mview.getContext());
		        child1.setOrientation(LinearLayout.HORIZONTAL);
		        TextView textView = new TextView(mview.getContext());
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		        params.setMargins(30, 0, 10, 0);
		        textView.setLayoutParams(params);
		        textView.setGravity(Gravity.CENTER_HORIZONTAL);
		        textView.setText("Presets: ");
		        child1.addView(textView);

		        Spinner sItems = new Spinner(mview.getContext());
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, array_spinner);
		        sItems.setAdapter(adapter);
		        // The selection is restored from the index the service holds.
		        sItems.setSelection(functions.mPublicService.getPresetIndex());
		        
		        // The bars are locked while a preset is active and unlocked for Custom.
		        if (functions.mPublicService.getPresetIndex() >=1) {
                    for (short i = 0; i < bands; i++) {
                    	bar[i].setEnabled(false);
                    }
                } else {
                	for (short i = 0; i < bands; i++) {
                    	bar[i].setEnabled(true);
                    }
                }
		        
		        sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {		            	
		                try {		            
		                    // Positions 1 and up are presets and lock the bars. Position 0 sends
		                    // index 0 and unlocks them for manual levels.
		                    if (position >= 1) {
		                        functions.mPublicService.setEqPresetIndex(position);
		                        for (short i = 0; i < bands; i++) {
		                        	bar[i].setEnabled(false);
		                        }		                        				
		                    } else {	    				
		                        functions.mPublicService.setEqPresetIndex(0);
		                        for (short i = 0; i < bands; i++) {
		                        	bar[i].setEnabled(true);
		                        }
		                    }
		                } catch (Exception e) {
		                    e.printStackTrace();		  
		                }
		            }
		            public void onNothingSelected(AdapterView<?> arg0) {		
		            }			     
		        });
		        
		        child1.addView(sItems);
				((ViewGroup) mview).addView(child1);	
			}
		  } catch (Exception e1) {
			  // A failure partway through is only logged, so rows added before it stay on screen.
			  e1.printStackTrace();
	   }
	}
}
