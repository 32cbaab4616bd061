package alpha.combine.adapter;

import nb.b_2;

public final class StickerImageSource extends b_2 {
    @Override
    public int b() {
        return 0;
    }

    /**
     * Passes source straight to b_2; b() always returns 0.
     */
    public StickerImageSource(nb.a_2 source) {
        super(source);
    }
}
