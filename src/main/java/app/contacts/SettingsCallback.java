/*
 * Kotlin Function1 that receives an Integer count and forwards it to
 * ChatTabsFragment.updateBadges. Mode 0 replaces the chats count and any other mode replaces the
 * contacts count, while the other stored count is kept.
 */
package app.contacts;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SettingsCallback implements Function1<Object, Object> {
    public final ChatTabsFragment owner;
    public final int mode;

    public SettingsCallback(ChatTabsFragment chatTabsFragment, int mode) {
        this.mode = mode;
        this.owner = chatTabsFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0:
                ChatTabsFragment chatTabsFragment = this.owner;
                // The argument has to be an Integer: any other type throws ClassCastException and
                // null throws NullPointerException.
                chatTabsFragment.updateBadges(((Integer) obj).intValue(), chatTabsFragment.contactsBadgeCount);
                return Unit.INSTANCE;
            default:
                ChatTabsFragment chatTabsFragment2 = this.owner;
                chatTabsFragment2.updateBadges(chatTabsFragment2.chatsBadgeCount, ((Integer) obj).intValue());
                return Unit.INSTANCE;
        }
    }
}
