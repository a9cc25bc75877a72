/*
 * Supplies a one-argument function that returns its UseCase argument unchanged and throws
 * IllegalStateException on null, shared through the single INSTANCE.
 */
package app.usecase;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NonNullCheck extends Lambda<UseCase> implements Function1<UseCase, UseCase> {
    public static final NonNullCheck INSTANCE = new NonNullCheck();

    NonNullCheck() {
        super(1);
    }

    @Override
    public final UseCase invoke(UseCase it) {
        if (it == null)
            throw new IllegalStateException("Use case reference should not be null!");
        return it;
    }
}
