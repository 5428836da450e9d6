package com.apple.fashion.signal.collection;

import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * SignalingArrayList is a wrapper around ArrayList that implements SignalingList.
 * It posts signals when elements are added and removed.
 * 
 * There are three signals:
 * 
 * _addSignal - dispatched when an element is added.
 * _removeSignal - dispatched when an element is removed.
 * _reorderSignal - never dispatched here; a reorder shows as remove + add.
 * 
 * If you want to do things on a granular level or only on changes and you don't want to replace the list entirely, you can listen to the
 * various signals on this list to know how.
 * @param <E>
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

	private static final long							serialVersionUID				= 4281171889657403472L;

	/**
	 * Static so the injector can set it before any instance exists. It must be set before the
	 * first list is built, or the signal field initializers below throw NullPointerException.
	 */
	@Inject
	static SignalFactory _signalFactory;

	/**
	 * Each list gets its own signals. Listeners receive a new list of the affected elements, never
	 * this list itself.
	 */
	protected final SignalFactory.SignalImpl<List<E>> _addSignal						= _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal					= _signalFactory.createSignal();

	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal					= _signalFactory.createSignal();

	// ArrayList methods including those in interface methods of overridden List.
	// Not overriding the contains() or indexOf() methods since we don't need to signal for those.

	/**
	 * An element has been appended to the list.
	 * 
	 * @override
	 */
	@Override
	public boolean add(E object) {
		boolean status = super.add(object);

		if (status) {
			// dispatch add
			List<E> added = new ArrayList<E>();
			added.add(object);
			_addSignal.dispatch(added);
		}

		return status;
	}

	/**
	 * An element has been inserted into the list at the specified index. Affected elements increment index.
	 * 
	 * @override
	 */
	@Override
	public void add(int index, E object) {
		// An out-of-range index throws here, before anything is dispatched.
		super.add(index, object);

		// dispatch add
		List<E> added = new ArrayList<E>();
		added.add(object);
		_addSignal.dispatch(added);
	}

	/**
	 * A collection of elements has been appended to the list.
	 * 
	 * @override
	 */
	@Override
	public boolean addAll(Collection<? extends E> collection) {
		// An empty argument returns false, so no signal is sent for it.
		boolean status = super.addAll(collection);

		if (status) {
			// dispatch collection change
			_addSignal.dispatch(new ArrayList<E>(collection));
		}

		return status;
	}

	/**
	 * A collection of elements has been inserted into the list at the specified index. Affected elements increment index.
	 * 
	 * @override
	 */
	@Override
	public boolean addAll(int index, Collection<? extends E> collection) {
		boolean status = super.addAll(index, collection);

		if (status) {
			// dispatch collection change
			_addSignal.dispatch(new ArrayList<E>(collection));
		}

		return status;
	}

	/**
	 * All elements have been removed from the list.
	 * 
	 * @override
	 */
	@Override
	public void clear() {
		// Nothing is dispatched when the list is already empty.
		if (!isEmpty()) {
			// dispatch collection change
			List<E> cleared = (List<E>) clone();
			// The copy above is taken first so listeners still get the removed elements. clone()
			// keeps this runtime class and shares the same signal objects.
			super.clear();
			// Dispatched after clearing, so listeners see this list already empty.
			_removeSignal.dispatch(cleared);
		}
	}

	/**
	 * An element has been removed from the list at the specified index. Affected elements decrement index.
	 * 
	 * @override
	 */
	@Override
	public E remove(int index) {
		List<E> removed = new ArrayList<E>();
		E object = super.remove(index);

		// Removing a null element sends no signal, although the element is still removed.
		if (object != null) {
			// dispatch remove
			removed.add(object);
			_removeSignal.dispatch(removed);
		}

		return object;
	}

	/**
	 * An element has been removed from the list. Affected elements decrement index.
	 * 
	 * @override
	 */
	@Override
	public boolean remove(Object object) {
		boolean status = super.remove(object);

		if (status) {
			List<E> removed = new ArrayList<E>();
			removed.add((E) object);
			// dispatch remove
			_removeSignal.dispatch(removed);
		}

		return status;
	}

	/**
	 * A collection of elements has been removed from the list. Affected elements decrement index.
	 * 
	 * @override
	 */
	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean status = super.removeAll(collection);

		// The payload is a copy of the argument collection as given, not only the elements that
		// were in this list.
		if (status) {
			// dispatch collection change
			_removeSignal.dispatch(new ArrayList<E>((Collection<E>) collection));
		}

		return status;
	}

	@Override
	public Signal<List<E>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<E>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override
	public Signal<List<E>> getReorderSignal() {
		return _reorderSignal;
	}
}
