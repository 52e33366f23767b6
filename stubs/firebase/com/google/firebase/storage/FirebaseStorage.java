// Stand-in for Firebase Storage (not served): files are read from a local folder given by the setting
// "firebase.storage.dir" (system property) or FIREBASE_STORAGE_DIR (environment), default
// target/stub-state/storage, where stubs/server writes the hospital API's CA certificate.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        String dir = System.getProperty("firebase.storage.dir", System.getenv("FIREBASE_STORAGE_DIR"));
        return new StorageReference(new File(dir != null ? dir : "target/stub-state/storage"));
    }
}
