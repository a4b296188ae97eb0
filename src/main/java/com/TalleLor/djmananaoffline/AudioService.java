package com.TalleLor.djmananaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Skeleton only: the playback helper fills this class (playback.md).
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
