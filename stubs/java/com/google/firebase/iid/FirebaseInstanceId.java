// Stand-in for Firebase instance ids (not served here): the push token is made on this device,
// once per process, instead of by Firebase's servers.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId _instance = new FirebaseInstanceId();
    private final String _token = "fcm-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return _instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>(new InstanceIdResult(_token));
    }
}
