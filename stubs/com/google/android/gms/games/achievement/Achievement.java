// Stand-in for Play Games v2's Achievement (play-services-games-v2, a Google Maven AAR): one
// achievement's definition and its state for the player.
package com.google.android.gms.games.achievement;

public final class Achievement {

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String id;
    private final String name;
    private final String description;
    private final long xpValue;
    private final int type;
    private final int totalSteps;
    private final int currentSteps;
    private final int state;
    private final long lastUpdatedTimestamp;

    public Achievement(String id, String name, String description, long xpValue, int type, int totalSteps,
                       int currentSteps, int state, long lastUpdatedTimestamp) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.xpValue = xpValue;
        this.type = type;
        this.totalSteps = totalSteps;
        this.currentSteps = currentSteps;
        this.state = state;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    /** This achievement with new steps and state, updated now. */
    public Achievement with(int currentSteps, int state) {
        return new Achievement(id, name, description, xpValue, type, totalSteps, currentSteps, state, System.currentTimeMillis());
    }

    public String getAchievementId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getXpValue() {
        return xpValue;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public String getFormattedTotalSteps() {
        // Plain digits here, so 1000 gives "1000"; the library formats steps for the locale.
        return String.valueOf(totalSteps);
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public String getFormattedCurrentSteps() {
        return String.valueOf(currentSteps);
    }
}
