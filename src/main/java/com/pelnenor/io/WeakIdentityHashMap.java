package com.pelnenor.io;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map with weak keys compared by identity, not by equals (ByteBuffer equality depends on content
 * and position). An entry goes away once its key is collected. Null keys are not supported.
 */
final class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

	/**
	 * Equality follows referent identity while the referent is alive.
	 */
	private static final class WeakKey<K> extends WeakReference<K> {

		/**
		 * Cached at creation because the referent can be cleared later, and the hash must not
		 * change while the key is in the map.
		 */
		private final int hash;

		WeakKey(K key, ReferenceQueue<? super K> queue) {
			super(key, queue);
			this.hash = System.identityHashCode(key);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			// A collected key equals only itself, so expunging can still find it.
			Object key = get();
			return key != null && o instanceof WeakKey && key == ((WeakKey<?>) o).get();
		}

	}

	private final Map<WeakKey<?>, V> map = new HashMap<WeakKey<?>, V>();
	private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

	/**
	 * A polled reference is the same WeakKey stored in the map, so remove finds it through the
	 * self-equality branch.
	 */
	private void expunge() {
		Reference<? extends K> key;
		while ((key = queue.poll()) != null) {
			map.remove(key);
		}
	}

	@Override
	public V get(Object key) {
		expunge();
		// The probe key has no queue, so it is never enqueued. A null key matches nothing, so
		// get(null) returns null.
		return map.get(new WeakKey<Object>(key, null));
	}

	@Override
	public V put(K key, V value) {
		if (key == null) {
			throw new NullPointerException("key");
		}
		expunge();
		// Only keys stored here carry the queue, so their collection is what expunge sees.
		return map.put(new WeakKey<K>(key, queue), value);
	}

	/**
	 * A snapshot of the live entries.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		expunge();
		// Copied now: the returned set does not follow later map changes, and removing from it
		// leaves the map alone.
		final List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.size());
		for (Map.Entry<WeakKey<?>, V> e : map.entrySet()) {
			@SuppressWarnings("unchecked")
			K key = (K) e.getKey().get();
			if (key != null) {
				entries.add(new AbstractMap.SimpleImmutableEntry<K, V>(key, e.getValue()));
			}
		}
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return entries.iterator();
			}

			@Override
			public int size() {
				return entries.size();
			}
		};
	}

}
