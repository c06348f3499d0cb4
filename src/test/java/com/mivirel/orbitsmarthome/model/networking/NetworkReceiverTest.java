/*
 * Checks that the model's web socket comes back after the network goes away and returns. A user
 * with a lite timer is signed up and the app is started to Home. Once the socket is open, the
 * shadow connectivity manager reports no network and the server drops its sockets. Restoring the
 * saved network info and broadcasting CONNECTIVITY_ACTION must then reopen the socket. The proof
 * is a new app_connection message reaching the server.
 */
package com.mivirel.orbitsmarthome.model.networking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.stubs.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    @Test
    public void socketReconnectsWhenTheNetworkReturns() {
        ApiServer server = AppTests.freshInstall();
        LiteTimer timer = new LiteTimer();
        timer.setName("Front yard");
        timer.setAddress(new TimerAddress());
        timer.setStationCount(3);
        AppTests.signUp("network-back@example.com", timer);
        AppTests.coldStart();
        HomeActivity home = AppTests.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), HomeActivity.class);
        AppTests.waitUntil("socket open", () -> Model.getInstance().isWebSocketConnected());

        ConnectivityManager manager = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // Kept so that the same network can be put back later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        server.dropSockets();
        AppTests.waitUntil("socket closed", () -> !Model.getInstance().isWebSocketConnected());
        // The count taken while disconnected; a higher count later shows a new connection was
        // made, rather than only the connected flag turning true.
        long connections = appConnections(server);

        connectivity.setActiveNetworkInfo(network);
        // EXTRA_NO_CONNECTIVITY set to false marks the broadcast as a network being available.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        AppTests.waitUntil("socket reconnected", () -> Model.getInstance().isWebSocketConnected() && appConnections(server) > connections);
    }

    private static long appConnections(ApiServer server) {
        // Counts every socket message whose text contains the quoted app_connection string.
        return server.socketMessagesReceived().stream().filter(m -> m.contains("\"app_connection\"")).count();
    }
}
