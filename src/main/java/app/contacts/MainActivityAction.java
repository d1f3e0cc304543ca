/*
 * Wraps one MainActivity operation behind a Kotlin Function0 so it can be handed over as a
 * callback, the operation being fixed by the action code at construction. Most codes finish the
 * activity, open another screen or show the coins dialog; code 1 queries the chats content
 * provider and builds a Message2 from its first row.
 */
package app.contacts;

import android.content.Intent;
import android.database.Cursor;

import app.db.message.Message2;

import com.soltetix.messenger.App;
import com.soltetix.messenger.AppUtils;
import com.soltetix.messenger.db.Provider;
import com.soltetix.messenger.lock.IntruderActivity;
import com.soltetix.messenger.main.MainActivity;
import com.soltetix.messenger.premium.CoinsPurchaseActivity;
import com.soltetix.messenger.sticker.StickerStoreActivity;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

/**
 * Callback dispatched by action code. Action 1 returns the first chat or null. Every other action
 * returns Unit.
 */
public final class MainActivityAction implements Function0<Object> {
    public final MainActivity activity;
    public final int action;

    public MainActivityAction(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.finish();
                return unit;
            case 1: {
                int noFlags = MainActivity.NO_FLAGS;
                int immutableFlag = App.mutableFlag;
                AppUtils.logDebug("MainActivity.openFirstChatWithDeepLink", "Looking for first chat");
                // Asks for every column of every chat with no selection or sort order; a null
                // cursor leaves chat null.
                Cursor cursor = activity.getContentResolver().query(Provider.CHATS_URI, null, null, null, null);
                Message2 chat = null;
                if (cursor != null) {
                    try {
                        AppUtils.logDebug("MainActivity.openFirstChatWithDeepLink", "Got cursor");
                        // Only the first row is read, so an empty cursor also yields null.
                        if (cursor.moveToNext()) {
                            chat = new Message2(cursor);
                            AppUtils.logDebug("MainActivity.openFirstChatWithDeepLink", "Found " + chat.getThreadId() + "/" + chat.getAddress());
                        }
                    } catch (Throwable throwable) {
                        // Closes the cursor while keeping the original failure
                        CloseableKt.closeFinally(cursor, throwable);
                        throw throwable;
                    }
                    // Reached only when no exception was thrown, so the cursor is closed once on
                    // either path.
                    cursor.close();
                }
                return chat;
            }
            case 2: {
                int noFlags = MainActivity.NO_FLAGS;
                // Opens the sticker store with no extras.
                activity.startActivity(new Intent(activity, StickerStoreActivity.class));
                return unit;
            }
            case 3: {
                int noFlags = MainActivity.NO_FLAGS;
                // Opens the coins purchase screen with no extras.
                activity.startActivity(new Intent(activity, CoinsPurchaseActivity.class));
                return unit;
            }
            case 4: {
                int noFlags = MainActivity.NO_FLAGS;
                // Opens the intruder screen with the EXTRA_ALARM flag set to true.
                activity.startActivity(new Intent(activity, IntruderActivity.class)
                        .putExtra("com.soltetix.messenger.lock.EXTRA_ALARM", true));
                return unit;
            }
            // Any code other than 0 to 4 shows the coins dialog, passing false.
            default: {
                int noFlags = MainActivity.NO_FLAGS;
                activity.showCoinsDialog(false);
                return unit;
            }
        }
    }
}
