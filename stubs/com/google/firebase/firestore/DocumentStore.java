// Stand-in internals (no Firestore class): the documents of the Firestore stand-in, one JSON file a document
// under <stand-in folder>/firestore: collection/doc.json, its subcollections in the folder collection/doc/.
// In the JSON, {"$ref": "path"} is a DocumentReference, {"$timestamp": "2024-01-31T10:00:00Z"} a Timestamp
// and {"$bytes": "base64"} a Blob; whole numbers read back as Long, others as Double.
package com.google.firebase.firestore;

import android.util.Base64;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class DocumentStore {
    static final Object MISSING = new Object();

    private final File root;

    DocumentStore(File root) {
        this.root = root;
    }

    private File file(String documentPath) {
        return new File(root, documentPath + ".json");
    }

    synchronized Map<String, Object> read(FirebaseFirestore db, String documentPath) throws IOException {
        File f = file(documentPath);
        if (!f.isFile()) {
            return null;
        }
        try {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return fromJsonObject(db, new JSONObject(json));
        } catch (JSONException e) {
            throw new IOException("bad document " + f, e);
        }
    }

    synchronized void write(String documentPath, Map<String, Object> data) throws IOException {
        File f = file(documentPath);
        f.getParentFile().mkdirs();
        try {
            String json = ((JSONObject) toJson(data)).toString(2);
            Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    synchronized boolean delete(String documentPath) {
        return file(documentPath).delete();
    }

    /** The ids of the stored documents of a collection. */
    synchronized List<String> list(String collectionPath) {
        File[] files = new File(root, collectionPath).listFiles();
        List<String> ids = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (f.isFile() && n.endsWith(".json")) {
                    ids.add(n.substring(0, n.length() - 5));
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    // ─── JSON codec ─────────────────────────────────────────────────────────

    private static Object toJson(Object v) throws JSONException {
        if (v == null) {
            return JSONObject.NULL;
        } else if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // org.json rejects a NaN or infinite double put into an object, so such a field
                // fails the whole write with an IOException, while Firestore stores these values.
                o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return o;
        } else if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object x : (List<?>) v) {
                a.put(toJson(x));
            }
            return a;
        } else if (v instanceof DocumentReference) {
            return new JSONObject().put("$ref", ((DocumentReference) v).getPath());
        } else if (v instanceof Timestamp) {
            Timestamp t = (Timestamp) v;
            return new JSONObject().put("$timestamp",
                    Instant.ofEpochSecond(t.getSeconds(), t.getNanoseconds()).toString());
        } else if (v instanceof Blob) {
            return new JSONObject().put("$bytes",
                    Base64.encodeToString(((Blob) v).toBytes(), Base64.NO_WRAP));
        }
        return v;
    }

    private static Map<String, Object> fromJsonObject(FirebaseFirestore db, JSONObject o) throws JSONException {
        Map<String, Object> m = new LinkedHashMap<>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            m.put(k, fromJson(db, o.get(k)));
        }
        return m;
    }

    private static Object fromJson(FirebaseFirestore db, Object v) throws JSONException {
        if (v == JSONObject.NULL) {
            return null;
        } else if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // A stored map whose only key is $ref, $timestamp or $bytes comes back as a reference,
            // Timestamp or Blob, while Firestore keeps any map a map.
            if (o.length() == 1 && o.has("$ref")) {
                return db.document(o.getString("$ref"));
            } else if (o.length() == 1 && o.has("$timestamp")) {
                Object t = o.get("$timestamp");
                Instant i = t instanceof Number ? Instant.ofEpochSecond(((Number) t).longValue())
                        : Instant.parse(t.toString());
                return new Timestamp(i.getEpochSecond(), i.getNano());
            } else if (o.length() == 1 && o.has("$bytes")) {
                return Blob.fromBytes(Base64.decode(o.getString("$bytes"), Base64.DEFAULT));
            }
            return fromJsonObject(db, o);
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                l.add(fromJson(db, a.get(i)));
            }
            return l;
        } else if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        } else if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return v;
    }

    // ─── values as Firestore orders them ────────────────────────────────────

    /** Normalises a value the app hands in: ints to Long, floats to Double, Date to Timestamp. */
    static Object normalize(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        } else if (v instanceof Float) {
            return ((Number) v).doubleValue();
        } else if (v instanceof Date) {
            return new Timestamp((Date) v);
        } else if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof Blob) return 5;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof List) return 8;
        return 9;
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        int ta = typeOrder(a), tb = typeOrder(b);
        if (ta != tb) {
            return Integer.compare(ta, tb);
        }
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                // Double.compare places NaN above every number, while Firestore orders NaN below
                // all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                // compareTo orders by UTF-16 code units, while Firestore orders strings by their
                // UTF-8 bytes, so characters outside the Basic Multilingual Plane can sort
                // differently.
                return ((String) a).compareTo((String) b);
            case 5:
                return ((Blob) a).compareTo((Blob) b);
            case 6:
                // Whole path strings are compared here, while Firestore compares paths segment by
                // segment: "c/a-b" sorts before "c/a/s/x" here, since '-' is below '/', but after
                // it in Firestore, since "a" is below "a-b".
                return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 8: {
                List<Object> la = (List<Object>) a, lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            default: {
                Map<String, Object> ma = (Map<String, Object>) a, mb = (Map<String, Object>) b;
                List<String> ka = new ArrayList<>(new TreeSet<>(ma.keySet()));
                List<String> kb = new ArrayList<>(new TreeSet<>(mb.keySet()));
                for (int i = 0; i < Math.min(ka.size(), kb.size()); i++) {
                    int c = ka.get(i).compareTo(kb.get(i));
                    if (c == 0) c = compare(ma.get(ka.get(i)), mb.get(kb.get(i)));
                    if (c != 0) return c;
                }
                return Integer.compare(ka.size(), kb.size());
            }
        }
    }

    static boolean same(Object a, Object b) {
        return typeOrder(normalize(a)) == typeOrder(normalize(b)) && compare(a, b) == 0;
    }

    // ─── field access ───────────────────────────────────────────────────────

    static Object getField(Map<String, Object> data, FieldPath path) {
        Object cur = data;
        for (String s : path.segments) {
            if (!(cur instanceof Map) || !((Map<?, ?>) cur).containsKey(s)) {
                return MISSING;
            }
            cur = ((Map<?, ?>) cur).get(s);
        }
        return cur;
    }

    @SuppressWarnings("unchecked")
    static void setField(Map<String, Object> data, FieldPath path, Object value) {
        Map<String, Object> cur = data;
        List<String> s = path.segments;
        for (int i = 0; i < s.size() - 1; i++) {
            Object next = cur.get(s.get(i));
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                cur.put(s.get(i), next);
            }
            cur = (Map<String, Object>) next;
        }
        String last = s.get(s.size() - 1);
        cur.put(last, resolve(value, cur.containsKey(last) ? cur.get(last) : MISSING));
    }

    /** A value to store: FieldValue sentinels applied to the old value, maps and lists resolved inside. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object value, Object old) {
        if (value instanceof FieldValue) {
            return ((FieldValue) value).apply(old);
        } else if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                Object o = old instanceof Map && ((Map<?, ?>) old).containsKey(e.getKey())
                        ? ((Map<?, ?>) old).get(e.getKey()) : MISSING;
                out.put(e.getKey(), resolve(e.getValue(), o));
            }
            return out;
        } else if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<Object>) value) {
                // A FieldValue inside a list is applied to an absent value here, so increment(5)
                // stores 5, while Firestore rejects FieldValue sentinels inside arrays.
                out.add(resolve(x, MISSING));
            }
            return out;
        }
        return normalize(value);
    }
}
