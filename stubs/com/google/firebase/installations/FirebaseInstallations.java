package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Installations (com.google.firebase:firebase-installations), whose backend
 * can't be had here. The app keeps no installation id of its own, so deleting it succeeds at once.
 */
public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    /**
     * The real getInstance throws without an initialized default FirebaseApp.
     */
    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public Task<Void> delete() {
        return Tasks.forResult(null);
    }
}
