// Stand-in for Firebase Storage's StorageReference (not served by the registry): one object, kept as a file under
// the running Application's files dir; every Task is complete when returned.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.Values;
import java.io.*;

public class StorageReference {
    private final String path;

    StorageReference(String path) { this.path = path; }

    public StorageReference child(String pathString) {
        StringBuilder s = new StringBuilder(path);
        for (String seg : pathString.split("/")) if (!seg.isEmpty()) s.append(s.length() == 0 ? "" : "/").append(seg);
        return new StorageReference(s.toString());
    }

    File file() { return new File(Values.app().getFilesDir(), "firebase-storage/" + path); }

    /** Copies the content of a file:// or content:// Uri into this object. */
    public UploadTask putFile(Uri uri) {
        try {
            Context c = Values.app();
            InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : c.getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException(uri.toString());
            try { return store(in); } finally { in.close(); }
        } catch (IOException e) {
            return new UploadTask(this, e);
        }
    }

    private UploadTask store(InputStream in) throws IOException {
        File f = file();
        if (path.isEmpty()) throw new IOException("Cannot upload to the root of the bucket");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            byte[] b = new byte[8192];
            for (int r; (r = in.read(b)) > 0; ) out.write(b, 0, r);
        }
        return new UploadTask(this, null);
    }

    public Task<Uri> getDownloadUrl() {
        File f = file();
        return f.isFile() ? Tasks.forResult(Uri.fromFile(f)) : Tasks.<Uri>forException(new FileNotFoundException("Object does not exist at location."));
    }

    @Override public boolean equals(Object o) { return o instanceof StorageReference && ((StorageReference) o).path.equals(path); }
    @Override public int hashCode() { return path.hashCode(); }
    @Override public String toString() { return "gs://app/" + path; }
}
