/*
 * Runs the WebSocket server on its own thread, keeping its blocking run loop off the main thread;
 * stop does nothing until run has built the server.
 */
package com.android.adbkeyboard;

import static com.android.adbkeyboard.CustomIME.TAG;

import android.util.Log;

import java.net.UnknownHostException;

public class WSConnector extends Thread {

    final CustomIME ime;
    final int port;

    private WSServer wsServer = null;

    public WSConnector(CustomIME ime, int port) {
        this.ime = ime;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            wsServer = new WSServer(ime, port);
        } catch (UnknownHostException e) {
            Log.e(TAG, "WSServer starting fail", e);
        }
        // Address reuse lets a restarted service bind the port again while an old socket lingers.
        wsServer.setReuseAddr(true);
        wsServer.run();
    }

    public void stop(int timeout) {
        if (wsServer != null) {
            try {
                wsServer.stop(timeout);
            } catch (InterruptedException e) {
                Log.e(TAG, "WSServer closing error", e);
            }
        }
    }
}
