package com.apple.fashion.signal.collection;

import com.apple.fashion.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SignalingMap implementations are listenable by third parties for various operations. Change(s) such as:
 * 
 * addSignal - dispatched when an element(s) is added.
 * removeSignal - dispatched when an element(s) is removed.
 */
public interface SignalingMap<K, V> {
	/**
	 * These methods mirror HashMap's, so SignalingHashMap satisfies them without extra code. No
	 * mutating method is declared, so holders of this interface can read the map and listen to it
	 * but cannot put or remove through it.
	 */
	public abstract Set<K> keySet();

	public abstract Collection<V> values();

	/**
	 * Returns the signal dispatched when elements have been added to the map.
	 */
	public abstract Signal<List<V>> getAddSignal();

	/**
	 * Returns the signal dispatched when elements have been removed from the map.
	 */
	public abstract Signal<List<V>> getRemoveSignal();

	/**
	 * Returns whether this map is empty.
	 * 
	 * @return {@code true} if this map has no elements, {@code false} otherwise.
	 * @see #size()
	 */
	public abstract boolean isEmpty();

	/**
	 * Returns the value of the mapping with the specified key.
	 * 
	 * @param key the key.
	 * @return the value of the mapping with the specified key, or {@code null} if no mapping for the specified key is found.
	 */
	public abstract V get(Object key);

	/**
	 * Returns whether this map contains the specified key.
	 * 
	 * @param key the key to search for.
	 * @return {@code true} if this map contains the specified key, {@code false otherwise}.
	 */
	public abstract boolean containsKey(Object key);

	/**
	 * Returns whether this map contains the specified value.
	 * 
	 * @param value the value to search for.
	 * @return {@code true} if this map contains the specified value, {@code false} otherwise.
	 */
	public abstract boolean containsValue(Object value);

	/**
	 * Returns the number of elements in this map.
	 * 
	 * @return the number of elements in this map.
	 */
	public abstract int size();

	/**
	 * Returns a shallow copy of this map.
	 * 
	 * @return a shallow copy of this map.
	 */
	public abstract Map<K, V> clone();

}
