/*
 * Shows a playlist save dialog built from one layout that the constructor inflates and wires once.
 * Each showSaverDialog call stores the playlist and builds a new AlertDialog around that same
 * view. Both button listeners use the playlist and dialog that showSaverDialog sets, so it must
 * run before either button is clicked. Save names the playlist from the text field, or the
 * temporary name when the field is empty, and writes it to that name plus ".xml". Cancel deletes
 * the temporary file in the playlist folder, and both buttons close the dialog.
 */
package com.dallalia.tubeplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class SaveDialog extends Activity {
	private Playlist playlist;
	private Context callerContext;
	private String tmpPlaylistName;
	private String extension;
	private AlertDialog.Builder builder;
	private View layout;
	private EditText tbName;
	private AlertDialog alertDialog;


	/**
	 * Inflates the layout with no parent and attaches the button listeners; this single view is
	 * reused by every dialog shown later.
	 */
	public SaveDialog(Context mContext, String tmpName, String mExtension) {
		callerContext=mContext;
		tmpPlaylistName=tmpName;
		extension=mExtension;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);

		layout = inflater.inflate(R.layout.save_dialog, null);

		final Button save_button = (Button)layout.findViewById(R.id.bSave);
		final Button cancel_button = (Button)layout.findViewById(R.id.bCancel);

		tbName=(EditText) layout.findViewById(R.id.tbName);

		save_button.setOnClickListener(save_button_click_listener);
		cancel_button.setOnClickListener(cancel_button_click_listener);
	}


	public void showSaverDialog(Playlist pPlaylist) {
		playlist=pPlaylist;
		builder = new AlertDialog.Builder(callerContext);
		// The layout is inflated once, so it leaves the previous dialog first.
		if (layout.getParent() != null)
			((ViewGroup) layout.getParent()).removeView(layout);
		builder.setView(layout);
		alertDialog = builder.create();
		alertDialog.show();
	}

	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			File source=new File(Constantes.FOLDER_PLAYLIST_SD+tmpPlaylistName);
			if (source.exists()) {
				source.delete();
			}
			alertDialog.dismiss();
		}
	};

	private View.OnClickListener save_button_click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				String playlistName=tbName.getText().toString();
				if ("".equals(playlistName))
					playlistName=tmpPlaylistName;
				playlist.setName(playlistName);
				PlaylistWriter.writePlaylist(playlist, playlistName+".xml");
				// Only a Playlists caller is asked to launch the playlist; any other context just
				// sees the dialog close.
				if (callerContext instanceof Playlists) {
					((Playlists)callerContext).launchPlaylist();
				}
			}
			catch (Exception e) {
				Toast.makeText(callerContext, R.string.playlistNotSaved, Toast.LENGTH_LONG).show();
				return;
			}
			finally {
				// The dialog is dismissed on success and failure alike, because finally also runs
				// after the return in catch; a failure shows its toast first.
				alertDialog.dismiss();
			}
		}
	};
}
