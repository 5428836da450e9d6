package com.apple.fashion.signal.collection;

import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * SignalingHashMap is a wrapper around HashMap that implements SignalingMap.
 * It posts signals when elements are added or removed.
 * 
 * @param <K>
 * @param <V>
 */
public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {

	private static final long							serialVersionUID	= 6199928296346095212L;

	/**
	 * Must be injected before any map is created, or the signal field initializers below throw
	 * NullPointerException.
	 */
	@Inject
	static SignalFactory _signalFactory;

	protected final SignalFactory.SignalImpl<List<V>> _addSignal		= _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal	= _signalFactory.createSignal();

	// HashMap methods. Not overriding keySet() or values() as we don't need to signal for those.

	/**
	 * All elements have been removed from the map.
	 * 
	 * @override
	 */
	@Override
	public void clear() {
		// Values are copied before clearing so listeners get what was removed. The dispatch comes
		// after the clear.
		List<V> cleared = new ArrayList<V>(values());
		super.clear();

		// dispatch collection change
		if (!cleared.isEmpty()) {
			_removeSignal.dispatch(cleared);
		}
	}

	/**
	 * An element has been added to the map.
	 * 
	 * @override
	 * @return the previous object associated with {@code key}, or {@code null} if there was no mapping.
	 */
	@Override
	public V put(K k, V v) {
		// An add is dispatched even when this replaces an existing value, and the replaced value
		// gets no remove signal.
		V result = super.put(k, v);

		// dispatch add
		List<V> added = new ArrayList<V>();
		added.add(v);
		_addSignal.dispatch(added);

		return result;
	}

	/**
	 * A collection of elements has been added to the map.
	 * 
	 * @override
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> map) {

		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			// super.put bypasses this class's put, so one batched add signal is sent instead of
			// one per entry.
			super.put(entry.getKey(), entry.getValue());
		}

		// dispatch collection change
		if (!map.isEmpty()) {
			// Holds every value of the argument, including values that replaced existing mappings.
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}

	}

	/**
	 * An element has been removed from the map.
	 * 
	 * @override
	 */
	@Override
	public V remove(Object key) {
		V object = super.remove(key);

		// An absent key, or a key mapped to null, gives null here and sends no signal.
		if (object != null) {
			List<V> removed = new ArrayList<V>();
			removed.add(object);

			// dispatch collection change
			_removeSignal.dispatch(removed);
		}

		return object;
	}

	/**
	 * Removes each listed key and sends one remove signal with all values found. Absent keys are
	 * skipped, and nothing is sent if none matched.
	 */
	public void removeAll(List<? extends K> removeKeys) {
		List<V> removed = new ArrayList<V>();

		for (K key : removeKeys) {
			V object = super.remove(key);

			if (object != null) {
				removed.add(object);
			}
		}

		// dispatch remove
		if (!removed.isEmpty()) {
			_removeSignal.dispatch(removed);
		}
	}

	@Override
	public Signal<List<V>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<V>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override
	public Map<K, V> clone() {
		// The copy is a plain HashMap, so it has no signals and its changes are never dispatched.
		return new HashMap<K, V>(this);
	}
}
