// Stand-in for the cloud API: one app connection on the web socket /v1/events, bound to a user by app_connection.
package com.mivirel.stubs.api;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

final class EventSocket extends NanoWSD.WebSocket {
    private final ApiState mState;
    volatile String userId;

    EventSocket(NanoHTTPD.IHTTPSession handshake, ApiState state) {
        super(handshake);
        mState = state;
    }

    void deliver(String text) {
        try {
            if (isOpen()) {
                send(text);
            }
        } catch (IOException e) {
            mState.closed(this);
        }
    }

    void closeQuietly() {
        try {
            close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "reset", false);
        } catch (IOException ignored) {
            // already gone
        }
    }

    @Override
    protected void onOpen() {
    }

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        mState.closed(this);
    }

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame message) {
        mState.onSocketMessage(this, message.getTextPayload());
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException exception) {
        mState.closed(this);
    }
}
