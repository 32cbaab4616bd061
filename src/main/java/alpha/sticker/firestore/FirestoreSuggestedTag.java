/*
 * Builds the field maps for documents in the suggested-tags collection through static helpers,
 * without holding any state per instance. A create map carries both the tag value and the request
 * language; an update map carries only the language.
 */
package alpha.sticker.firestore;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class FirestoreSuggestedTag extends FirestoreModel {

 public static final String COLUMN_VALUE = "value";

 public static final String COLLECTION = "suggested-tags";

 private static final String COLUMN_REQUEST_LANG = "request-lang";

 public FirestoreSuggestedTag() {
 }

 /**
  * Prefixes the language to the value key, so "en" gives "en-value".
  */
 @Exclude
 public static String getLanguageValue(String lang) {
  return lang + "-" + COLUMN_VALUE;
 }

 @Exclude
 public static Map<String, Object> toMapCreate(String value, String requestLang) {
  Map<String, Object> dataMap = new HashMap<>();
  dataMap.put(COLUMN_VALUE, value);
  dataMap.put(COLUMN_REQUEST_LANG, requestLang);
  return dataMap;
 }

 @Exclude
 public static Map<String, Object> toMapUpdate(String lang) {
  Map<String, Object> dataMap = new HashMap<>();
  dataMap.put(COLUMN_REQUEST_LANG, lang);
  return dataMap;
 }

}
