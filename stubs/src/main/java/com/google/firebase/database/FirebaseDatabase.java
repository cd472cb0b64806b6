// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree per process.
// Writes apply at once; value listeners hear the new value on the main looper when their
// location's or query's value has changed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executor;

/**
 * Keeps the whole database as one in-memory tree behind a single lock, with no server, sync or
 * persistence, unlike Firebase, which stores data on its servers and keeps its local copy in step
 * with them. A write replaces the tree at once and then compares each listener's query result with
 * the last one that listener heard, posting only those that changed.
 */
public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;
    /** Where callbacks run: the main looper, as the real client delivers them. */
    static Executor mainThread = task -> new Handler(Looper.getMainLooper()).post(task);

    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Values.path(List.of(), path));
    }

    /** 8 characters of time then 12 random ones; within one millisecond the random part counts up. */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = lastRandom.length - 1;
            while (i > 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
        }
        for (int i = 0; i < lastRandom.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }

    void write(DatabaseReference ref, Object tree, DatabaseReference.CompletionListener done) {
        List<Registration> changed = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        synchronized (this) {
            root = replace(root, ref.path, 0, tree);
            for (Registration registration : registrations) {
                List<String> at = registration.query.path;
                boolean related = at.size() <= ref.path.size()
                        ? ref.path.subList(0, at.size()).equals(at) : at.subList(0, ref.path.size()).equals(ref.path);
                Object value = related ? registration.query.select(Values.child(root, at)) : null;
                if (related && !Objects.equals(value, registration.last)) {
                    registration.last = value;
                    changed.add(registration);
                    values.add(value);
                }
            }
        }
        for (int i = 0; i < changed.size(); i++) {
            deliver(changed.get(i), changed.get(i).listener, changed.get(i).query, values.get(i));
        }
        // The completion listener is posted straight after the local write and always gets a null
        // error, whereas Firebase calls it only once the server has accepted or rejected the
        // write.
        if (done != null) {
            mainThread.execute(() -> done.onComplete(null, ref));
        }
    }

    /** The node with tree put at path; maps on the way are copied, so snapshots never change. */
    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int depth, Object tree) {
        if (depth == path.size()) {
            return tree;
        }
        TreeMap<String, Object> map = new TreeMap<>(Values.KEYS);
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        String key = path.get(depth);
        Object child = replace(map.get(key), path, depth + 1, tree);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    void listen(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener);
        Object value;
        synchronized (this) {
            value = query.select(Values.child(root, query.path));
            registration.last = value;
            if (!once) {
                registrations.add(registration);
            }
        }
        deliver(once ? null : registration, listener, query, value);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.sameAs(query));
    }

    private void deliver(Registration registration, ValueEventListener listener, Query query, Object value) {
        mainThread.execute(() -> {
            boolean live;
            synchronized (this) {
                live = registration == null || registrations.contains(registration);
            }
            if (live) {
                listener.onDataChange(new DataSnapshot(query.key(), value));
            }
        });
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
