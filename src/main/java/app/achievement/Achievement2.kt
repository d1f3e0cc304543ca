/*
 * Holds the display data for one achievement type: its name, its description, and the image
 * resources for the unlocked and locked states. The companion holds fixed lookups shared by
 * callers. `achievementIds` maps ten types to ID strings, and `SignInCompleteListener` passes a
 * mutable copy of it to `restoreScores`. Three arrays group types into character, celebrity and
 * friend sets. `toString` prints all five fields.
 */
package app.achievement

data class Achievement2(val type: Achievement, val name: String, val description: String, val imageResId: Int, val disableImageResId: Int) {
    override fun toString(): String =
        "Achievement(type=$type, name=$name, description=$description, imageResId=$imageResId, disableImageResId=$disableImageResId)"

    companion object {
        /**
         * Only the ten types listed here have an ID string, so a lookup for any other type returns
         * null.
         */
        val achievementIds = mapOf(
            Achievement.OVERALL to "ACHIEVEMENT_ID_OVERALL",
            Achievement.POPULAR to "ACHIEVEMENT_ID_POPULAR",
            Achievement.BRONZE_MEDAL to "ACHIEVEMENT_ID_BRONZE_MEDAL",
            Achievement.FIRST_FRIEND to "ACHIEVEMENT_ID_FIRST_FRIEND",
            Achievement.EARLY_BIRD to "ACHIEVEMENT_ID_EARLY_BIRD",
            Achievement.BEST_EMPLOYEE to "ACHIEVEMENT_ID_BEST_EMPLOYEE",
            Achievement.GOURMET to "ACHIEVEMENT_ID_GOURMET",
            Achievement.SOCIAL to "ACHIEVEMENT_ID_SOCIAL",
            Achievement.VAMPIRE to "ACHIEVEMENT_ID_VAMPIRE",
            Achievement.ZOMBIE to "ACHIEVEMENT_ID_ZOMBIE",
        )

        /**
         * These are plain arrays, so their order is the order written here, not enum order.
         */
        val characterTypes = arrayOf(
            Achievement.COWBOY, Achievement.PIRATE,
            Achievement.FLASH, Achievement.NINJA,
            Achievement.BOSS, Achievement.SUPERHERO
        )
        val celebrityTypes = arrayOf(
            Achievement.POPULAR, Achievement.SUPERSTAR,
            Achievement.LOVER, Achievement.KING,
            Achievement.LEGEND, Achievement.ALIEN
        )

        val friendTypes = arrayOf(
            Achievement.FIRST_FRIEND, Achievement.FRIENDSHIP,
            Achievement.MY_GANG
        )
    }
}
