// Stand-in for Firestore's Query: filters, orderBy, limit and startAfter evaluated over the stored documents of
// one collection of the Firestore stand-in, with Firestore's rules (a document lacking a filtered or ordered
// field is left out, an inequality filter orders by its field first, ties go by document id).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    private enum Op {
        EQUAL, NOT_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL,
        ARRAY_CONTAINS, ARRAY_CONTAINS_ANY, IN, NOT_IN;

        boolean inequality() {
            return this == NOT_EQUAL || this == NOT_IN || this == LESS_THAN || this == LESS_THAN_OR_EQUAL
                    || this == GREATER_THAN || this == GREATER_THAN_OR_EQUAL;
        }
    }

    private static final class Filter {
        final FieldPath field;
        final Op op;
        final Object value;

        Filter(FieldPath field, Op op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    private static final class Order {
        final FieldPath field;
        final Direction direction;

        Order(FieldPath field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;
    private final DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders,
                  long limit, DocumentSnapshot startAfter) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    private Query where(FieldPath field, Op op, Object value) {
        // Only emptiness is checked here; Firestore also rejects lists longer than its fixed limit
        // for these operators.
        if ((op == Op.IN || op == Op.NOT_IN || op == Op.ARRAY_CONTAINS_ANY)
                && (!(value instanceof List) || ((List<?>) value).isEmpty())) {
            throw new IllegalArgumentException("Invalid Query. A non-empty array is required for '"
                    + op + "' filters.");
        }
        List<Filter> f = new ArrayList<>(filters);
        f.add(new Filter(field, op, value));
        return new Query(firestore, collectionPath, f, orders, limit, startAfter);
    }

    private static FieldPath path(String field) {
        return FieldPath.fromDotSeparatedPath(field);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(path(field), Op.EQUAL, value);
    }

    public Query whereEqualTo(FieldPath fieldPath, Object value) {
        return where(fieldPath, Op.EQUAL, value);
    }

    public Query whereNotEqualTo(String field, Object value) {
        return where(path(field), Op.NOT_EQUAL, value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(path(field), Op.LESS_THAN, value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(path(field), Op.LESS_THAN_OR_EQUAL, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(path(field), Op.GREATER_THAN, value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(path(field), Op.GREATER_THAN_OR_EQUAL, value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(path(field), Op.ARRAY_CONTAINS, value);
    }

    public Query whereArrayContainsAny(String field, List<? extends Object> values) {
        return where(path(field), Op.ARRAY_CONTAINS_ANY, values);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        return where(path(field), Op.IN, values);
    }

    public Query whereIn(FieldPath fieldPath, List<? extends Object> values) {
        return where(fieldPath, Op.IN, values);
    }

    public Query whereNotIn(String field, List<? extends Object> values) {
        return where(path(field), Op.NOT_IN, values);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> o = new ArrayList<>(orders);
        o.add(new Order(path(field), direction));
        return new Query(firestore, collectionPath, filters, o, limit, startAfter);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid."
                    + " Limit must be positive.");
        }
        return new Query(firestore, collectionPath, filters, orders, limit, startAfter);
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        return new Query(firestore, collectionPath, filters, orders, limit, snapshot);
    }

    /**
     * Every query here scans all document files of the collection, so none fails for want of a
     * composite index, as Firestore queries can.
     */
    public Task<QuerySnapshot> get() {
        try {
            return Tasks.forResult(run());
        } catch (IOException e) {
            return Tasks.forException(DocumentReference.failure(e));
        }
    }

    // ─── evaluation ─────────────────────────────────────────────────────────

    private QuerySnapshot run() throws IOException {
        List<Order> order = effectiveOrder();
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (String id : firestore.store.list(collectionPath)) {
            DocumentReference ref = new DocumentReference(firestore, collectionPath + "/" + id);
            Map<String, Object> data = firestore.store.read(firestore, ref.getPath());
            if (data != null && matches(ref, data, order)) {
                docs.add(new QueryDocumentSnapshot(ref, data));
            }
        }
        Collections.sort(docs, (a, b) -> compare(a, b, order));
        List<QueryDocumentSnapshot> page = new ArrayList<>();
        for (QueryDocumentSnapshot d : docs) {
            if (startAfter != null && compare(d, startAfter, order) <= 0) {
                continue;
            }
            if (limit >= 0 && page.size() >= limit) {
                break;
            }
            page.add(d);
        }
        return new QuerySnapshot(this, page);
    }

    /** The explicit orderBy clauses, led by the inequality field when none names it. */
    private List<Order> effectiveOrder() {
        List<Order> order = new ArrayList<>(orders);
        if (order.isEmpty()) {
            for (Filter f : filters) {
                if (f.op.inequality()) {
                    order.add(new Order(f.field, Direction.ASCENDING));
                    break;
                }
            }
        }
        return order;
    }

    private static Object value(DocumentSnapshot doc, FieldPath field) {
        if (field.isDocumentId()) {
            return doc.getReference();
        }
        Map<String, Object> data = doc.getData();
        return data == null ? DocumentStore.MISSING : DocumentStore.getField(data, field);
    }

    private static int compare(DocumentSnapshot a, DocumentSnapshot b, List<Order> order) {
        Direction last = Direction.ASCENDING;
        for (Order o : order) {
            int c = DocumentStore.compare(value(a, o.field), value(b, o.field));
            if (c != 0) {
                return o.direction == Direction.ASCENDING ? c : -c;
            }
            last = o.direction;
        }
        int c = a.getReference().getPath().compareTo(b.getReference().getPath());
        return last == Direction.ASCENDING ? c : -c;
    }

    private boolean matches(DocumentReference ref, Map<String, Object> data, List<Order> order) {
        for (Order o : order) {
            if (!o.field.isDocumentId() && DocumentStore.getField(data, o.field) == DocumentStore.MISSING) {
                return false;
            }
        }
        for (Filter f : filters) {
            Object v = f.field.isDocumentId() ? ref : DocumentStore.getField(data, f.field);
            if (v == DocumentStore.MISSING || !test(f, v)) {
                return false;
            }
        }
        return true;
    }

    /** A filter value on FieldPath.documentId() may be a document id or a path: make it a reference. */
    private Object operand(Filter f, Object x) {
        if (f.field.isDocumentId() && x instanceof String) {
            String s = (String) x;
            // Firestore rejects an id containing a slash in a collection query, while here it is
            // read as a full document path.
            return s.contains("/") ? firestore.document(s) : firestore.collection(collectionPath).document(s);
        }
        return x;
    }

    private boolean test(Filter f, Object v) {
        Object x = f.value instanceof List ? f.value : operand(f, f.value);
        switch (f.op) {
            case EQUAL:
                return DocumentStore.same(v, x);
            case NOT_EQUAL:
                return v != null && !DocumentStore.same(v, x);
            case LESS_THAN:
                return comparable(v, x) && DocumentStore.compare(v, x) < 0;
            case LESS_THAN_OR_EQUAL:
                return comparable(v, x) && DocumentStore.compare(v, x) <= 0;
            case GREATER_THAN:
                return comparable(v, x) && DocumentStore.compare(v, x) > 0;
            case GREATER_THAN_OR_EQUAL:
                return comparable(v, x) && DocumentStore.compare(v, x) >= 0;
            case ARRAY_CONTAINS:
                return v instanceof List && containsSame((List<?>) v, x);
            case ARRAY_CONTAINS_ANY:
                if (v instanceof List) {
                    for (Object o : (List<?>) f.value) {
                        if (containsSame((List<?>) v, o)) return true;
                    }
                }
                return false;
            case IN:
                for (Object o : (List<?>) f.value) {
                    if (DocumentStore.same(v, operand(f, o))) return true;
                }
                return false;
            case NOT_IN:
                if (v == null) return false;
                for (Object o : (List<?>) f.value) {
                    if (DocumentStore.same(v, operand(f, o))) return false;
                }
                return true;
            default:
                return false;
        }
    }

    private static boolean comparable(Object v, Object x) {
        return DocumentStore.typeOrder(DocumentStore.normalize(v))
                == DocumentStore.typeOrder(DocumentStore.normalize(x));
    }

    private static boolean containsSame(List<?> list, Object x) {
        for (Object o : list) {
            if (DocumentStore.same(o, x)) return true;
        }
        return false;
    }
}
