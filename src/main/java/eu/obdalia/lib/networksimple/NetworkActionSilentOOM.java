package eu.obdalia.lib.networksimple;

/**
 * Implementers supply their own way to tell the user an out of memory error occurred.
 */
public interface NetworkActionSilentOOM {
    /**
     * Notify user that an out of memory error occurred.
     */
    void notifyUserAboutOOM();

}
