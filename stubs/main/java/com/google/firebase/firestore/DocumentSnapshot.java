// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document of the in-memory store as
// it was when read (null data when the document did not exist).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** The document's fields (a mutable copy), or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data;
    }
}
