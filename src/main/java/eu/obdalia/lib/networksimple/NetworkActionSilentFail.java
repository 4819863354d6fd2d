package eu.obdalia.lib.networksimple;

/**
 * Use this tag for NetworkAction where a fail should not trigger an alert to the user that and
 * option to re-post the action.
 */
public interface NetworkActionSilentFail {
}
