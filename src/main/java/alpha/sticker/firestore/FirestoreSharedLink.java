/*
 * Maps a document of the shared-links collection to a bean that Firestore fills through its
 * setters and writes through its getters. Each accessor is tied to a hyphenated field name by
 * @PropertyName, and fields the class doesn't declare are ignored on read. The three list getters
 * replace a missing list with an empty one and keep it. toMapDownloads builds a separate update
 * map of server-side increments rather than using the bean.
 */
package alpha.sticker.firestore;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A shared link (shared-links/<id>): a shared sticker pack as the community lists it, with the
 * approved pack and values once a review has approved it.
 */
@IgnoreExtraProperties
public class FirestoreSharedLink extends FirestoreModel {

 /**
  * Name of the collection these documents are read from.
  */
 public static final String COLLECTION = "shared-links";

 /**
  * Values of the "quality" field.
  */
 public static final class Quality {
  public static final int LOW = 0;
  public static final int NORMAL = 1;
  public static final int HIGH = 2;
 }

 /**
  * Primitive booleans and ints read as false or 0 when the document lacks the field.
  */
 protected boolean listed;
 /**
  * This one is boxed, so a document without has-approved reads as null, not false, and callers
  * must tell a missing value from false.
  */
 protected Boolean hasApproved;
 protected boolean approvedChildFriendly;
 protected DocumentReference approvedSharedStickerPackRef;
 protected DocumentReference sharedStickerPackRef;
 protected String approvedName;
 protected String approvedPublisher;
 protected String name;
 protected String publisher;
 protected String uid;
 protected int minContentLevel;
 /**
  * Boxed, so downloads and stickers-qty are null when the document lacks them.
  */
 protected Long downloads;
 protected Integer stickersQty;
 protected boolean showSocialMedia;
 protected List<String> customTags;
 protected List<String> socialMedia;
 protected List<String> stickersThumbnailUrls;

 /**
  * Firestore needs a public no-argument constructor to create the bean before it calls the
  * setters.
  */
 public FirestoreSharedLink() {
 }

 /**
  * The same name on both getter and setter keeps reads and writes on the one field, even though
  * the getter is named getListed.
  */
 @PropertyName("listed")
 public boolean getListed() {
  return listed;
 }

 @PropertyName("listed")
 public void setListed(boolean listed) {
  this.listed = listed;
 }

 /**
  * The field name has a hyphen, which no Java property name can have, so the annotation maps it.
  */
 @PropertyName("has-approved")
 public Boolean getHasApproved() {
  return hasApproved;
 }

 @PropertyName("has-approved")
 public void setHasApproved(Boolean hasApproved) {
  this.hasApproved = hasApproved;
 }

 @PropertyName("approved-child-friendly")
 public boolean getApprovedChildFriendly() {
  return approvedChildFriendly;
 }

 @PropertyName("approved-child-friendly")
 public void setApprovedChildFriendly(boolean approvedChildFriendly) {
  this.approvedChildFriendly = approvedChildFriendly;
 }

 /**
  * A reference to another document; null when the field is missing.
  */
 @PropertyName("approved-shared-sticker-pack")
 public DocumentReference getApprovedSharedStickerPackRef() {
  return approvedSharedStickerPackRef;
 }

 @PropertyName("approved-shared-sticker-pack")
 public void setApprovedSharedStickerPackRef(DocumentReference approvedSharedStickerPackRef) {
  this.approvedSharedStickerPackRef = approvedSharedStickerPackRef;
 }

 @PropertyName("shared-sticker-pack")
 public DocumentReference getSharedStickerPackRef() {
  return sharedStickerPackRef;
 }

 @PropertyName("shared-sticker-pack")
 public void setSharedStickerPackRef(DocumentReference sharedStickerPackRef) {
  this.sharedStickerPackRef = sharedStickerPackRef;
 }

 @PropertyName("approved-name")
 public String getApprovedName() {
  return approvedName;
 }

 @PropertyName("approved-name")
 public void setApprovedName(String approvedName) {
  this.approvedName = approvedName;
 }

 @PropertyName("approved-publisher")
 public String getApprovedPublisher() {
  return approvedPublisher;
 }

 @PropertyName("approved-publisher")
 public void setApprovedPublisher(String approvedPublisher) {
  this.approvedPublisher = approvedPublisher;
 }

 @PropertyName("name")
 public String getName() {
  return name;
 }

 @PropertyName("name")
 public void setName(String name) {
  this.name = name;
 }

 @PropertyName("publisher")
 public String getPublisher() {
  return publisher;
 }

 @PropertyName("publisher")
 public void setPublisher(String publisher) {
  this.publisher = publisher;
 }

 @PropertyName("uid")
 public String getUid() {
  return uid;
 }

 @PropertyName("uid")
 public void setUid(String uid) {
  this.uid = uid;
 }

 @PropertyName("min-content-level")
 public int getMinContentLevel() {
  return minContentLevel;
 }

 @PropertyName("min-content-level")
 public void setMinContentLevel(int minContentLevel) {
  this.minContentLevel = minContentLevel;
 }

 @PropertyName("downloads")
 public Long getDownloads() {
  return downloads;
 }

 @PropertyName("downloads")
 public void setDownloads(Long downloads) {
  this.downloads = downloads;
 }

 @PropertyName("stickers-qty")
 public Integer getStickersQty() {
  return stickersQty;
 }

 @PropertyName("stickers-qty")
 public void setStickersQty(Integer stickersQty) {
  this.stickersQty = stickersQty;
 }

 @PropertyName("show-social-media")
 public boolean getShowSocialMedia() {
  return showSocialMedia;
 }

 @PropertyName("show-social-media")
 public void setShowSocialMedia(boolean showSocialMedia) {
  this.showSocialMedia = showSocialMedia;
 }

 @PropertyName("custom-tags")
 public List<String> getCustomTags() {
  // An empty list is created and kept when none was read, so this never returns null and changes
  // to the returned list stay on the model. When the bean is written, a missing list therefore
  // goes out as an empty array.
  if (customTags == null)
   customTags = new ArrayList<>();
  return customTags;
 }

 @PropertyName("custom-tags")
 public void setCustomTags(List<String> customTags) {
  this.customTags = customTags;
 }

 @PropertyName("social-media")
 public List<String> getSocialMedia() {
  // Same lazy empty list as getCustomTags.
  if (socialMedia == null)
   socialMedia = new ArrayList<>();
  return socialMedia;
 }

 @PropertyName("social-media")
 public void setSocialMedia(List<String> socialMedia) {
  this.socialMedia = socialMedia;
 }

 @PropertyName("stickers-thumbnail-urls")
 public List<String> getStickersThumbnailUrls() {
  // Same lazy empty list as getCustomTags.
  if (stickersThumbnailUrls == null)
   stickersThumbnailUrls = new ArrayList<>();
  return stickersThumbnailUrls;
 }

 @PropertyName("stickers-thumbnail-urls")
 public void setStickersThumbnailUrls(List<String> stickersThumbnailUrls) {
  this.stickersThumbnailUrls = stickersThumbnailUrls;
 }

 /**
  * The update that counts one download of the link, of its approved pack when only that was
  * imported, and of each sticker imported.
  */
 @Exclude
 public static Map<String, Object> toMapDownloads(boolean approvedOnly, List<String> stickers) {
  Map<String, Object> map = new HashMap<>();
  // FieldValue.increment is applied on the server, so each call adds one without first reading the
  // count, even when downloads happen at the same time.
  map.put("downloads", FieldValue.increment(1));
  // The approved counter is raised only when the caller says just the approved pack was imported.
  if (approvedOnly)
   map.put("approved-downloads", FieldValue.increment(1));
  // The sticker counter grows by the list's size; for example, 5 imported stickers add 5, and a
  // null or empty list leaves the field out of the update.
  if (stickers != null && !stickers.isEmpty())
   map.put("sticker-downloads", FieldValue.increment(stickers.size()));
  return map;
 }

}
