/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item, asset folder
 * and sound type from the extras, copies the audio into the public folder for that type, inserts
 * the copy into the media store and makes it the default for that type, then broadcasts the
 * outcome.
 */
package com.pelvemex.JWEs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an episode the phone's ringtone, notification or alarm sound: copies its audio into the
 * matching public folder, adds the copy to the media store and sets it as the default sound.
 * Answers with the broadcast RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.pelvemex.JWEs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that every failure ends in the ERROR broadcast, including a missing
        // item, which is caught as a RuntimeException.
        String answer = PREFIX + "ERROR";
        try {
            // Alarm and notification sounds get their own folders; any other type, including the
            // default TYPE_RINGTONE, goes to the ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The copy keeps the last segment of the item's uri path as its name, and an existing
            // file of that name is overwritten.
            File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
            dir.mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read() returns -1 at the end of the stream, which stops the loop; with a
                // non-empty buffer it does not return 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one flag is true for the three known types; for any other type all three are
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null uri from insert skips setting the default and keeps the ERROR answer.
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                answer = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** An asset lies in the playlist's folder, a local item is a file, anything else is fetched. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens the asset at the root of assets; otherwise folder "a"
            // and uri "b.mp3" open "a/b.mp3".
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        return item.isLocal() ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
    }
}
