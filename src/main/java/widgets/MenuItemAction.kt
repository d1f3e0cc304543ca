package widgets

import android.content.Intent

/** One entry of a menu sheet: what it runs, or else the screen it opens. */
class MenuItemAction(val action: (() -> Any?)?, val intent: Intent?)
