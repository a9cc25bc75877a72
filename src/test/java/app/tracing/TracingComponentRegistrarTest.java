/*
 * Checks that TracingComponentRegistrar wraps a named Firebase component so its factory runs
 * inside a trace section of that name, and passes an unnamed component through untouched.
 */
package app.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracingComponentRegistrarTest {

    @Test
    public void namedComponentIsCreatedInsideItsTraceSection() {
        List<String> openWhileCreating = new ArrayList<>();
        Component<CharSequence> unnamed = Component.of("plain", CharSequence.class);
        ComponentRegistrar registrar = () -> Arrays.asList(
                Component.builder(String.class).name("greeting").factory(container -> {
                    // Records which trace sections are open at the moment the factory runs.
                    openWhileCreating.addAll(ShadowTrace.getCurrentSections());
                    return "hello";
                }).build(),
                unnamed);

        List<Component<?>> processed = new TracingComponentRegistrar().processRegistrar(registrar);
        // Runnable::run makes the runtime's executor run tasks on the calling thread, so all the
        // work finishes inside this test.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponentRegistrar(() -> processed).build();

        assertEquals("hello", runtime.get(String.class));
        assertEquals(Arrays.asList("greeting"), openWhileCreating);
        // The section is closed again once the factory returns.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        // Same instance at the same index: unnamed components are neither copied nor reordered.
        assertSame(unnamed, processed.get(1));
    }
}
