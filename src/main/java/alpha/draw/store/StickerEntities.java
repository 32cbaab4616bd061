package alpha.draw.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of the stickers.db side tables: packs_data (StickerPackData) and stickers_data (StickerFileData).
 */
public class StickerEntities {

    public static class StickerPackData {
        public String packIdentifier;
        /** The column is NOT NULL. */
        public String paymentReference = "";
        public String firestoreReference;
        public String firestoreProcessReference;
        public String firestoreSharedLinkReference;
        /** The column's default. */
        public boolean editable = true;
        public List<String> customTags = new ArrayList<>();

        public StickerPackData(String packIdentifier) {
            this.packIdentifier = packIdentifier;
        }

        /** Reads the comma-joined custom_tags column; NULL or empty gives no tags. */
        public void parseCustomTags(String tags) {
            customTags = tags == null || tags.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(tags.split(",")));
        }
    }

    public static class StickerFileData {
        public String fileName;
        public String packIdentifier;
        public byte[] data;
        public byte[] dataSource;
        public int loops;
        public boolean dirtyLoop;
        public boolean dirtyDuration;
        public boolean dirtyFrames;
        public boolean fakeAnimated;

        public StickerFileData(String fileName, String packIdentifier) {
            this.fileName = fileName;
            this.packIdentifier = packIdentifier;
        }
    }
}
