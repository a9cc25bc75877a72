/*
 * Stores five collaborators: the formatter and the four io classes, all passed to the constructor.
 * The class declares no methods, so nothing here reads a time, a counter or an id, or formats a
 * record. The fields only keep the references as given.
 */
package app.session;

import app.session.io.CounterSource;
import app.session.io.DeviceClock;
import app.session.io.IdGenerator;
import app.session.io.TimeSource;

/**
 * Holds the parts a session record is made from.
 */
public final class SessionRecorder {

    private final SessionFormatter formatter;
    private final TimeSource timeSource;
    private final DeviceClock deviceClock;
    private final CounterSource counterSource;
    private final IdGenerator idGenerator;

    public SessionRecorder(SessionFormatter formatter, TimeSource timeSource, DeviceClock deviceClock, CounterSource counterSource, IdGenerator idGenerator) {
        this.formatter = formatter;
        this.timeSource = timeSource;
        this.deviceClock = deviceClock;
        this.counterSource = counterSource;
        this.idGenerator = idGenerator;
    }
}
