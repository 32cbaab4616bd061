// Stand-in for Firestore's DocumentReference: get, set, update (FieldValue.increment applied), delete and
// subcollections of one document file of the Firestore stand-in; results come through the real Tasks.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        if (path.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have"
                    + " an even number of segments, but " + path + " has " + path.split("/").length);
        }
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference getParent() {
        return new CollectionReference(firestore, path.substring(0, path.lastIndexOf('/')));
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + FirebaseFirestore.trim(collectionPath));
    }

    /**
     * Each task here is already complete when returned, while Firestore's tasks complete after the
     * read or write finishes.
     */
    public Task<DocumentSnapshot> get() {
        try {
            return Tasks.forResult(new DocumentSnapshot(this, firestore.store.read(firestore, path)));
        } catch (IOException e) {
            return Tasks.forException(failure(e));
        }
    }

    /** Replaces the document with data: a Map or one of the app's model objects. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        try {
            Object fields = ClassMapper.serialize(data);
            if (!(fields instanceof Map)) {
                throw new IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object");
            }
            Map<String, Object> stored = firestore.store.read(firestore, path);
            Map<String, Object> out = (Map<String, Object>) DocumentStore.resolve(fields,
                    stored == null ? DocumentStore.MISSING : stored);
            firestore.store.write(path, out);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(failure(e));
        }
    }

    /** Updates fields of an existing document; dotted keys name nested fields. */
    public Task<Void> update(Map<String, Object> data) {
        try {
            Map<String, Object> stored = firestore.store.read(firestore, path);
            if (stored == null) {
                return Tasks.forException(new FirebaseFirestoreException(
                        "No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                DocumentStore.setField(stored, FieldPath.fromDotSeparatedPath(e.getKey()),
                        ClassMapper.serialize(e.getValue()));
            }
            firestore.store.write(path, stored);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(failure(e));
        }
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // An unpaired last argument is dropped here, while Firestore throws
        // IllegalArgumentException when the extra arguments do not come in field and value pairs.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> delete() {
        firestore.store.delete(path);
        return Tasks.forResult(null);
    }

    static FirebaseFirestoreException failure(Exception e) {
        return new FirebaseFirestoreException(String.valueOf(e.getMessage()),
                FirebaseFirestoreException.Code.UNAVAILABLE, e);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && path.equals(((DocumentReference) o).path)
                && firestore == ((DocumentReference) o).firestore;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
