/*
 * Reveals its own text one character per tick, like a typewriter. startTyping captures the current
 * text, clears the view and posts a tick; each tick adds as many characters as ticks have elapsed
 * by the clock, at least one, and reposts itself until the whole text is shown. One tick after the
 * last character appears, the finish listener is called.
 */
package alpha.sticker.maker;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;

public class Typewriter extends androidx.appcompat.widget.AppCompatTextView {

    private long characterDelay = 500L;
    private long lastTickTime = 0L;

    private Handler handler = new Handler();
    private int visibleLength;
    private CharSequence text;

    private OnFinishListener finishListener;

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Runnable tickRunnable = new Runnable() {

        public void run() {
            long t = SystemClock.uptimeMillis();
            // Catches up when the handler runs late: with a 500 ms delay and 1300 ms since the
            // last tick, round(2.6) adds 3 characters.
            int elapsedTicks = Math.round(((float) (t - lastTickTime)) / characterDelay);
            if (elapsedTicks < 1) {
                elapsedTicks = 1;
            }
            lastTickTime = t;
            visibleLength += elapsedTicks;
            setText(text.subSequence(0, Math.min(visibleLength, text.length())));
            // The loop continues while the count is still at most the length, so after the full
            // text appears one more tick passes before the listener fires; an empty text finishes
            // on its first tick.
            if (visibleLength <= text.length()) {
                handler.postDelayed(this, characterDelay);
            } else {
                if (finishListener != null) {
                    finishListener.onFinished();
                }
            }
        }

    };

    public void startTyping() {
        text = getText();
        visibleLength = 0;
        setText("");
        setVisibility(VISIBLE);
        // Dropping a pending tick keeps a restart from running two reveal loops on the same text.
        handler.removeCallbacks(tickRunnable);
        lastTickTime = SystemClock.uptimeMillis();
        handler.postDelayed(tickRunnable, characterDelay);
    }

    public void setCharacterDelay(long delay) {
        characterDelay = delay;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    public interface OnFinishListener {
        void onFinished();
    }
}
