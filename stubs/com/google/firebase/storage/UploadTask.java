// Stand-in for Firebase Storage's UploadTask (not served by the registry): a Task<TaskSnapshot> that is complete
// when putFile returns (so cancel() finds nothing left to cancel); it forwards to a gms Task.
package com.google.firebase.storage;

import android.app.Activity;
import com.google.android.gms.tasks.*;
import java.util.concurrent.Executor;

/**
 * Firebase's UploadTask can be paused and resumed and reports progress; this one has none of that,
 * and its success and failure listeners only forward to a Task that has already finished.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final Task<TaskSnapshot> task;

    UploadTask(StorageReference ref, Exception error) {
        task = error == null ? Tasks.forResult(new TaskSnapshot(new StorageMetadata(ref))) : Tasks.<TaskSnapshot>forException(error);
    }

    public static class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) { this.metadata = metadata; }

        public StorageMetadata getMetadata() { return metadata; }
    }

    /** The upload is already over, so there is nothing to cancel. */
    public boolean cancel() { return false; }

    @Override public boolean isComplete() { return true; }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return false; }
    @Override public TaskSnapshot getResult() { return task.getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }

    @Override public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(l); return this; }
    @Override public UploadTask addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public UploadTask addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public UploadTask addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public UploadTask addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public UploadTask addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
}
