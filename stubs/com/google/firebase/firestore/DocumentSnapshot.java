// Stand-in for Firestore's DocumentSnapshot: one document of the Firestore stand-in as read, with toObject.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * Every snapshot here returns one fixed metadata object, while Firestore reports cache and
     * pending-write state for each read.
     */
    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.FROM_STORE;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public boolean contains(String field) {
        return get(field) != null || (data != null
                && DocumentStore.getField(data, FieldPath.fromDotSeparatedPath(field)) != DocumentStore.MISSING);
    }

    public Object get(String field) {
        return get(FieldPath.fromDotSeparatedPath(field));
    }

    public Object get(FieldPath fieldPath) {
        Object v = data == null ? null : DocumentStore.getField(data, fieldPath);
        return v == DocumentStore.MISSING ? null : v;
    }

    private <T> T typed(String field, Class<T> type) {
        Object v = get(field);
        if (v != null && !type.isInstance(v)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(v);
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Long getLong(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public Double getDouble(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    public Blob getBlob(String field) {
        return typed(field, Blob.class);
    }

    public DocumentReference getDocumentReference(String field) {
        return typed(field, DocumentReference.class);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : ClassMapper.toObject(data, valueType, reference);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentSnapshot && reference.equals(((DocumentSnapshot) o).reference)
                && (data == null ? ((DocumentSnapshot) o).data == null : data.equals(((DocumentSnapshot) o).data));
    }

    @Override
    public int hashCode() {
        return reference.hashCode();
    }
}
