/*
 * Plain data classes for a game catalogue: a publisher's list of games, each game with image
 * assets and with names, descriptions and category lists keyed by language, plus a Category that
 * groups games under a name and an icon resource. The two lookup methods on Game pick text for the
 * device language, fall back to English, and return an empty string when neither gives a value.
 */
package com.soltetix.messenger.games

import app.util.ListUtils
import java.util.Locale

class Games {
    /**
     * This nested class has the same simple name as its outer class, so it is referred to as
     * Games.Games.
     */
    class Games {
        var publisherName = ""
        var games: List<Game>? = null
    }

    class Assets {
        var cover = ""
        var brick = ""
        var thumb = ""
        var screens: List<String> = ArrayList()
        var wall = ""
        var square = ""
        var brickTiny = ""
        var coverTiny = ""
    }

    class Game {
        var code = ""
        var name: HashMap<String, String> = HashMap()
        var description: HashMap<String, String> = HashMap()
        var url = ""
        var assets: Assets? = null
        var categories: HashMap<String, List<String>> = HashMap()
        var gamePlays = 0
        var rating = 0.0
        var colorVibrant: String? = null
        var colorMuted: String? = null

        /**
         * The language key comes from the default locale, such as "fr"; a missing or empty entry
         * falls through to "en".
         */
        fun getLocalName(): String {
            val localName = name[Locale.getDefault().language]
            if (!localName.isNullOrEmpty()) return localName
            val englishName = name["en"]
            if (!englishName.isNullOrEmpty()) return englishName
            return ""
        }

        /**
         * Takes the first category listed for a language. Unlike getLocalName, an empty English
         * entry is still returned as it is.
         */
        fun getLocalCategoryName(): String {
            val localCategoryName =
                categories[Locale.getDefault().language]?.run { ListUtils.firstOrNull(this) }
            if (localCategoryName != null && localCategoryName.isNotEmpty()) return localCategoryName
            val englishCategoryName = categories["en"]?.run { ListUtils.firstOrNull(this) }
            if (englishCategoryName != null) return englishCategoryName
            return ""
        }
    }

    data class Category(
        val name: String,
        val iconRes: Int,
        val games: MutableList<Game> = ArrayList()
    )
}
