package events;

/**
 * Posted on the EventBus when an NFC tag is discovered.
 */
public class NfcEvent {
}
