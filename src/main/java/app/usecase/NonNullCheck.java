package app.usecase;

import d9.l_2;

final class NonNullCheck extends l_2 implements c9.l_2<UseCase, UseCase> {
    public static final NonNullCheck INSTANCE = new NonNullCheck();

    NonNullCheck() {
        super(1);
    }

    /**
     * Returns its argument unchanged so it can wrap a reference inline. Null throws
     * IllegalStateException.
     */
    @Override
    public final UseCase c(UseCase it) {
        if (it == null)
            throw new IllegalStateException("Use case reference should not be null!");
        return it;
    }
}
