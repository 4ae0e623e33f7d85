// Stand-in for Fabric API's EventFactory (not the real Fabric API): an array-backed event whose invoker is rebuilt on each register.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, invokerFactory);
    }

    private static final class ArrayBacked<T> extends Event<T> {
        private final Function<T[], T> factory; private T[] handlers;
        @SuppressWarnings("unchecked")
        ArrayBacked(Class<? super T> type, Function<T[], T> factory) {
            this.factory = factory; this.handlers = (T[]) Array.newInstance(type, 0); this.invoker = factory.apply(handlers);
        }
        /**
         * Listeners run in the order they were registered, with no phases; Fabric API's events
         * also take a phase and order listeners by it.
         */
        @Override public synchronized void register(T listener) {
            if (listener == null) throw new NullPointerException("listener");
            handlers = Arrays.copyOf(handlers, handlers.length + 1); handlers[handlers.length - 1] = listener; invoker = factory.apply(handlers);
        }
    }
}
