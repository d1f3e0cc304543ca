package app.media

/**
 * A small holder of two views or objects, told apart by kind: kind 4 is the favourite animation
 * (FavouriteLikedActivity: first the root layout, second the heart).
 */
class BottomNavBinding(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) {
    /** The second object under the name the Telegram dialogs read it. */
    val payload: Any? get() = second
}
