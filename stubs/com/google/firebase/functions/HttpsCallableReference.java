// Stand-in for Firebase Functions' HttpsCallableReference (not served by the registry): the request goes through
// JSON-like values (maps, lists, strings, booleans, numbers: Integer when whole and in range, else Long / Double)
// to co.alvelia.server.Backend.call, and so does the reply. The Task is complete when returned; anything the
// backend throws (an unknown callable or queue too) fails it.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.Values;
import co.alvelia.server.Backend;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) { this.name = name; }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            Object reply = Backend.call(name, Values.plain(data, Values.JSON));
            return Tasks.forResult(new HttpsCallableResult(Values.plain(reply, Values.JSON_REPLY)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
