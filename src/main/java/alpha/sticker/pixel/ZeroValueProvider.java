package alpha.sticker.pixel;

import nb.b_2;

public final class ZeroValueProvider extends b_2 {
    public ZeroValueProvider(nb.a_2 base) {
        super(base);
    }

    /**
     * Always returns 0; all other behaviour comes from the superclass and the base passed to it.
     */
    @Override
    public int b() {
        return 0;
    }
}
