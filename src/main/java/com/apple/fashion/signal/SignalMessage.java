package com.apple.fashion.signal;

/**
 * A container object that is dispatched with the generic container (T).  This
 * is used as a base class and can be used to add additional properties to the
 * message, such as the current and previous values that were changed (see
 * {@link ChangeSignalMessage}.
 */
public class SignalMessage<T> {
    private T _data;
    private Object _sender;

    //region Constructor

    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }

    //endregion

    //region Public Methods

    public T getData() { return _data; }
    public Object getSender() { return _sender; }

    //endregion
}
