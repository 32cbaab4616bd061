// Stand-in for the ad patch class that the old pack list screen calls in place of its ad loads and shows:
// a no-op.
package com;

public class PinkiePie {
    private PinkiePie() {
    }

    public static void DianePie() {
    }
}
