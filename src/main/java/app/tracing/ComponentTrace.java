/*
 * Static wrappers around android.os.Trace; every push needs a matching pop on the same thread, and
 * sections nest.
 */
package app.tracing;

import android.os.Trace;

/**
 * Opens and closes android.os.Trace sections around component creation.
 */
final class ComponentTrace {

    private ComponentTrace() {
    }

    static void push(String name) {
        Trace.beginSection(name);
    }

    static void pop() {
        Trace.endSection();
    }
}
