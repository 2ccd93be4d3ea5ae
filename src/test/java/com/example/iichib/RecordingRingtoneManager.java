package com.example.iichib;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the sound each ringtone is asked for, and plays none. */
@Implements(RingtoneManager.class)
public class RecordingRingtoneManager {
    static final List<String> played = new CopyOnWriteArrayList<>();

    @Implementation
    protected static Ringtone getRingtone(Context context, Uri uri) {
        played.add(uri.toString());
        return null;
    }
}
