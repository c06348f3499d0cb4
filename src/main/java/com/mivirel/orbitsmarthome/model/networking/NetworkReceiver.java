/*
 * Reconnects the Model's web socket when a connectivity broadcast shows an active, connected
 * network and a user is logged in; onReceive checks the network, then connectSocket checks the
 * Model's own state before connecting.
 */
package com.mivirel.orbitsmarthome.model.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

import com.mivirel.orbitsmarthome.model.Model;

/**
 * Reconnects the Model's web socket when the device regains a network connection
 * while a user is logged in.
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored.
        if (intent.getExtras() != null) {
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();

            if (activeNetwork != null &&
                    activeNetwork.getState() == NetworkInfo.State.CONNECTED &&
                    Model.getInstance().isUserLoggedIn(context)) {
                connectSocket(context);
            }
        }
    }

    private void connectSocket(Context context) {
        Model model = Model.getInstance();
        // Login is checked again, and a connection is opened only when the socket is down and the
        // max zone count is nonzero.
        if (model.isUserLoggedIn(context) && !model.isWebSocketConnected() && model.getMaxZoneCount() != 0) {
            // The empty callback drops the result, so a failed reconnect is neither reported nor
            // retried here.
            Model.getInstance().connectWebSocket(new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String message) {

                }
            }, true);
        }
    }
}
