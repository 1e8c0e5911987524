/* Small replacement for Firebase Storage (see FirebaseStorage): one stored object, or a folder of them. */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Fails when no such object is stored. */
    public Task<Void> delete() {
        return file.isFile() && file.delete() ? Tasks.<Void>forResult(null)
                : Tasks.<Void>forException(new FileNotFoundException("Object does not exist: " + file));
    }
}
