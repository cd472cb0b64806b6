// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree,
// to read, listen to, write or remove.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, false, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, Values.path(path, pathString));
    }

    /** A new child whose key is unique and sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return key();
    }

    /** Replaces what is stored here with value; null removes it. */
    public void setValue(Object value) {
        database.write(this, Values.toTree(value), null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(this, Values.toTree(value), listener);
    }

    /** Writes each value at its key below here; the other children stay. */
    public void updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            child(entry.getKey()).setValue(entry.getValue());
        }
    }

    public void removeValue() {
        database.write(this, null, null);
    }

    public interface CompletionListener {

        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
