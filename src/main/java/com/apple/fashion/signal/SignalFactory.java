/*
 * Creates SignalImpl instances, the Signal implementation whose dispatch delivers a value to every
 * registered handler. Handlers sit in a WeakHashMap whose boolean value marks one-time handlers,
 * so a handler stays registered only while something else still references it. Registration and
 * removal lock the signal. dispatch copies the handlers under that lock and calls them after
 * releasing it.
 */
package com.apple.fashion.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {
    @Inject public SignalFactory() { }

    //region Public Methods

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    //endregion

    //region Signal Implementation

    public static class SignalImpl<T> implements Signal<T> {
        /**
         * Keys are handlers, held weakly, and true means the handler is removed at the next
         * dispatch. Adding the same handler again replaces its flag, so add after addOnce makes it
         * permanent.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners;

        //region Constructor

        private SignalImpl() {
            _listeners = new WeakHashMap<Handler<T>, Boolean>();
        }

        //endregion

        //region Signal Impl

        @Override
        public void add(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        //endregion

        //region Public Properties

        public void dispatch(T data) {
            List<Handler<T>> handlers = new ArrayList<Handler<T>>();

            synchronized (this) {
                Iterator<Map.Entry<Handler<T>, Boolean>> it = _listeners.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Handler<T>, Boolean> item = it.next();
                    handlers.add(item.getKey());

                    if (item.getValue()) {
                        // One-time handlers are removed before they run, so one that registers
                        // itself again during its call stays registered for the next dispatch.
                        it.remove();    // Remove one-time use listeners.
                    }
                }
            }

            // Handlers are called outside the lock, so they can add or remove handlers without
            // deadlock; such changes take effect from the next dispatch.
            for (Handler<T> handler : handlers) {
                handler.onDispatch(data);
            }
        }

        //endregion
    }

    //endregion
}
