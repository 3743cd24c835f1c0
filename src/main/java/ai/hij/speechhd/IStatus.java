package ai.hij.speechhd;

/**
 * The messages that the speech service and the wake-up send to the main screen's handler.
 */
public interface IStatus {
    /** The recogniser is ready for speech. */
    int STATUS_READY = 3;
    /** Partial text; obj holds the text so far. */
    int STATUS_SPEAKING = 4;
    /** Final text; obj holds the best result. */
    int STATUS_FINISHED = 7;
    /** Recognition ended without a result; obj is empty when nothing was heard, else the error's text. */
    int STATUS_NONE = 8;
    /** The wake word was heard. */
    int STATUS_WAKEUP_SUCCESS = 7001;
    /** Wake-up error; obj holds the error's text. */
    int STATUS_WAKEUP_ERROR = 7002;
    /** Wake-up stopped. */
    int STATUS_WAKEUP_EXIT = 7003;
}
