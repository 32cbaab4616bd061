/*
 * Maps one document of the shared-sticker-packs collection, binding identity, display and
 * ownership fields to hyphenated keys through @PropertyName pairs. The vision analysis results are
 * kept out of automatic mapping: the caller feeds raw data into the two excluded vision setters,
 * which parse it into JSONObject values, and the matching getters return an empty object rather
 * than null. setFrom copies the basic pack identity from a StickerPack, and toMap builds the map
 * written back, which leaves out the vision data.
 */
package alpha.sticker.firestore;

import alpha.sticker.model.StickerPack;

import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra stored keys, including the vision columns named below, are ignored on read instead of
 * failing, because no property binds them.
 */
@IgnoreExtraProperties
public class FirestoreSharedStickerPack extends FirestoreModel {

 /**
  * These key names are not bound to any property in this class; vision data reaches it only
  * through setVisionEntitiesData and setVisionWebsData.
  */
 public static final String COLUMN_VISION_ENTITIES_JSON = "visionEntitiesJson";
 public static final String COLUMN_AUTO_TAGS = "auto-tags";

 public static final String COLUMN_INDENTIFIER = "identifier";
 public static final String COLUMN_VISION_WEB_JSON = "visionWebJson";
 public static final String COLUMN_ICON_THUMBNAIL_URL = "icon-thumbnail-url";

 public static final String COLLECTION = "shared-sticker-packs";
 protected DocumentReference sharedLinkRef;
 protected String identifier;
 protected String name;
 protected String publisher;
 /**
  * A primitive, so a document without animated-sticker leaves it false.
  */
 protected boolean animatedSticker;
 protected String uid;
 protected String iconFile;
 protected String iconThumbnailFile;
 protected JSONObject visionEntities;
 protected JSONObject visionWeb;
 protected List<String> autoTags;

 public FirestoreSharedStickerPack() {
 }

 @PropertyName(COLUMN_AUTO_TAGS)
 public List<String> getAutoTags() {
  if (autoTags == null)
   autoTags = new ArrayList<>();
  return autoTags;
 }

 @PropertyName("icon-file")
 public String getIconFile() {
  return iconFile;
 }

 @PropertyName("icon-thumbnail-file")
 public String getIconThumbnailFile() {
  return iconThumbnailFile;
 }

 @PropertyName(COLUMN_INDENTIFIER)
 public String getIdentifier() {
  return identifier;
 }

 @PropertyName("name")
 public String getName() {
  return name;
 }

 @PropertyName("publisher")
 public String getPublisher() {
  return publisher;
 }

 @PropertyName("shared-link")
 public DocumentReference getSharedLinkRef() {
  return sharedLinkRef;
 }

 @PropertyName("uid")
 public String getUid() {
  return uid;
 }

 /**
  * Never returns null: a missing or unparseable value yields a new empty object, which is stored
  * and reused on later calls.
  */
 @Exclude
 public JSONObject getVisionEntities() {
  if (visionEntities == null) {
   visionEntities = new JSONObject();
  }
  return visionEntities;
 }

 @Exclude
 public JSONObject getVisionWeb() {
  if (visionWeb == null) {
   visionWeb = new JSONObject();
  }
  return visionWeb;
 }

 @PropertyName("animated-sticker")
 public boolean isAnimatedSticker() {
  return animatedSticker;
 }

 @PropertyName("animated-sticker")
 public void setAnimatedSticker(boolean animatedSticker) {
  this.animatedSticker = animatedSticker;
 }

 @PropertyName(COLUMN_AUTO_TAGS)
 public void setAutoTags(List<String> autoTags) {
  this.autoTags = autoTags;
 }

 /**
  * Only identifier, name, publisher and the animated flag are copied; the link, uid, icons, tags
  * and vision data keep their current values.
  */
 @Exclude
 public void setFrom(StickerPack stickerPack) {
  this.identifier = stickerPack.identifier;
  this.name = stickerPack.name;
  this.publisher = stickerPack.publisher;
  this.animatedSticker = stickerPack.animated;
 }

 @PropertyName("icon-file")
 public void setIconFile(String iconFile) {
  this.iconFile = iconFile;
 }

 @PropertyName("icon-thumbnail-file")
 public void setIconThumbnailFile(String iconThumbnailFile) {
  this.iconThumbnailFile = iconThumbnailFile;
 }

 @PropertyName(COLUMN_INDENTIFIER)
 public void setIdentifier(String identifier) {
  this.identifier = identifier;
 }

 @PropertyName("name")
 public void setName(String name) {
  this.name = name;
 }

 @PropertyName("publisher")
 public void setPublisher(String publisher) {
  this.publisher = publisher;
 }

 @PropertyName("shared-link")
 public void setSharedLinkRef(DocumentReference sharedLinkRef) {
  this.sharedLinkRef = sharedLinkRef;
 }

 @PropertyName("uid")
 public void setUid(String uid) {
  this.uid = uid;
 }

 /**
  * Null input and malformed JSON both leave the field null, for example "{" throws JSONException;
  * getVisionEntities then hands out an empty object.
  */
 @Exclude
 public void setVisionEntitiesData(String data) {
  if (data == null) {
   visionEntities = null;
  } else {
   try {
    visionEntities = new JSONObject(data);
   } catch (JSONException e) {
    visionEntities = null;
   }
  }
 }

 /**
  * Accepts exactly one non-null blob; an empty list, two blobs or a null element clears the value.
  * The bytes are decoded with the platform default charset before parsing, and a parse failure
  * also clears it.
  */
 @Exclude
 public void setVisionWebsData(List<Blob> data) {
  if (data == null || data.size() != 1 || data.get(0) == null) {
   visionWeb = null;
  } else {
   try {
    byte[] bytes = data.get(0).toBytes();
    String json = new String(bytes);
    visionWeb = new JSONObject(json);
   } catch (JSONException e) {
    visionWeb = null;
   }
  }
 }

 /**
  * The vision objects are left out, and autoTags is read from the field rather than its getter, so
  * a pack that never had tags is written with null there instead of an empty list.
  */
 @Exclude
 public Map<String, Object> toMap() {
  Map<String, Object> sharedStickerPackMap = new HashMap<>();
  sharedStickerPackMap.put("shared-link", this.sharedLinkRef);
  sharedStickerPackMap.put(COLUMN_INDENTIFIER, this.identifier);
  sharedStickerPackMap.put("name", this.name);
  sharedStickerPackMap.put("publisher", this.publisher);
  sharedStickerPackMap.put("animated-sticker", this.animatedSticker);
  sharedStickerPackMap.put("uid", this.uid);
  sharedStickerPackMap.put("icon-file", this.iconFile);
  sharedStickerPackMap.put("icon-thumbnail-file", this.iconThumbnailFile);
  sharedStickerPackMap.put(COLUMN_AUTO_TAGS, this.autoTags);
  return sharedStickerPackMap;
 }

}
