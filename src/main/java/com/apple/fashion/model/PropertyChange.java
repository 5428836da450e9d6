package com.apple.fashion.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of an object, as dispatched in the lists of its changed signal. T is the
 * type the listeners see the changed object as.
 */
public class PropertyChange<T> {
    private final T _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;

    /**
     * changedObject is typically "this" of a generic base class, so it is taken as an Object and
     * cast to T.
     */
    @SuppressWarnings("unchecked")
    public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        _changedObject = (T) changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    /**
     * Returns a modifiable list holding just this one change, so callers can add more to it.
     */
    public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        changes.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return changes;
    }

    public T getChangedObject() {
        return _changedObject;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }
}
