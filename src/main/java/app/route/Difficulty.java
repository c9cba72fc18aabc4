/*
 * Maps each difficulty tag to an enum constant. values() returns the constants in the order they
 * are declared here.
 */
package app.route;

/**
 * Difficulty of a route. The tag is the value of a route's "difficulty" and of the difficulty
 * filter setting.
 */
public enum Difficulty {
    ANY_DIFFICULTY("any"),
    EVERYONE("everyone"),
    EASY("easy"),
    MODERATE("moderate"),
    HARD("hard");

    public final String tag;

    Difficulty(String tag) {
        this.tag = tag;
    }

    /**
     * A null or unknown tag returns ANY_DIFFICULTY, which means not rated in a route and no filter
     * in the setting.
     */
    public static Difficulty fromTag(String tag) {
        // The match is case-sensitive and exact, so "Easy" or " easy" also returns ANY_DIFFICULTY.
        for (Difficulty difficulty : values())
            if (difficulty.tag.equals(tag))
                return difficulty;
        return ANY_DIFFICULTY;
    }
}
