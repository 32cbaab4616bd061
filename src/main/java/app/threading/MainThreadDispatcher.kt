package app.threading

import app.coroutines.k2
import app.coroutines.x0_2

/**
 * Sealed, so every subclass must be declared in this package and module.
 */
sealed class MainThreadDispatcher : k2(), x0_2
