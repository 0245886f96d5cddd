// Stand-in for Firebase Storage's UploadTask (not served by the registry): a Task<TaskSnapshot> that is complete
// when putFile / putBytes return (so cancel() finds nothing left to cancel); it forwards to a gms Task.
package com.google.firebase.storage;

import android.app.Activity;
import com.google.android.gms.tasks.*;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final Task<TaskSnapshot> task;
    private final TaskSnapshot snapshot;

    UploadTask(StorageReference ref, long bytes, Exception error) {
        snapshot = new TaskSnapshot(new StorageMetadata(ref, bytes), bytes);
        task = error == null ? Tasks.forResult(snapshot) : Tasks.<TaskSnapshot>forException(error);
    }

    public static class TaskSnapshot {
        private final StorageMetadata metadata;
        private final long bytes;

        TaskSnapshot(StorageMetadata metadata, long bytes) { this.metadata = metadata; this.bytes = bytes; }

        public StorageMetadata getMetadata() { return metadata; }
        public long getBytesTransferred() { return bytes; }
        public long getTotalByteCount() { return bytes; }
    }

    /** The upload is already over, so there is nothing to cancel. */
    public boolean cancel() { return false; }

    public TaskSnapshot getSnapshot() { return snapshot; }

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
    @Override public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(l); return this; }
    @Override public UploadTask addOnCompleteListener(Activity a, OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(a, l); return this; }
    @Override public UploadTask addOnCompleteListener(Executor e, OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(e, l); return this; }
    @Override public UploadTask addOnCanceledListener(OnCanceledListener l) { return this; }
    @Override public UploadTask addOnCanceledListener(Activity a, OnCanceledListener l) { return this; }
    @Override public UploadTask addOnCanceledListener(Executor e, OnCanceledListener l) { return this; }
    @Override public <R> Task<R> continueWith(Continuation<TaskSnapshot, R> c) { return task.continueWith(c); }
    @Override public <R> Task<R> continueWith(Executor e, Continuation<TaskSnapshot, R> c) { return task.continueWith(e, c); }
    @Override public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> c) { return task.continueWithTask(c); }
    @Override public <R> Task<R> continueWithTask(Executor e, Continuation<TaskSnapshot, Task<R>> c) { return task.continueWithTask(e, c); }
    @Override public <R> Task<R> onSuccessTask(SuccessContinuation<TaskSnapshot, R> c) { return task.onSuccessTask(c); }
    @Override public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<TaskSnapshot, R> c) { return task.onSuccessTask(e, c); }
}
