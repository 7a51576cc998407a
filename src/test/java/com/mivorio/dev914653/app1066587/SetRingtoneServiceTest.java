/*
 * Drives SetRingtoneService synchronously under Robolectric and checks the local broadcast it
 * sends back. A receiver registered before each test queues every RINGTONE_SET or ERROR broadcast.
 * set() runs one intent through the service, drains the main looper so the broadcast arrives, and
 * takes it off the list. The tests then check either the MediaStore copy that became each default
 * sound or the error text for an unreadable file.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Common prefix of the service's actions and extras; the error message extra uses a different
     * prefix.
     */
    private static final String PREFIX = "com.mivorio.dev914653.app1066587.SetRingtoneService.";
    /**
     * Asset folder holding low_tone.wav, sent as AUDIO_FOLDER and also opened directly to read the
     * asset's size.
     */
    private static final String FOLDER = "Audio619320/playlist_1066587_914653_619320";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // All of an intent's categories must be in the filter, so this lets broadcasts tagged with
        // the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent set(String uri, AudioItem.TrackType type, int ringtoneType) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Low tone", "", uri, type));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        // handleIntent runs the service's work on this thread, so it has finished before the
        // looper is drained.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the oldest broadcast lets each call in a loop see its own; if none was sent
        // this throws IndexOutOfBoundsException.
        return broadcasts.remove(0);
    }

    @Test
    public void eachSoundTypeGetsTheAssetCopiedToItsSharedFolderAsItsDefault() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/low_tone.wav");
        long size = asset.getLength();
        asset.close();
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", set("low_tone.wav", AudioItem.TrackType.ASSET, types[i]).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH may carry slashes, as in "Ringtones/", so they are dropped before
            // comparing with the bare folder name.
            assertEquals(folders[i], row.getString(0).replace("/", ""));
            row.close();
            ParcelFileDescriptor copy = app.getContentResolver().openFileDescriptor(sound, "r");
            // Equal sizes show the whole asset was copied, not just an empty entry created.
            assertEquals(size, copy.getStatSize());
            copy.close();
        }
    }

    @Test
    public void aMissingFileGivesAnError() {
        // A REMOTE path that does not exist must fail, and the message names the item's title and,
        // for TYPE_ALARM, the alarm sound.
        Intent error = set("/no/such/tone.wav", AudioItem.TrackType.REMOTE, RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertEquals("Unable to set Low tone as the alarm sound",
                error.getStringExtra("com.mivorio.dev914653.app1066587.extra.ERROR_MESSAGE"));
    }
}
