package app.achievement

/**
 * Levels reached by the overall sent count. NONE (ordinal 0) is the start and never pops up; the
 * level drawables g10n_level1.., g10n_level_big1.. belong to ordinals 1.., the titles
 * g10n_level1 + ordinal.
 */
enum class LevelAchievement(val limit: Int) {
    NONE(0),
    LEVEL_1(10),
    LEVEL_2(50),
    LEVEL_3(150),
    LEVEL_4(400),
    LEVEL_5(1000),
    LEVEL_6(2500),
}
