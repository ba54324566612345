package com.volcengine.cloudgame.cgengine;

/**
 * Why the game's stream ended; gameExit reports the code.
 */
public enum ExitReason {
    EXIT_NORMAL(0),
    EXIT_ERROR(1),
    EXIT_CRASH(2);

    /**
     * The code is what gameExit reports to the monitor and to the players.
     */
    ExitReason(int value) {
        this.code = value;
    }

    private final int code;

    public int value() {
        return code;
    }
}
