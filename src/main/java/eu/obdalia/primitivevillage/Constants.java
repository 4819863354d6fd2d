package eu.obdalia.primitivevillage;

import java.util.Locale;

/**
 * Values shared across the game.
 */
public class Constants {

    /**
     * The action result "r" of a request the server carried out.
     */
    public static final int AR_DONE = 1;

    /**
     * Metres from the village center beyond which nothing of the board is seen or drawn.
     */
    public static final double BOARD_MAX_RADIUS = 5000;

    /**
     * Key in the preference group "ui" of the game id last played.
     */
    public static final String CURRENT_GAME = "current_game";

    /**
     * Folder under the app's files folder that holds the saved games.
     */
    public static final String SAVEGAME_FOLDER = "savegames";

    /**
     * The languages offered; null stands for the system's language.
     */
    public static final Locale[] LOCALES = {null, Locale.ENGLISH};

    public static final String NOTIFICATION_CHANNEL_ID = "game";

    public static final int NOTIFICATION_LOCATION_SERVICE_ID = 1;
}
