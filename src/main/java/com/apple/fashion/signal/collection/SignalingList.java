package com.apple.fashion.signal.collection;

import com.apple.fashion.signal.Signal;

import java.util.List;

/**
 * SignalingList implementations are listenable by third parties for various operations. Change(s) such as:
 * 
 * addSignal - dispatched when an element(s) is added.
 * removeSignal - dispatched when an element(s) is removed.
 * reorderSignal - never dispatched here; a reorder shows as remove + add.
 */
public interface SignalingList<E> extends Iterable<E> {
	public Signal<List<E>> getAddSignal();

	public Signal<List<E>> getRemoveSignal();

	public Signal<List<E>> getReorderSignal();

	/**
	 * These List methods are repeated here so they can be called through this interface. ArrayList
	 * already implements them, so SignalingArrayList needs no extra code.
	 */
	public E get(int location);

	public int size();

	public <T> T[] toArray(T[] array);
}
