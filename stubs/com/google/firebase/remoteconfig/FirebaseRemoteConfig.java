// Stand-in for Firebase Remote Config (not served here): a key's value comes from the stand-in folder's
// remote-config.json ({"key": value}, com.google.firebase.StandInFolder), else the static default.
package com.google.firebase.remoteconfig;

import com.google.firebase.StandInFolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private final File values;

    private FirebaseRemoteConfig(File values) {
        this.values = values;
    }

    public static FirebaseRemoteConfig getInstance() {
        return new FirebaseRemoteConfig(new File(StandInFolder.get(), "remote-config.json"));
    }

    /**
     * Rereads the JSON on every call, so edits show at once, unlike the library, which serves only
     * fetched and activated values.
     */
    private String value(String key) {
        if (!values.isFile()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(values.toPath()), StandardCharsets.UTF_8));
            return o.has(key) ? o.get(key).toString() : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public boolean getBoolean(String key) {
        String v = value(key);
        return v != null && TRUE.matcher(v).matches();
    }
}
