/*
 * Gives the screens their player settings; the player type is fixed, so every context gets the
 * same streaming answer.
 */
package net.mivorio.dev260045.app439106;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {

    /**
     * No instances: only the static lookup is used.
     */
    private PodcastPreferences() {
    }

    /**
     * The screens stream their items through the audio service, the only player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
