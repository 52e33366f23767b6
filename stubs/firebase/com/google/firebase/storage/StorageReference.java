// Stand-in for Firebase Storage (not served): a reference is a file under the local storage folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Reads the whole file in the background; fails when it is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                if (file.length() > maxDownloadSizeBytes) {
                    throw new IOException("File is larger than " + maxDownloadSizeBytes + " bytes: " + file);
                }
                source.setResult(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                // Fails with a plain IOException, where the real client fails with
                // StorageException.
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
