package app.anim

import android.view.View
import android.view.animation.Animation

/**
 * Starts an animation on a view and runs a callback once it has ended.
 */
object ViewAnimator {
    fun play(view: View, animation: Animation, onEnd: () -> Unit) {
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) = onEnd()
        })
        view.startAnimation(animation)
    }
}
