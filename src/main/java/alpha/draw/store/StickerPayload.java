package alpha.draw.store;

import java.util.ArrayList;

/**
 * Mutable holder whose fields are all public and stored exactly as passed; locked, dirty and ready
 * start false.
 */
public class StickerPayload {

    public int quality;

    public ArrayList<Chunk> items;
    public byte[] data;
    public boolean locked;
    public boolean dirty;
    public boolean ready;

    public static class Chunk {

        /**
         * Leaves timestamp at 0; use the four-argument constructor to set it.
         */
        public Chunk(String label, int offset, int length) {
            this.label = label;
            this.offset = offset;
            this.length = length;
        }

        public Chunk(String label, int offset, int length, long timestamp) {
            this(label, offset, length);
            this.timestamp = timestamp;
        }

        public String label;
        public int offset;
        public int length;
        public long timestamp;
    }

    /**
     * Quality defaults to 0.
     */
    public StickerPayload(ArrayList<Chunk> items, byte[] data) {
        this(0, items, data);
    }

    public StickerPayload(int quality, ArrayList<Chunk> items, byte[] data) {
        this.quality = quality;
        this.items = items;
        this.data = data;
    }

}
