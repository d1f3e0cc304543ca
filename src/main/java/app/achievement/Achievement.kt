package app.achievement

/**
 * Achievements and the count that unlocks each. TaggedHolder keys the counters by ordinal:
 * COWBOY..SUPERHERO share the daily sent count, POPULAR..ALIEN the received count,
 * BRONZE_MEDAL..GOLDEN_TROPHY the days opened, FIRST_FRIEND..MY_GANG the invitations; the rest
 * count under their own name. Keep that order.
 */
enum class Achievement(val limit: Int) {
    OVERALL(1000),
    EARLY_BIRD(10),
    BEST_EMPLOYEE(10),
    GOURMET(10),
    SOCIAL(10),
    VAMPIRE(10),
    ZOMBIE(10),
    COWBOY(5),
    PIRATE(10),
    FLASH(20),
    NINJA(50),
    BOSS(100),
    SUPERHERO(200),
    POPULAR(10),
    SUPERSTAR(50),
    LOVER(100),
    KING(500),
    LEGEND(1000),
    ALIEN(5000),
    BRONZE_MEDAL(3),
    SILVER_MEDAL(7),
    GOLDEN_MEDAL(14),
    BRONZE_TROPHY(30),
    SILVER_TROPHY(90),
    GOLDEN_TROPHY(365),
    FIRST_FRIEND(1),
    FRIENDSHIP(5),
    MY_GANG(10),
}
