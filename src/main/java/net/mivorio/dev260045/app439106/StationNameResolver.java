/*
 * Turns station ids into display names for share text; the default station is the app itself.
 */
package net.mivorio.dev260045.app439106;

import android.content.Context;

/**
 * The station name the screens put in share text ("Listening to ..."). A station id is the string
 * resource of the station's name.
 */
public final class StationNameResolver {

    private StationNameResolver() {
    }

    /**
     * The app's name, as the manifest labels the application.
     */
    public static int getDefaultStationId(Context context) {
        // The label's string resource id, which getStationName then resolves.
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int stationId) {
        // Resolves the id as a string resource, so any id passed must name one.
        return context.getString(stationId);
    }
}
