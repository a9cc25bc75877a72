/*
 * Rewrites the component list of a Firebase ComponentRegistrar, keeping the order of the
 * components. Named components get a factory that calls the original between ComponentTrace.push
 * and pop. Unnamed ones are passed through unchanged.
 */
package app.tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

// Wraps the factory of every named component so that its creation runs inside a trace section.
public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

    /**
     * The pop runs in finally, so push and pop stay paired even when the factory throws.
     */
    private static <T> Object runTraced(String name, Component<T> component, ComponentContainer container) {
        try {
            ComponentTrace.push(name);
            return component.getFactory().create(container);
        } finally {
            ComponentTrace.pop();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> wrapped = new ArrayList<>();
        for (Component<?> component : registrar.getComponents()) {
            Component<?> comp = component;
            String tag = comp.getName();
            if (tag != null) {
                // The lambda calls the original component's factory, not the wrapped comp, so it
                // does not call itself. The cast to Component<Object> lets withFactory take a
                // factory that returns Object.
                comp = ((Component<Object>) comp).withFactory(c -> runTraced(tag, component, c));
            }
            wrapped.add(comp);
        }
        return wrapped;
    }
}
