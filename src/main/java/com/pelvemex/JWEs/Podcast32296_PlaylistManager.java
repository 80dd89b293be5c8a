/*
 * An Android IntentService that loads, expands and saves a single shared playlist on its worker
 * thread for LOAD, EXPAND and SAVE intent actions, and reports every outcome by broadcast.
 * Progress is kept in an instance field and also in private shared preferences under "STATUS", so
 * readStatus and the is... helpers can check it from any context without a service instance. The
 * playlist lives in a static field shared by all instances: a successful LOAD or EXPAND replaces
 * it, and SAVE (or a save after EXPAND) writes it to a file. A CANCEL action is caught in
 * onStartCommand on the main thread, which marks the running file or builder as cancelled so
 * onHandleIntent reports a cancelled status.
 */
package com.pelvemex.JWEs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32296_PlaylistManager extends IntentService {
    /**
     * Mirrors the value that setStatus last wrote to preferences; volatile because onStartCommand
     * and onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load or save, so the main thread can set its state to CANCELLED while the
     * worker thread is still reading, converting or writing.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Set by EXPAND and kept afterwards, so later LOAD checks also look at its cancelled flag.
     */
    private volatile Playlist.Builder expander;
    /**
     * Once CANCEL sets this, it stays true for the life of this instance, so any LOAD or EXPAND
     * handled afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it is written from the worker thread.
     */
    private static Playlist currentPlaylist;

    public Podcast32296_PlaylistManager() {
        super("Podcast32296_PlaylistManager");
        // Only the field starts as UNKNOWN; the stored preference is left alone until the first
        // setStatus, so readStatus can still return a value from an earlier run.
        this.status = PlaylistStatus.UNKNOWN;
    }

    // Gets the current playlist from memory. This can be called regardless of the current status (i.e., even if a playlist is being expanded or saved).
    static Playlist getCurrentPlaylist() { return Podcast32296_PlaylistManager.currentPlaylist; }

    // Sets the current playlist in memory. This can be called regardless of the current status (i.e., even if a playlist is being expanded or saved).
    static void setCurrentPlaylist(Playlist pl) { Podcast32296_PlaylistManager.currentPlaylist = pl; }

    // Gets the current status of this playlist manager, whether it is never been used, is expanding/loading/saving, or has finished/encountered an error.
    // This method can be called to make sure that the expanding/loading/saving of a playlist has completed successfully before attempting to get that
    //      playlist instance from memory or from disk.
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when the preference file has no STATUS key yet, for example before any
        // action has run.
        PlaylistStatus ret_val = PlaylistStatus.UNKNOWN;
        SharedPreferences  prefs = wrapper.getSharedPreferences("com.pelvemex.JWEs.Podcast32296.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a string that names no constant;
                // only setStatus writes this key, and it stores name(), so the round trip matches.
                ret_val = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret_val;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (Podcast32296_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = Podcast32296_PlaylistManager.readStatus(wrapper);
        return (   (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING) // must be loaded before it can be expanded
               );
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = Podcast32296_PlaylistManager.readStatus(wrapper);
        return (   (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING) // the playlist can be optionally saved immediately after being expanded
               );
    }

    /**
     * Returns null on failure and sets STALE, NOT_FOUND or ERROR_LOADING. On success it sets
     * FRESH. If the file reports cancel or error, it returns null and sets ERROR_LOADING; the
     * caller turns a cancelled load into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs /*0 or less if never expires*/) {
        Playlist ret_val = null;
        // A new file object for each call, held in the field so a CANCEL or onDestroy on the main
        // thread can stop this load.
        this.storage = new Playlist.PlaylistFile();
        if (this.storage != null) {
            try {
                // Taken before the load starts, so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                this.storage.load(this/*context*/, filename);
                if (   !this.storage.isCancelled() // not cancelled during load
                    && !this.storage.hasError() // no errors encountered
                   ) {
                    // Check for stale data here.
                    long abs_age_millisecs = now - this.storage.createdMillis;
                    // With max_age_millisecs of one day (86,400,000), a file created 90,000,000 ms
                    // ago is stale, and so is one whose creation time lies after now (negative
                    // age); with 0 or less both checks are skipped.
                    if (   (max_age_millisecs > 0)
                        && ((abs_age_millisecs < 0) // negative age
                            || (abs_age_millisecs > max_age_millisecs) // old data (stale)
                           )
                       ) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null without converting; onHandleIntent then sends
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        return ret_val;
                    }

                    ret_val = this.storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret_val;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // Bad input is reported before SAVING is set, so the status goes straight to ERROR_SAVING.
        if (   (pl == null)
            || (filename == null)
            || ("".equals(filename))
           ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Needed for the EXPAND path, which calls this method straight after setting EXPANDED; the
        // SAVE action has already set it.
        setStatus(PlaylistStatus.SAVING);

        // While the status is SAVING, onDestroy leaves this file alone, so destroying the service
        // does not cancel a write.
        this.storage = new Playlist.PlaylistFile(pl);
        if (this.storage != null) {
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The success broadcast carries only the filename; receivers can read the saved
                // playlist from memory.
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast_intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus new_status) {
        this.status = new_status;
        // commit() writes synchronously, so a readStatus call made right after this returns
        // already sees the new value.
        SharedPreferences  prefs = this.getSharedPreferences("com.pelvemex.JWEs.Podcast32296.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", new_status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before this; every call in this class
        // does.
        broadcast_intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast_intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(broadcast_intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is never cancelled here; reading or converting is cancelled during any other
        // status.
        if (this.status != PlaylistStatus.SAVING) {
            if (   (this.storage != null)
                && (   this.storage.isReading() // data currently being read
                    || this.storage.isConverting() // data being converted to/from playlist
                   )
               ) {
                this.storage.state = Playlist.PlaylistFile.FileState.CANCELLED; // stops reading/converting
            }
        }

        // The builder is cancelled whatever the status, so an expansion under way stops adding and
        // building.
        if (   (this.expander != null)
            && (   this.expander.isAdding()
                || this.expander.isBuilding()
               )
           ) {
            this.expander.cancel(); // ensures that all building stops
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, whereas
        // onHandleIntent takes intents one at a time; handling CANCEL here lets it reach the
        // running work straight away.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistFile.FileState.CANCELLED; // ensures that the loading/converting/saving stops
                }
                if (this.expander != null) {
                    this.expander.cancel(); // ensures that the expanding stops
                }
                // CANCEL is still passed to super below, which queues it; onHandleIntent ignores
                // it when it comes up.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.action.LOAD".equals(action)) {
                // Set before any checks, so isLoading reports true for the whole LOAD, including
                // its failure paths.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long max_age_millisecs = intent.getLongExtra("com.pelvemex.JWEs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is an error, and no load is attempted.
                if (   (filename != null)
                    && !"".equals(filename)
                   ) {
                    Playlist pl = loadPlaylist(filename, max_age_millisecs);
                    // Checked only after loadPlaylist returns, so a cancel turns any result, even
                    // a loaded playlist, into CANCELLED_LOADING and overrides the status
                    // loadPlaylist set.
                    if (    !this.cancelled
                        && !((this.storage != null) && this.storage.isCancelled())
                        && !((this.expander != null) && this.expander.isCancelled())
                       ) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only on success and before the broadcast, so a receiver
                                // that calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = pl;
                                broadcast_intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast_intent);
                            }
                        } else {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set in loadPlaylist.
                            broadcast_intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast_intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast_intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }

            if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist held in memory, so a LOAD or setCurrentPlaylist must come
                // first; without one this fails with ERROR_EXPANDING.
                Playlist pl = Podcast32296_PlaylistManager.currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept before pl can be set to null, so error broadcasts can still name
                // the playlist.
                String playlist_id = pl.id;
                // The four ids must name string-array resources; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, such as the default
                // 0.
                int files_res_id = intent.getIntExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_res_id = intent.getIntExtra("com.pelvemex.JWEs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_res_id = intent.getIntExtra("com.pelvemex.JWEs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_res_id = intent.getIntExtra("com.pelvemex.JWEs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a missing filename with SAVE_AFTER_EXPANDING set
                // still turns saving on; savePlaylist then rejects the null name with
                // ERROR_SAVING.
                boolean save_after_expansion = (   !"".equals(filename)
                                                && intent.getBooleanExtra("com.pelvemex.JWEs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                                               );

                // A cancel that arrived before this point skips building entirely.
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    pl = null;
                } else {
                    Resources r = getResources();
                    // The builder is assigned inside the condition, so the main thread can cancel
                    // it while tracks are being added.
                    if (   (r != null)
                        && (this.expander = new Playlist.Builder(pl.id, pl.etag)) != null
                       ) {
                        String[] files = r.getStringArray(files_res_id);
                        String[] titles = r.getStringArray(titles_res_id);
                        String[] descriptions = r.getStringArray(descriptions_res_id);
                        String[] track_types = r.getStringArray(track_types_res_id);
                        // Copies timing and updatability from the source playlist, so the expanded
                        // playlist keeps them.
                        this.expander.updatedMillis = pl.updatedMillis;
                        this.expander.age = pl.age;
                        this.expander.maxAge = pl.maxAge;
                        this.expander.updatable = pl.updatable;
                        // The builder starts with the source playlist's id and etag, and the
                        // result built from the four resource arrays replaces pl.
                        pl = this.expander.addTracks(files, titles, descriptions, track_types)
                                  .build();
                    } else {
                        pl = null;
                    }
                }

                // A cancel during building wins over whatever was built: CANCELLED_EXPANDING is
                // reported, the current playlist is left as it was, and no save happens.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }

                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (pl != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only when the expansion succeeds, and before the broadcast, so
                        // receivers read the expanded playlist.
                        currentPlaylist = pl;
                        broadcast_intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        sendBroadcast(broadcast_intent);
                    }
                    // Runs on the same worker thread, so the status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (save_after_expansion) {
                        savePlaylist(pl, filename);
                    }
                } else if (!cancelled) { // a cancel before the build was reported above
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
                return;
            }

            if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist reads currentPlaylist only when it runs; a null playlist or a
                // missing or empty filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Podcast32296_PlaylistManager.currentPlaylist,
                             intent.getStringExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME")
                            );
                return;
            }

            if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
