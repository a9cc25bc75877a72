package t9;

import o9.a0_2;
import o9.h0_2;
import u9.g_2;

public final class a_2 implements a0_2 {
    /**
     * Single shared instance; the private constructor keeps it the only one, and it holds no
     * state.
     */
    public static final a_2 a = new a_2();

    private a_2() {
    }

    // Proceeds with a copy of the chain that carries the value from f().u(chain).
    @Override
    public h0_2 a(a0_2.a_2 chain) {
        g_2 real = (g_2) chain;
        return g_2.e(
                real, 0, real.f().u(real), null, 0, 0, 0, 61, null
        ).b(real.j());
    }
}
