// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the in-memory
// store of FirebaseFirestore. Writes apply at once; get(), set() and update() return already
// completed com.google.android.gms.tasks.Task objects, whose listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore.collections) {
            Map<String, Object> stored = documents().get(id);
            return Tasks.forResult(new DocumentSnapshot(stored == null ? null : copyMap(stored)));
        }
    }

    /** Replaces the whole document with the given map of fields. */
    public Task<Void> set(Object data) {
        synchronized (firestore.collections) {
            documents().put(id, copyMap((Map<?, ?>) data));
        }
        return Tasks.forResult(null);
    }

    /**
     * Sets the given fields of an existing document; "a.b" names field b of the map in field a
     * (missing maps on the way are created). Fails when the document does not exist.
     */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Fields and values must come in pairs");
        }
        synchronized (firestore.collections) {
            Map<String, Object> document = documents().get(id);
            if (document == null) {
                return Tasks.forException(new IllegalStateException("No document to update: " + collectionPath + "/" + id));
            }
            setField(document, field, value);
            for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
                setField(document, (String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
            }
        }
        return Tasks.forResult(null);
    }

    private Map<String, Map<String, Object>> documents() {
        Map<String, Map<String, Object>> documents = firestore.collections.get(collectionPath);
        if (documents == null) {
            documents = new HashMap<>();
            firestore.collections.put(collectionPath, documents);
        }
        return documents;
    }

    @SuppressWarnings("unchecked")
    private static void setField(Map<String, Object> document, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.");
        Map<String, Object> map = document;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = map.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new HashMap<String, Object>();
                map.put(parts[i], child);
            }
            map = (Map<String, Object>) child;
        }
        map.put(parts[parts.length - 1], copyValue(value));
    }

    // Stored and returned data are copies, so callers changing what they got do not change the store.
    private static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put((String) entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        return value;
    }
}
