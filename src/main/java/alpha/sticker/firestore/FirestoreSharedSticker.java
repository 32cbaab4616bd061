/*
 * Maps one document of the shared-stickers collection to and from Firestore, with each property
 * bound to a hyphenated stored key through matching @PropertyName annotations on its getter and
 * setter. Several getters fill in a default the first time they find null and keep it in the
 * field, so a missing stored value reads as an empty tag list, child friendly, zero downloads or
 * content level zero. Because the mapper serializes through these getters, writing an object also
 * stores those defaults. The public constants give other code the same key strings that the
 * annotations use.
 */
package alpha.sticker.firestore;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored keys with no property here, such as rank-downloads and random, are skipped on read
 * instead of causing a mapping error.
 */
@IgnoreExtraProperties
public class FirestoreSharedSticker extends FirestoreModel {

    /**
     * Key names for queries and annotations; listed, shared-link-id, image-file-name,
     * child-friendly, approved-tags, auto-tags and min-content-level match properties below, while
     * rank-downloads and random have none in this class.
     */
    public final static String COLUMN_LISTED = "listed";
    public final static String COLUMN_RANK = "rank-downloads";
    public final static String COLUMN_RANDOM = "random";
    public final static String COLUMN_SHARED_LINK_ID = "shared-link-id";
    public final static String COLUMN_FILE_NAME = "image-file-name";
    public final static String COLUMN_CHILD_FRIENDLY = "child-friendly";
    public final static String COLUMN_APPROVED_TAGS = "approved-tags";
    public final static String COLUMN_AUTO_TAGS = "auto-tags";

    public final static String COLUMN_MIN_CONTENT_LEVEL = "min-content-level";

    public static final String COLLECTION = "shared-stickers";

    protected DocumentReference sharedStickerPackRef;
    protected String sharedLinkId;

    protected DocumentReference stickerRef;

    protected String publisher;
    protected String name;

    protected Boolean listed;
    protected Boolean childFriendly;
    protected Integer minContentLevel;

    protected String thumbnailUrl;
    protected String thumbnail2Url;

    protected Long downloads;

    protected List<String> approvedTags;
    protected List<String> autoTags;

    protected String fileUrl;
    protected String imageFileName;

    public FirestoreSharedSticker() {
    }

    /**
     * The empty list is created once and stored, so later calls return the same instance and
     * adding to it changes this object; a document without tags is written back as an empty array
     * rather than null.
     */
    @PropertyName(COLUMN_APPROVED_TAGS)
    public List<String> getApprovedTags() {
        if (approvedTags == null) {
            approvedTags = new ArrayList<>();
        }
        return approvedTags;
    }

    @PropertyName(COLUMN_AUTO_TAGS)
    public List<String> getAutoTags() {
        if (autoTags == null) {
            autoTags = new ArrayList<>();
        }
        return autoTags;
    }

    /**
     * Absent means child friendly: a document without this key reads as true, and that true is
     * what gets written back.
     */
    @PropertyName(COLUMN_CHILD_FRIENDLY)
    public Boolean getChildFriendly() {
        if (childFriendly == null) {
            childFriendly = true;
        }
        return childFriendly;
    }

    /**
     * A missing count reads as 0 and is kept in the field, so it is stored as 0 on the next write.
     */
    @PropertyName("downloads")
    public Long getDownloads() {
        if (downloads == null) {
            downloads = 0L;
        }
        return downloads;
    }

    @PropertyName("file-url")
    public String getFileUrl() {
        return fileUrl;
    }

    @PropertyName(COLUMN_FILE_NAME)
    public String getImageFileName() {
        return imageFileName;
    }

    /**
     * Unlike the defaulted getters, listed has no fallback, so null stays null and is serialized
     * as null.
     */
    @PropertyName(COLUMN_LISTED)
    public Boolean getListed() {
        return listed;
    }

    /**
     * A missing level reads as 0, the lowest level assumed for the sticker.
     */
    @PropertyName(COLUMN_MIN_CONTENT_LEVEL)
    public Integer getMinContentLevel() {
        if (minContentLevel == null)
            minContentLevel = 0;
        return minContentLevel;
    }

    @PropertyName("name")
    public String getName() {
        return name;
    }

    @PropertyName("publisher")
    public String getPublisher() {
        return publisher;
    }

    @PropertyName(COLUMN_SHARED_LINK_ID)
    public String getSharedLinkId() {
        return sharedLinkId;
    }

    @PropertyName("shared-sticker-pack")
    public DocumentReference getSharedStickerPackRef() {
        return sharedStickerPackRef;
    }

    @PropertyName("sticker")
    public DocumentReference getStickerRef() {
        return stickerRef;
    }

    @PropertyName("thumbnail2-url")
    public String getThumbnail2Url() {
        return thumbnail2Url;
    }

    @PropertyName("thumbnail-url")
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @PropertyName(COLUMN_APPROVED_TAGS)
    public void setApprovedTags(List<String> approvedTags) {
        this.approvedTags = approvedTags;
    }

    @PropertyName(COLUMN_AUTO_TAGS)
    public void setAutoTags(List<String> autoTags) {
        this.autoTags = autoTags;
    }

    @PropertyName(COLUMN_CHILD_FRIENDLY)
    public void setChildFriendly(Boolean childFriendly) {
        this.childFriendly = childFriendly;
    }

    /**
     * Null becomes 0 already at assignment, while setChildFriendly and setMinContentLevel store
     * null as given and leave the default to their getters.
     */
    @PropertyName("downloads")
    public void setDownloads(Long downloads) {
        this.downloads = downloads == null ? 0 : downloads;
    }

    @PropertyName("file-url")
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    @PropertyName(COLUMN_FILE_NAME)
    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    @PropertyName(COLUMN_LISTED)
    public void setListed(Boolean listed) {
        this.listed = listed;
    }

    @PropertyName(COLUMN_MIN_CONTENT_LEVEL)
    public void setMinContentLevel(Integer minContentLevel) {
        this.minContentLevel = minContentLevel;
    }

    @PropertyName("name")
    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("publisher")
    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    @PropertyName(COLUMN_SHARED_LINK_ID)
    public void setSharedLinkId(String sharedLinkId) {
        this.sharedLinkId = sharedLinkId;
    }

    @PropertyName("shared-sticker-pack")
    public void setSharedStickerPackRef(DocumentReference sharedStickerPackRef) {
        this.sharedStickerPackRef = sharedStickerPackRef;
    }

    @PropertyName("sticker")
    public void setStickerRef(DocumentReference stickerRef) {
        this.stickerRef = stickerRef;
    }

    @PropertyName("thumbnail2-url")
    public void setThumbnail2Url(String thumbnail2Url) {
        this.thumbnail2Url = thumbnail2Url;
    }

    @PropertyName("thumbnail-url")
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

}
