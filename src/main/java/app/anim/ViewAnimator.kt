package app.anim

import android.view.View
import android.view.animation.Animation

/**
 * Plays an animation on a view and runs onEnd once it has finished.
 */
object ViewAnimator {
    fun play(view: View, animation: Animation, onEnd: () -> Unit) {
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) = onEnd()
            override fun onAnimationRepeat(animation: Animation) {}
        })
        view.startAnimation(animation)
    }
}
