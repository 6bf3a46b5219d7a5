/*
 * Shows four seek bars for pitch, tempo, rate and volume boost. Each bar reads its value from
 * functions.mPublicService when the view is built and writes a new value back whenever it moves.
 * Each bar converts between its integer progress and the service's value with its own formula.
 * Each initial progress is set before its listener is attached, so building the view sends nothing
 * back to the service. The reset button moves the bars to their neutral positions, which fires the
 * listeners of any bar not already there and so updates the service as well.
 */
package com.dallalia.tubeplayer;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class PitchFragment extends Fragment {
	SeekBar mpitchView;
	SeekBar mtempoView;
	SeekBar mrateView;
	SeekBar mvolumeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pitch_fragment, container, false);

		// pitchtext
		float level=0f;
		TextView mpitchViewT = (TextView) view.findViewById(R.id.pitchViewText);
		mpitchViewT.setShadowLayer(2, 1, 1, getResources().getColor(R.drawable.timecode_shadow));

		// tempotext
		TextView tempoViewText = (TextView) view.findViewById(R.id.tempoViewText);
		tempoViewText.setShadowLayer(2, 1, 1, getResources().getColor(R.drawable.timecode_shadow)); 
		
		// rateText
		TextView rateViewText = (TextView) view.findViewById(R.id.rateViewText);
		rateViewText.setShadowLayer(2, 1, 1, getResources().getColor(R.drawable.timecode_shadow));
		
		TextView volumeViewText=(TextView) view.findViewById(R.id.volumeBoosterText);
		volumeViewText.setShadowLayer(2, 1, 1, getResources().getColor(R.drawable.timecode_shadow));
		
		mvolumeView = (SeekBar) view.findViewById(R.id.volumeBoosterView);
		
		// level is reused by all four reads below. Here a failed read falls back to 0.
		try{
			if (functions.mPublicService != null){
				level=functions.mPublicService.getVolumeBoosterLevel(); 
			}
		}catch (RemoteException e1) {
			level = 0.0f;
			e1.printStackTrace();
		}
		// Progress p means a boost of (p + 10) / 10, so 0 is 1.0x and 60 is 7.0x; a stored level
		// of 2.5 gives (int) 25 - 10 = 15.
		mvolumeView.setMax(60); //boost up to 7x
		mvolumeView.setProgress((int) (10*level)-10);
		mvolumeView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					if (functions.mPublicService != null) {
						float boostLevel=progress;
						// Inverse of the read mapping: progress 30 sends (30 + 10) / 10 = 4.0.
						boostLevel=(boostLevel+10)/10f;
						functions.mPublicService.setVolumeBoosterLevel(boostLevel); 
					}
				}catch (Exception e) {
				}
			}
		});
		
		Button clearSettingsBtn = (Button) view.findViewById(R.id.reset);
		clearSettingsBtn.setShadowLayer(2, 1, 1, getResources().getColor(R.drawable.timecode_shadow));
		// mpitchView, mtempoView and mrateView are assigned later in this method, before the view
		// is returned and can be clicked. Progress 10 is neutral for those three bars, and volume
		// progress 0 means a 1.0x boost.
		clearSettingsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mpitchView.setProgress(10);
					mtempoView.setProgress(10);
					mrateView.setProgress(10);
					mvolumeView.setProgress(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mpitchView = (SeekBar) view.findViewById(R.id.pitchView);
		try{
			if (functions.mPublicService != null){
				level=functions.mPublicService.getPitchSemiTones(); 
			}
		}catch (RemoteException e1) {
			level = 0.0f;
			e1.printStackTrace();
		}
		// Progress p means p - 10 semitones, so a stored pitch of -3 sets progress 7. The cast
		// truncates toward zero, so -2.5 becomes -2 and gives progress 8.
		mpitchView.setMax(20); //+-10 semitones
		mpitchView.setProgress((int) level + 10);
		mpitchView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					if (functions.mPublicService != null) {
						functions.mPublicService.setPitchSemiTones(progress - 10); 
					}
				}catch (Exception e) {
				}
			}
		});

		mtempoView = (SeekBar) view.findViewById(R.id.tempoView);
		mtempoView.setMax(20); // (-10 to +10 = 0.1x to 2.0x)
		// This default of 1.0 stays if the service is null or the read fails.
		level = 1.0f;
		try{
			if (functions.mPublicService != null){
				level=functions.mPublicService.getTempo(); 
			}
		}catch (RemoteException e1) {
			e1.printStackTrace();
		}
		// Progress is tempo × 10, so 1.0 maps to 10 and 2.0 to 20; the cast truncates, so 1.25
		// becomes 12.
		level = level * 10.0f;
		mtempoView.setProgress((int) level);
		mtempoView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// (p - 10) / 10 + 1 equals p / 10, so progress 15 sends 1.5. Progress 0 would give
				// 0.0, which is raised to 0.1, the lowest value sent.
				float value = (float)(progress - 10) / 10.0f + 1.0f;
				if (value==0.0f) value=0.1f;
				try {
					if (functions.mPublicService != null) {
						functions.mPublicService.setTempo(value);
					}
				} catch(Exception e) {
				}
			}
		});
		
		
		mrateView = (SeekBar) view.findViewById(R.id.rateView);
		mrateView.setMax(20); // (-10 to +10 = 0.1x to 2.0x)
		level = 1.0f;
		try{
			if (functions.mPublicService != null){
				level=functions.mPublicService.getRate(); 
			}
		}catch (RemoteException e1) {
			e1.printStackTrace();
		}
		// Same mapping as the tempo bar: a rate of 0.5 becomes progress 5, and progress 5 is sent
		// back as 0.5.
		level = level * 10.0f;
		mrateView.setProgress((int) level);
		mrateView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float value = (float)(progress - 10) / 10.0f + 1.0f;
				// As with tempo, a result of zero is sent as 0.1.
				if (value==0.0f) value=0.1f;
				try {
					if (functions.mPublicService != null) {
						functions.mPublicService.setRate(value);
					}
				} catch(Exception e) {
				}
			}
		});

		return view;
	}
}
