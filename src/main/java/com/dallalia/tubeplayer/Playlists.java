/*
 * Lists the saved playlists and, when one is tapped, offers to edit it, play it, append it to the
 * player's queue, delete it, or delete every playlist. The activity binds to the player service in
 * onStart and unbinds in onStop, and mService is null outside that window. The tapped playlist is
 * kept in the playlist and itemSelected fields so that the nested dialog listeners, launchPlaylist
 * and the wheel buttons can act on it later. After a deletion the list is rebuilt by calling
 * onCreate again, and after the editor returns the whole activity is restarted.
 */
package com.dallalia.tubeplayer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class Playlists extends ListActivity implements AbsListView.OnScrollListener {
	/**
	 * Replaced in onCreate by the list from ContainerData; the adapter is built on that same list,
	 * so it holds what the screen shows.
	 */
	private ArrayList<Playlist> myPlaylists=new ArrayList<Playlist>();
	private OrderAdapter m_adapter;	
	private static final int MENU_ITEM_ADD = 1;
	private TextView wheelTitle;
	/**
	 * The playlist tapped most recently; launchPlaylist and the append action read its songs.
	 */
	private Playlist playlist;
	/**
	 * The creation state, kept so that the delete listeners can call onCreate again with it.
	 */
	Bundle bundle;
	/**
	 * alertDialog holds the wheel picker and dialogConfirm the current delete confirmation; their
	 * listeners dismiss them through these fields.
	 */
	AlertDialog alertDialog, dialogConfirm, dialogPicture;

	//Wheel
	private WheelView myWheel;
	/**
	 * The other playlist files on the wheel, with any trailing ".xml" removed; the wheel's current
	 * item indexes into this array.
	 */
	String[] tabPlaylistName;
	ArrayWheelAdapter<String> wheelAdapter;
	
	/**
	 * Compared case-insensitively with file names in the playlist folder and appended to that
	 * folder's path on delete, so it is used as a file name.
	 */
	String itemSelected="";
	int cptRow=0;
	private MusicUtils.ServiceToken mToken;
	/**
	 * Null until the service connects and again after it disconnects or onStop runs; the service
	 * calls below test for null first.
	 */
	private Iplayersrv mService = null;
	
	private ServiceConnection osc = new ServiceConnection() {
	public void onServiceConnected(ComponentName classname, IBinder obj) {
	// Converts the binder into the player interface that every later call goes through; a
	// RemoteException raised by the status checks is ignored.
	mService = Iplayersrv.Stub.asInterface(obj);
	try {
		if (mService.getAudioId() >= 0 || mService.isPlaying()) {
			return;
			} else if (mService.getPath() != null) {
				return;
			}
			} catch (RemoteException ex) {
		}
		
		getIntent().getData();
	}

	public void onServiceDisconnected(ComponentName classname) {
		// Clearing the field sends later actions down their "service=null" branch instead of
		// calling a dead binder.
		mService = null;
		}
	};
	
		@Override
		public void onCreate(Bundle icicle) {
			
	    	
			// onCreate also runs again from the delete listeners, so each run reloads the
			// playlists and replaces the list adapter.
			super.onCreate(icicle);
			
			setContentView(R.layout.playlist);
			try {
				bundle=icicle;
				this.myPlaylists = ContainerData.getMyPlaylists();
				m_adapter = new OrderAdapter(this, R.layout.row, myPlaylists);
				setListAdapter(m_adapter);
			}catch (Exception e) {
				// Any failure while loading shows a toast and closes the screen.
				Log.e("Playlists.java", e.getMessage());
				Toast.makeText(this, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	
		@Override
		protected void onStart() {
		super.onStart();
		// When no token comes back the service cannot be reached, so the activity closes.
		mToken = MusicUtils.bindToService(this, osc);
		if (mToken == null) {
			finish();
		}
		}

		@Override
		protected void onStop() {
		// Runs before super.onStop so that mService is null by the time the activity is stopped; a
		// stop thread still running then takes its null branch.
		MusicUtils.unbindFromService(mToken);
		mService = null;
		super.onStop();
		}
		
		@Override
		protected void onDestroy() {
			if(m_adapter != null)
				m_adapter.clear();
			System.gc();
			super.onDestroy();
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			try {
				
				// The item comes from the list's adapter by position and is stored for the dialog
				// callbacks.
				playlist=(Playlist)l.getAdapter().getItem(position);
				 AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				 alertbox.setTitle(R.string.playlistAction)
				 .setItems(R.array.actionPlaylist, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						itemSelected = playlist.getName();
						// Choice 0 opens the editor for the tapped playlist, with its name in the
						// "xmlFileName" extra and request code 1.
						if(which==0)
						{
							Intent editPlaylist = new Intent(Playlists.this, EditPlaylist.class);
		        			editPlaylist.putExtra("xmlFileName", itemSelected);
		        			startActivityForResult(editPlaylist, 1);
						}
						else if(which==1)
						{
							//BEGIN check if current playing is not empty
							if(functions.currentPlaylist!=null && functions.currentPlaylist.size()>0)
							{
								// When something is already queued, the user chooses what happens
								// to it: stop it and offer to save it (0), save it into another
								// playlist and then play (1), or stop it and play (2).
								AlertDialog alert= new AlertDialog.Builder(Playlists.this)
						        .setTitle(getString(R.string.actionCurrentPlaying))
								.setItems(R.array.actionOnCurrentPlayingPlaylist, new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int choice) {
							        	
							        	
							        	switch(choice)
							        	{
							        	case 0:
						        			// The stop is a remote call, so it runs on its own
						        			// thread; in this case the tapped playlist is not
						        			// launched, only the save dialog is shown.
						        			new Thread() {
												public void run() {
													try {
														if (mService != null) {
														if (mService.isPlaying()) {
															//status arret
															mService.stopPlay();
														}

													} else {
														Log.v("Playlists.java", "service=null !");
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												}
											}.start();
											
												saveCurrentPlaylist();
							        		break;
							        	case 1:
							        		//list the other playlists
											File repertoire = new File(Constantes.FOLDER_PLAYLIST_SD);
											File[] list = repertoire.listFiles();
											
											if (list != null) {
												int cptTab=0;
												// One slot fewer than there are files, for the
												// tapped playlist that is skipped; for example, four
												// files including the tapped one give three wheel
												// entries.
												tabPlaylistName = new String[list.length-1];
												for (int i = 0; i < list.length; i++) {
													if(!list[i].getName().equalsIgnoreCase(itemSelected))
													{
														// Only a trailing ".xml" is removed.
														String playlistName=list[i].getName().replaceAll("\\.xml$", "");
														tabPlaylistName[cptTab]=playlistName;
														cptTab++;
													}
												}

												//wheel adapter
												wheelAdapter = new ArrayWheelAdapter<String>(Playlists.this, tabPlaylistName);
												// The save button of this dialog writes the current
												// queue into the chosen playlist and then plays the
												// tapped one.
												prepareAlertDialog(Playlists.this.getString(R.string.selectPlaylist), wheelAdapter);
											}
							        		break;
							        	case 2:
							        		Thread stop = new Thread() {
												public void run() {
													try {
														if (mService != null) {
														if (mService.isPlaying()) {

															mService.stopPlay();
														}

													} else {
														Log.v("Playlists.java", "service=null !");
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												}
											};
											stop.start();
											
							        		// The stop is waited for, so that its stopPlayList does
							        		// not halt the playlist launched here.
							        		try {
							        			stop.join();
							        		} catch (InterruptedException e) {
							        			e.printStackTrace();
							        		}
							        		launchPlaylist();
							                break;
							        	}
							            
							        }
							    })
						        .create();
								alert.show();
							}
							else
							{
								// With an empty queue nothing needs saving or stopping, so the
								// tapped playlist plays at once.
								launchPlaylist();
							}
							//END check if current playing is not empty
						}
						else if(which==2)
						{
							// Choice 2 appends every song in order to the service's queue and
							// starts playback only if nothing is playing, so the current song is
							// not interrupted.
							ArrayList<Song> lstSongs=playlist.getSongs();
							try{
				            	if (mService != null) {

				            		for(int i=0;i<lstSongs.size();i++)
									{

				            			Song song=(Song)lstSongs.get(i);
				            			mService.addSongToPlaylist(song.getSongName(), song.getSongDuration(), song.getSongUrl(), song.getArtistName(), song.getArtistId(), song.getSongThumb(), song.getAlbum());
				            		}
				            		//If stop play
				            		if (!mService.isPlaying()) {
				            			mService.launchPlaylist();
									}

				            	} else {
				            		Log.v("TAG", "service=null !");
				            	}
				            } catch (Exception ex) {
				            	// Any failure in the loop, including a RemoteException, is logged
				            	// here and ends the append partway.
				            	Log.e("TAG", "Couldn't start editor");
				            }
						}
						else if(which==3)
						{
							// Choice 3 asks before deleting the tapped playlist; the yes button
							// deletes just that one file.
							AlertDialog.Builder builder = new AlertDialog.Builder(Playlists.this);
							LayoutInflater inflater =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    						View layout=(View)inflater.inflate(R.layout.confirm_dialog,null);
							builder.setView(layout);
							dialogConfirm = builder.create();
							dialogConfirm.show();
							
							TextView txt=(TextView)layout.findViewById(R.id.txtName);
							txt.setText("("+itemSelected.replaceAll("\\.xml$", "")+")");

							Button btnYes=(Button)layout.findViewById(R.id.btnYes);
							Button btnNo=(Button)layout.findViewById(R.id.btnNo);
							btnYes.setOnClickListener(yes_button_click_listener);
							btnNo.setOnClickListener(no_button_click_listener);
						}
						else if(which==4)
						{

							// Choice 4 reuses the same confirmation layout with its text replaced;
							// the yes button deletes every file in the folder.
							AlertDialog.Builder builder = new AlertDialog.Builder(Playlists.this);
							LayoutInflater inflater =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    						View layout=(View)inflater.inflate(R.layout.confirm_dialog,null);
							builder.setView(layout);
							dialogConfirm = builder.create();
							dialogConfirm.show();
							
							TextView txtView1=(TextView)layout.findViewById(R.id.textView1);
							txtView1.setText(R.string.deletePlaylistAll);

							Button btnYes=(Button)layout.findViewById(R.id.btnYes);
							Button btnNo=(Button)layout.findViewById(R.id.btnNo);
							btnYes.setOnClickListener(yes_all_button_click_listener);
							btnNo.setOnClickListener(no_button_click_listener);
						}
						
					}
				  }).create().show();
			 }
			catch (Exception e) {
				Log.e("Notes.java", e.getMessage());
			}
		}
		
		/**
		 * Clears the service's queue, adds each song of the tapped playlist in order, starts
		 * playback and closes the screen. If the playlist is empty, the queue is still cleared but
		 * nothing is launched and the screen stays open; if the service is missing, nothing is
		 * changed.
		 */
		public void launchPlaylist() {
			try {
				if (mService == null) {
					Log.v("Playlists.java", "service=null !");
					return;
				}
				
				//Reset playlist
				mService.resetPlaylist();
				
				ArrayList<Song> lstSongs=playlist.getSongs();
				if(lstSongs.size()>0)
				{
					for(int i=0;i<lstSongs.size();i++)
					{
						Song songTmp=(Song)lstSongs.get(i);
						
						String title=songTmp.getSongName();
						String duration=songTmp.getSongDuration();
						String url=songTmp.getSongUrl();
						String artistName=songTmp.getArtistName();
						String artistId=songTmp.getArtistId();
						String thumb=songTmp.getSongThumb();
						String album=songTmp.getAlbum();
						
					    mService.addSongToPlaylist(title, duration, url, artistName, artistId, thumb, album);
					}
					mService.launchPlaylist();
					finish();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Whatever the result code, the activity restarts with its own intent so that edits made
		 * in the editor are reloaded from the files.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
		startActivity(getIntent());
		}
		
		/**
		 * Builds one row per playlist from R.layout.row, showing the name without its extension,
		 * the song count and the stored duration.
		 */
		private class OrderAdapter extends ArrayAdapter<Playlist> {

		    private ArrayList<Playlist> items;

		    public OrderAdapter(Context context, int textViewResourceId, ArrayList<Playlist> items) {
		            super(context, textViewResourceId, items);
		            try {
						this.items = items;
					} catch (Exception e) {
						e.printStackTrace();
					}
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		    	// Counts getView calls across all rows; nothing in this class reads the count.
		    	cptRow++;
		        View v = convertView;
		        try {
		            // A recycled row is reused as it is, and only a missing one is inflated; the
		            // fields are then overwritten for this position.
		            if (v == null) {
		                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                v = vi.inflate(R.layout.row, null);
		            }

		            Playlist playlist= items.get(position);

		            if (playlist != null) {
		            	
		            	//image
		            	ImageView icon = (ImageView) v.findViewById(R.id.icon);
		            	icon.setImageResource(getIcon(playlist.getName()));

		                TextView tt = (TextView) v.findViewById(R.id.toptext);
		                TextView ct = (TextView) v.findViewById(R.id.centerText);
		                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
		                // Each text view is optional in the row layout, so a missing one is
		                // skipped rather than failing the row.
		                if (tt != null) {
		                	tt.setText(playlist.getNameWithoutExtension());
		                }
		                if(ct != null) {
		                	ct.setText(getString(R.string.nbSongs)+" "+playlist.getSongs().size());
		                }
		                if(bt != null){
		                	bt.setText(getString(R.string.playlistDuration)+" "+String.valueOf(playlist.getDuration()));
		                }
		            }
		        }
		        catch (Exception e) {
		        	e.printStackTrace();
		        }
		        return v;
		    }
		}
		
		/**
		 * Every playlist gets the same drawable, whatever name is passed.
		 */
		private int getIcon( String noteName ) {
			return R.drawable.album_small;
		}
		
		/**
		 * Stops playback on a separate thread, writes the current queue into the playlist chosen
		 * on the wheel, waits for the stop and then plays the tapped playlist. The dialog is
		 * dismissed in the finally block, so it closes even when a step fails.
		 */
		private View.OnClickListener wheelSaveButton_listener = new View.OnClickListener() {
		     public void onClick(View v) {
		      
		      try {
		    	  Thread stop = new Thread() {
						public void run() {
							try {
								if (mService != null) {
								if (mService.isPlaying()) {
									//status arret
									mService.stopPlay();
								}

							} else {
								Log.v("Playlists.java", "service=null !");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						}
					};
		    	  stop.start();
		    	
		    	  	// The wheel position maps straight into tabPlaylistName; the file written is
		    	  	// that name plus ".xml", which overwrites the chosen playlist.
		    	  	String selectedPlaylistName=tabPlaylistName[myWheel.getCurrentItem()];
	
					//Write psaved playlist in this xml file
					Playlist newPlaylist = new Playlist();
					newPlaylist.setSongs(functions.currentPlaylist);
					// The duration is computed from the queue's songs by Utils and stored together
					// with them.
					newPlaylist.setDuration(Utils.getPlaylistDuration(functions.currentPlaylist));
					PlaylistWriter.writePlaylist(newPlaylist, selectedPlaylistName+".xml");
					
					//play the clicked playlist, once the stop is done
					stop.join();
					launchPlaylist();
	    		  
		      } catch (Exception e) {
		    	  e.printStackTrace();
		      } finally {
		    	  alertDialog.dismiss();
		      }
		     }
		};
		
		private View.OnClickListener wheelCancelButton_listener = new View.OnClickListener() {
		     public void onClick(View v) {
		    	 alertDialog.dismiss();
		      
		     }
		};
		
		/**
		 * Builds a playlist from the current queue and opens SaveDialog with a generated temporary
		 * name, so the user can name it; an empty or missing queue shows nothing.
		 */
		private void saveCurrentPlaylist() {
			if(functions.currentPlaylist!=null && functions.currentPlaylist.size()>0)
			{
				//Write current playlist in this xml file
				Playlist newPlaylist = new Playlist();
				newPlaylist.setSongs(functions.currentPlaylist);
				newPlaylist.setDuration(Utils.getPlaylistDuration(functions.currentPlaylist));
	
				String tmpName=Utils.getTmpPlaylistName("");
				SaveDialog saver=new SaveDialog(this, tmpName, "");
				saver.showSaverDialog(newPlaylist);
			}
		}

		private View.OnClickListener yes_button_click_listener = new View.OnClickListener() {
		     public void onClick(View v) {
		      
		      // The path is joined by plain concatenation, so the folder constant supplies any
		      // separator; a missing file is skipped and the dialog still closes.
		      File repertoire = new File(Constantes.FOLDER_PLAYLIST_SD+itemSelected);
				if ( repertoire.exists() ) 
				{
					// file exist
					repertoire.delete();
				}
		      dialogConfirm.dismiss();
		      
		      //refresh view onCreate
			  onCreate(bundle);
		     }
		};
		
		private View.OnClickListener yes_all_button_click_listener = new View.OnClickListener() {
		     public void onClick(View v) {
		      
		      File directory=new File(Constantes.FOLDER_PLAYLIST_SD);
		      File[] files = directory.listFiles();
		      // A file that cannot be deleted is reported on standard output and the loop moves on
		      // to the next file.
		      for (File file : files) {
		    	    if (!file.delete()) {
		    	        System.out.println("Failed to delete "+file);
		    	    }
		    	}
		      dialogConfirm.dismiss();
		      
		      //refresh view onCreate
			  onCreate(bundle);
		     }
		};
		
		private View.OnClickListener no_button_click_listener = new View.OnClickListener() {
		     public void onClick(View v) {
		    	 dialogConfirm.dismiss();
		      
		     }
		};
		
		/**
		 * Inflates the wheel layout under the custom dialog theme and fills the wheel from the
		 * given adapter. It stores the wheel and the dialog in fields for the save and cancel
		 * listeners, shows the dialog, then sets the title on the inflated view.
		 */
		private void prepareAlertDialog(String strTitle, AbstractWheelAdapter wheelAdapter)
		{
			ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.ThemeDialogCustom ) ;
			LayoutInflater systemService =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = View.inflate( new ContextThemeWrapper( this, R.style.ThemeDialogCustom) , R.layout.wheel, null ) ; 
			myWheel = (WheelView) layout.findViewById(R.id.hour);
			
			myWheel.setViewAdapter(wheelAdapter);

			AlertDialog.Builder builder=new AlertDialog.Builder(cw);
			
			builder.setView(layout);
			alertDialog = builder.create();

			ImageButton saveButton=(ImageButton)layout.findViewById(R.id.bSave);
			ImageButton cancelButton=(ImageButton)layout.findViewById(R.id.bCancel);
			saveButton.setOnClickListener(wheelSaveButton_listener);
			cancelButton.setOnClickListener(wheelCancelButton_listener);

			alertDialog.show();

			//title
			wheelTitle=(TextView)layout.findViewById(R.id.wheelTitle);
			wheelTitle.setText(strTitle);
		}
}
