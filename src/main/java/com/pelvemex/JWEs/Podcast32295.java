/*
 * Shows podcast 32295's episode titles. onCreate starts PlaylistLoadTask, which loads the playlist
 * in the background and fills the list on the main thread, and a tap starts the episode screen
 * with the tapped position.
 */
package com.pelvemex.JWEs;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Podcast 32295's list screen, a launcher entry: it loads the playlist with
 * Podcast32295_PlaylistManager.load() off the main thread, lists the episodes' titles, and a tap
 * opens that episode in Podcast32295_Episode.
 */
public class Podcast32295 extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new PlaylistLoadTask().execute();
	}

	@Override
	protected void onListItemClick(ListView list, View row, int position, long id) {
		Intent intent = new Intent(this, Podcast32295_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The position equals the item's index in the playlist, because onPostExecute adds the
		// titles in playlist order.
		intent.putExtra("TRACK_INDEX", position);
		// The intent is started through AdLaunchRunnable, which is handed to AdLoader.runAfterAd
		// with this screen.
		AdLoader.runAfterAd(this, new AdLaunchRunnable(this, intent));
	}

	final class PlaylistLoadTask extends AsyncTask<Void, Void, Playlist> {
		@Override
		protected Playlist doInBackground(Void... unused) {
			return Podcast32295_PlaylistManager.load(getApplicationContext());
		}

		@Override
		protected void onPostExecute(Playlist playlist) {
			ArrayAdapter<String> titles = new ArrayAdapter<String>(Podcast32295.this, android.R.layout.simple_list_item_1);
			// A null playlist leaves the adapter empty, so the list still gets an adapter and
			// simply shows no rows.
			for (int i = 0; (playlist != null) && (i < playlist.size()); i++) {
				titles.add(playlist.getItem(i).title);
			}
			setListAdapter(titles);
		}
	}
}
