/*
 * Maps one sticker document of a shared pack's stickers subcollection to a bean that Firestore
 * fills through its setters and writes through its getters. Each accessor is tied to a hyphenated
 * field name, and fields the class doesn't declare are ignored on read. Three field names are
 * public constants, so other code can query and update those fields by the same strings.
 */
package alpha.sticker.firestore;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker of a shared sticker pack (shared-sticker-packs/<packId>/stickers/<id>). "file" is the
 * Storage path of its image.
 */
@IgnoreExtraProperties
public class FirestoreSticker extends FirestoreModel {

 /**
  * These constants also annotate the accessors, so renaming one of these fields takes one change.
  */
 public static final String COLUMN_FILE = "file";
 public static final String COLUMN_FILE_NAME = "image-file-name";
 public static final String COLUMN_AUTO_TAGS = "auto-tags";

 public static final String COLLECTION = "stickers";

 protected String imageFileName;
 /**
  * Boxed: null when the document has no order field, while the booleans read as false.
  */
 protected Integer order;
 protected boolean animated;
 protected boolean fakeAnimated;
 protected String file;
 protected String fileUrl;
 protected String thumbnail2Url;
 protected List<String> autoTags;

 /**
  * Firestore needs this public no-argument constructor to create the bean before it calls the
  * setters.
  */
 public FirestoreSticker() {
 }

 @PropertyName(COLUMN_AUTO_TAGS)
 public List<String> getAutoTags() {
  // A missing auto-tags field gives an empty list that is kept on the model, so callers never get
  // null.
  if (autoTags == null)
   autoTags = new ArrayList<>();
  return autoTags;
 }

 @PropertyName(COLUMN_FILE)
 public String getFile() {
  return file;
 }

 @PropertyName("file-url")
 public String getFileUrl() {
  return fileUrl;
 }

 @PropertyName(COLUMN_FILE_NAME)
 public String getImageFileName() {
  return imageFileName;
 }

 @PropertyName("order")
 public Integer getOrder() {
  return order;
 }

 @PropertyName("thumbnail2-url")
 public String getThumbnail2Url() {
  return thumbnail2Url;
 }

 /**
  * Firestore reads is-named boolean accessors as getters too, and the annotation fixes the field
  * name.
  */
 @PropertyName("animated")
 public boolean isAnimated() {
  return animated;
 }

 @PropertyName("fake-animated")
 public boolean isFakeAnimated() {
  return fakeAnimated;
 }

 @PropertyName("animated")
 public void setAnimated(boolean animated) {
  this.animated = animated;
 }

 @PropertyName(COLUMN_AUTO_TAGS)
 public void setAutoTags(List<String> autoTags) {
  this.autoTags = autoTags;
 }

 @PropertyName("fake-animated")
 public void setFakeAnimated(boolean fakeAnimated) {
  this.fakeAnimated = fakeAnimated;
 }

 @PropertyName(COLUMN_FILE)
 public void setFile(String file) {
  this.file = file;
 }

 @PropertyName("file-url")
 public void setFileUrl(String fileUrl) {
  this.fileUrl = fileUrl;
 }

 @PropertyName(COLUMN_FILE_NAME)
 public void setImageFileName(String imageFileName) {
  this.imageFileName = imageFileName;
 }

 @PropertyName("order")
 public void setOrder(Integer order) {
  this.order = order;
 }

 @PropertyName("thumbnail2-url")
 public void setThumbnail2Url(String thumbnail2Url) {
  this.thumbnail2Url = thumbnail2Url;
 }

}
