/*
 * Gson type token that captures the generic type of a list of string-keyed maps, for reading JSON
 * arrays of objects.
 */
package app.contacts;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public final class MapListTypeToken extends TypeToken<List<? extends Map<String, ? extends Object>>> {
}
