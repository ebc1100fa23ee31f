/*
 * Keeps a bounded, newest-wins history on top of LinkedList. Every add trims from the head, and
 * addAll goes through add. The getters and size checks take the same lock as add. Iteration and
 * print work on a snapshot made by toArray under that lock, so they see a consistent list. Only
 * the methods overridden here are guarded.
 */
package com.pellera.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A list of at most limit elements in insertion order: adding to a full list drops the oldest, so
 * get(0) is the oldest and getLast() the newest. The methods the service uses are synchronized,
 * and iteration runs over a copy, so one thread may add while another loops.
 */
public class LimitedQueue<E> extends LinkedList<E> {
    /**
     * Fixed at construction; with a limit of 0 or less every add is trimmed away at once and the
     * list stays empty.
     */
    private final int limit;

    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public synchronized boolean add(E e) {
        super.add(e);
        // With limit 3 and the list [a, b, c], add(d) gives [a, b, c, d]; one pass removes a,
        // leaving [b, c, d].
        while (size() > limit) {
            super.removeFirst();
        }
        return true;
    }

    /** Adds one by one, so only the newest limit elements are kept. */
    @Override
    @SuppressWarnings("unchecked")
    public boolean addAll(Collection<? extends E> c) {
        // Copy outside the lock, so two queues adding each other cannot deadlock.
        Object[] items = c.toArray();
        synchronized (this) {
            for (Object item : items) {
                add((E) item);
            }
        }
        // True whenever the collection had elements, even if some of them were at once pushed out
        // again by the limit.
        return items.length > 0;
    }

    @Override
    public synchronized E get(int index) {
        return super.get(index);
    }

    @Override
    public synchronized E getLast() {
        return super.getLast();
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized Object[] toArray() {
        return super.toArray();
    }

    @Override
    public synchronized <T> T[] toArray(T[] a) {
        return super.toArray(a);
    }

    /** Iterates over a copy taken now; removing through it does not change the queue. */
    @Override
    public Iterator<E> iterator() {
        // The ArrayList constructor calls toArray, which is synchronized, so the snapshot is taken
        // under the lock.
        return new ArrayList<>(this).iterator();
    }

    /** The elements joined with ",", oldest first. */
    public String print() {
        StringBuilder sb = new StringBuilder();
        // Loops over the snapshot, so a concurrent add cannot break the loop; elements added
        // meanwhile are not printed.
        for (E e : this) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e);
        }
        return sb.toString();
    }
}
