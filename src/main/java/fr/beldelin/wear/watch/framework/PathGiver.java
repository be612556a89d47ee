/*
 * Holds one public, mutable message path for each kind of data the watch requests from the phone;
 * every field stays null until the engine fills it.
 */
package fr.beldelin.wear.watch.framework;

/**
 * Message paths of the data the watch asks the phone for, set by the engine from its feature path.
 */
public class PathGiver {
    public String PATH_PHONE_WATCH_BATTERY;
    public String PATH_PHONE_BATTERY;
    public String PATH_PHONE_WEATHER;
    public String PATH_PHONE_STEPS_COUNT;
    public String PATH_PHONE_CALORIES;
    public String PATH_PHONE_DISTANCE;
    public String PATH_PHONE_GMAIL;
    public String PATH_PHONE_END_UPDATE;
    public String PATH_PHONE_GO_PREMIUM;
}
