/*
 * Android Service entry point. onCreate runs setService, loadLibraries and init on the shared
 * server in that fixed order, and onBind returns null, so clients cannot bind.
 */
package com.android.p2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The program's start: hands itself to P2PServer, loads the engine's libraries and starts it.
 */
public class P2PService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        P2PServer.INIT.setService(this);
        P2PServer.INIT.loadLibraries();
        P2PServer.INIT.init();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
