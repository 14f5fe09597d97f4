/*
 * Extends ArrayList with a lazily created observer list. Changes are announced only through
 * notifyContentChanged, which replaceAll calls after swapping the content. Registration ignores
 * null and duplicates, and observers run in registration order on the calling thread.
 */
package com.cybenex.prace.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ArrayList that tells registered observers when its content has changed. Plain list
 * operations (add, remove, set...) notify nobody: after changing the list or its elements, call
 * notifyContentChanged once. replaceAll notifies by itself.
 * Observers are not serialized, and may be called on whatever thread makes the change.
 */
public class ObservableArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	public interface ArrayListObserver {
		void onChange();
	}

	/**
	 * Transient, so after deserialization this is null; observers() rebuilds it on first use.
	 */
	private transient List<ArrayListObserver> observers;

	public ObservableArrayList() {
		super();
	}

	/**
	 * Copies the elements, not the observers.
	 */
	public ObservableArrayList(Collection<? extends E> collection) {
		super(collection);
	}

	/**
	 * Lazy creation also covers deserialized lists. The method is synchronized so two threads
	 * cannot each create a separate list.
	 */
	private synchronized List<ArrayListObserver> observers() {
		if (observers == null) {
			// Copy-on-write lets an observer register or unregister during onChange without
			// breaking the loop in notifyContentChanged, which iterates over a snapshot.
			observers = new CopyOnWriteArrayList<ArrayListObserver>();
		}
		return observers;
	}

	/**
	 * Registering the same observer twice keeps one registration.
	 */
	public void registerObserver(ArrayListObserver observer) {
		if (observer != null && !observers().contains(observer)) {
			observers().add(observer);
		}
	}

	public void unregisterObserver(ArrayListObserver observer) {
		observers().remove(observer);
	}

	public void notifyContentChanged() {
		for (ArrayListObserver observer : observers()) {
			observer.onChange();
		}
	}

	/**
	 * Replaces the whole content with the given elements (null empties the list), then notifies
	 * the observers.
	 */
	public void replaceAll(Collection<? extends E> collection) {
		// Observers see only the final content: there is one notification, after both clear and
		// addAll.
		clear();
		if (collection != null) {
			addAll(collection);
		}
		notifyContentChanged();
	}
}
