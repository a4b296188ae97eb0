/*
 * Answers which player type episodes use; the context is not consulted.
 */
package com.TalleLor.djmananaoffline;

import android.content.Context;

public class PodcastPreferences {
    /**
     * Episodes are streamed: the app has no other player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
