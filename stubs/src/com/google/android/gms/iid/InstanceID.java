// Stand-in for Google Play services' InstanceID (push service): each token asked for is a new
// random one, as a fresh registration would give.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Arguments are ignored; the SDK keeps one token per entity and scope.
        return UUID.randomUUID().toString();
    }
}
