// Stand-in for the cloud API (REST under /v1 and the web socket /v1/events): in-memory state, loopback only.
package com.mivirel.stubs.api;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoWSD;

public class ApiServer extends NanoWSD {
    /** The setting the app reads its REST and web socket addresses from. */
    public static final String BASE_PROPERTY = "orbit.api.base";
    private static final String HOST = "127.0.0.1";
    private static final DateTimeFormatter RFC_1123 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private static ApiServer sShared;

    private final ApiState mState = new ApiState(this::baseUrl);

    private ApiServer(int port) {
        super(HOST, port);
    }

    /** The one server of this JVM, started on a free loopback port; sets {@link #BASE_PROPERTY}. */
    private volatile long mLastRequest;

    public static synchronized ApiServer shared() {
        if (sShared == null) {
            ApiServer server = new ApiServer(0);
            try {
                server.start(0, true);
            } catch (IOException e) {
                throw new IllegalStateException("API stand-in could not start", e);
            }
            sShared = server;
            System.setProperty(BASE_PROPERTY, server.baseUrl());
        }
        return sShared;
    }

    /** Runs the server on the port given (default 8080) until the process ends. */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start(0, false);
        System.out.println(server.baseUrl());
    }

    public String baseUrl() {
        return "http://" + HOST + ":" + getListeningPort() + "/v1";
    }

    /** Forgets every user, key, device, program, code, image and token, and closes the sockets. */
    public void reset() {
        mState.reset();
    }

    /** The "e-mail" of a password reset: the last token issued for that address, or null. */
    public String lastResetToken(String email) {
        return mState.lastResetToken(email);
    }

    /** Closes every open web socket, as when the phone loses its network. */
    public void dropSockets() {
        mState.dropSockets();
    }

    /** A connected timer reports that it joined (or left) the network; users with access are told. */
    public void deviceOnline(String macAddress, boolean online) {
        mState.deviceOnline(macAddress, online);
    }

    /** Wall time per station of a manual run (default 1000 ms); 0 runs all stations at once. */
    public void setStationMillis(long millis) {
        mState.setStationMillis(millis);
    }

    /** Sends an event to every socket of the user; a timestamp is added when missing. */
    public void push(String userId, JSONObject event) {
        mState.push(userId, event);
    }

    public JSONObject user(String email) {
        return mState.user(email);
    }

    public JSONObject device(String id) {
        return mState.device(id);
    }

    public List<JSONObject> devicesOf(String email) {
        return mState.devicesOf(email);
    }

    /** A stored landscape description, by its id "<device id>-<station>", or null. */
    public JSONObject landscape(String id) {
        return mState.landscape(id);
    }

    /** The lite programs of a lite timer, or the programs of a connected timer. */
    public List<JSONObject> programsOf(String deviceId) {
        return mState.programsOf(deviceId);
    }

    public List<String> socketMessagesReceived() {
        return mState.socketMessagesReceived();
    }

    public List<String> pushTokens(String userId) {
        return mState.pushTokens(userId);
    }

    /** Waits until no request has come for the given time (at most 15 s), so work left from an earlier test is done. */
    public void awaitQuiet(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() - mLastRequest < millis && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        mLastRequest = System.currentTimeMillis();
        if (isWebsocketRequested(session) && !"/v1/events".equals(session.getUri())) {
            return json(404, "{}");
        }
        return super.serve(session);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        EventSocket socket = new EventSocket(handshake, mState);
        mState.opened(socket);
        return socket;
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        String body;
        try {
            body = readBody(session.getInputStream(), headers.get("content-length"));
        } catch (IOException e) {
            return json(400, "{}");
        }
        String uri = session.getUri();
        if (!uri.startsWith("/v1/")) {
            return json(404, "{}");
        }
        ApiState.Reply reply = mState.handle(session.getMethod().name(), uri.substring(3), headers.get("orbit-api-key"), body);
        if (reply.bytes != null) {
            Response response = newFixedLengthResponse(status(reply.status), "image/jpeg",
                    new ByteArrayInputStream(reply.bytes), reply.bytes.length);
            response.addHeader("Date", RFC_1123.format(ZonedDateTime.now(ZoneOffset.UTC)));
            return response;
        }
        return json(reply.status, reply.body);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    private static Response json(int status, String body) {
        Response response = newFixedLengthResponse(status(status), "application/json; charset=utf-8", body);
        response.addHeader("Date", RFC_1123.format(ZonedDateTime.now(ZoneOffset.UTC)));
        return response;
    }

    private static String readBody(InputStream in, String length) throws IOException {
        int remaining = length == null ? 0 : Integer.parseInt(length.trim());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (remaining > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Response.IStatus status(final int code) {
        for (Response.Status status : Response.Status.values()) {
            if (status.getRequestStatus() == code) {
                return status;
            }
        }
        return new Response.IStatus() {
            @Override
            public String getDescription() {
                return code + (code == 422 ? " Unprocessable Entity" : " Error");
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
    }
}
