/*
 * Immutable: the single pass or fail flag is fixed when the event is created.
 */
package events;

/**
 * The outcome of one output and microphone pair of the automated audio test, posted on the
 * EventBus.
 */
public class TestResultEvent {
    public final boolean passed;

    public TestResultEvent(boolean passed) {
        this.passed = passed;
    }
}
