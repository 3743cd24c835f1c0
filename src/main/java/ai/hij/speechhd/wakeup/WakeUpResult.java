package ai.hij.speechhd.wakeup;

/**
 * The recognition behind a wake-up event. The listeners of this app read nothing of it.
 */
public class WakeUpResult {
}
