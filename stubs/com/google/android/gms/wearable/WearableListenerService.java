// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
// The device starts a declared listener service when an event comes; here it hears the data
// layer while it is created (host: Robolectric.buildService(...).create()) until it is destroyed.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener {

    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.getDataClient(this).addListener(this);
        Wearable.getMessageClient(this).addListener(this);
    }

    @Override
    public void onDestroy() {
        Wearable.getDataClient(this).removeListener(this);
        Wearable.getMessageClient(this).removeListener(this);
        super.onDestroy();
    }

    /**
     * Always null here, whereas the Play services service hands back a binder that events are
     * delivered through.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) { }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) { }
}
