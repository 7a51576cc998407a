/*
 * Runs each request on the IntentService worker thread. It reads the track, the playlist folder
 * and the sound type from the intent extras, picks the matching shared folder, MediaStore flag and
 * label, copies the audio there, registers it, sets it as the default and reports the result. open
 * chooses the source stream, copy drains it into the destination, and broadcast delivers the
 * outcome to receivers within the app.
 */
package com.mivorio.dev914653.app1066587;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies its audio (an
 * asset of the playlist's folder, or the file or URL its uri names) to the shared Ringtones,
 * Notifications or Alarms folder, listed in the MediaStore, and sets it as the default of its
 * RingtoneManager type. Broadcasts RINGTONE_SET when done, ERROR with a message when not.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the extra keys and the broadcast actions, so RINGTONE_SET and ERROR are full
     * action names under it.
     */
    private static final String PREFIX = "com.mivorio.dev914653.app1066587.SetRingtoneService.";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev914653.app1066587.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any type other than notification or alarm keeps the
        // ringtone folder, flag and label chosen below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int typeNameId = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeNameId = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeNameId = R.string.alarm_sound;
        }
        try {
            // The file name is the last segment of the track's uri; a/b/song.mp3 gives song.mp3.
            // It names the copy and drives the MIME type guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in = open(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName works from the extension alone and may give null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Sets the flag column of the chosen type, so the entry counts as a ringtone,
            // notification or alarm sound.
            values.put(column, true);
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the MediaStore writes the shared folders itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH puts the entry in the chosen shared folder, such as Ringtones.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The row is inserted first and the audio is written into it afterwards through
                // its output stream.
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored: the folder may already exist, and a real failure shows up
                // when the file is opened.
                dir.mkdirs();
                File file = new File(dir, name);
                // The file is written first and only then registered under its DATA path.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Reached only when both copy and insert succeeded; otherwise the catch reports the
            // failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast(new Intent(PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_sound, item.title, getString(typeNameId))));
        }
    }

    /** Assets lie in the playlist's folder; other uris are URLs or file paths. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are joined to the folder with a slash: folder sounds and uri bell.mp3
            // give sounds/bell.mp3. With a null or empty folder the uri is used as it is.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (URLUtil.isNetworkUrl(item.uri)) {
            // http and https uris are streamed straight from the network.
            return new URL(item.uri).openStream();
        }
        // Anything else is taken as a file and read from the uri's path part.
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed when the copy ends or fails, so callers hand their ownership to
        // copy.
        try (InputStream from = in; OutputStream to = out) {
            byte[] buffer = new byte[8192];
            for (int count = from.read(buffer); count != -1; count = from.read(buffer)) {
                to.write(buffer, 0, count);
            }
        }
    }

    private void broadcast(Intent intent) {
        // Every category on the intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
