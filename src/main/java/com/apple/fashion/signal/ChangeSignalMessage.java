/*
 * Signal message carrying both the previous and the new value of a change; the new value is stored
 * as the base message's data.
 */
package com.apple.fashion.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {
    private T _oldValue;

    //region Constructor

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }

    //endregion

    //region Public Methods

    public T getNewValue() { return getData(); }
    public T getOldValue() { return _oldValue; }

    //endregion
}
