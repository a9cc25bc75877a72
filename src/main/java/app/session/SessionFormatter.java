/*
 * Stores the DateFormat it is built with; it does no formatting itself.
 */
package app.session;

import java.text.DateFormat;

/**
 * Holds the date format of session records.
 */
public final class SessionFormatter {

    private final DateFormat dateFormat;

    public SessionFormatter(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }
}
