package com.apple.fashion.signal;

/**
 * Typed event source: handlers are added permanently or for a single dispatch.
 */
public interface Signal<T> {
    //region Public Types

    public static interface Handler<T> {
        public void onDispatch(T data);
    }

    //endregion

    //region Public Properties

    public void add(Handler<T> handler);
    public void addOnce(Handler<T> handler);
    public void remove(Handler<T> handler);
    public void removeAll();

    //endregion
}
