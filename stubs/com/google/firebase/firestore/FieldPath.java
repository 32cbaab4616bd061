// Stand-in for Firestore's FieldPath: a (nested) field name, or the document id (documentId()).
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FieldPath {
    static final String DOCUMENT_ID = "__name__";
    private static final FieldPath ID = new FieldPath(Collections.singletonList(DOCUMENT_ID));

    final List<String> segments;

    private FieldPath(List<String> segments) {
        this.segments = segments;
    }

    public static FieldPath of(String... fieldNames) {
        return new FieldPath(Arrays.asList(fieldNames.clone()));
    }

    public static FieldPath documentId() {
        return ID;
    }

    /** A field name as the String overloads take it: dots separate nested fields. */
    static FieldPath fromDotSeparatedPath(String path) {
        return new FieldPath(Arrays.asList(path.split("\\.")));
    }

    boolean isDocumentId() {
        return this == ID;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldPath && segments.equals(((FieldPath) o).segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    @Override
    public String toString() {
        return String.join(".", segments);
    }
}
