// Stand-in for InstanceID (push tokens): one random local token per application, no network.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class InstanceID {
    private static final Map<Context, InstanceID> sInstances = new WeakHashMap<>();

    private final String mToken = "token-" + UUID.randomUUID();

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        InstanceID instance = sInstances.get(app);
        if (instance == null) {
            instance = new InstanceID();
            sInstances.put(app, instance);
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Arguments are ignored, there is no network call and it never throws; real InstanceID
        // fetches a token for each sender and scope.
        return mToken;
    }
}
