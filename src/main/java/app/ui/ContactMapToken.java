/*
 * Captures the generic Map<Long, Contact> type so that Gson can deserialize a contact map.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;
import com.soltetix.messenger.utils.ConversationContactCache;

import java.util.Map;

public final class ContactMapToken extends TypeToken<Map<Long, ConversationContactCache.Contact>> {}
