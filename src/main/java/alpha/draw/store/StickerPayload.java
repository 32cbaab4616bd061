package alpha.draw.store;

import java.util.ArrayList;

/**
 * Mutable holder whose fields are all public and stored exactly as passed; dirtyDuration,
 * dirtyFrames and dirtyLoop start false.
 */
public class StickerPayload {

    public int loops;

    public ArrayList<Chunk> items;
    public byte[] data;
    public boolean dirtyDuration;
    public boolean dirtyFrames;
    public boolean dirtyLoop;

    public static class Chunk {

        /**
         * Leaves frameId at 0; use the four-argument constructor to set it.
         */
        public Chunk(String bitmapKey, int duration, int frameNumber) {
            this.bitmapKey = bitmapKey;
            this.duration = duration;
            this.frameNumber = frameNumber;
        }

        public Chunk(String bitmapKey, int duration, int frameNumber, long frameId) {
            this(bitmapKey, duration, frameNumber);
            this.frameId = frameId;
        }

        public String bitmapKey;
        public int duration;
        public int frameNumber;
        public long frameId;
    }

    /**
     * Loops defaults to 0.
     */
    public StickerPayload(ArrayList<Chunk> items, byte[] data) {
        this(0, items, data);
    }

    public StickerPayload(int loops, ArrayList<Chunk> items, byte[] data) {
        this.loops = loops;
        this.items = items;
        this.data = data;
    }

}
