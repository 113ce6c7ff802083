/*
 * Provides a read-only indexed sequence type with one ArrayList-backed implementation, plus static
 * helpers that print, compare and convert sequences. ArraySequence fills its list once in a
 * constructor, from a transformed collection, two concatenated sequences, a collection, an array
 * or one element, and afterwards exposes only length and get. Its equals and toString delegate to
 * the static equals and print helpers, so it compares element by element with any other Sequence.
 */
package com.emc.vipr.hdfs.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Collection helper class.
 */
public final class Collection {

    /**
     * Read-only sequence.
     */
    public static interface Sequence<T> {

        /**
         * Return sequence length.
         */
        int length();

        /**
         * Return sequence element.
         */
        T get(int index);
    }

    /**
     * Array sequence.
     */
    public static final class ArraySequence<T> implements Sequence<T> {

        /**
         * Only constructors fill this list and no method changes it afterwards, which keeps the
         * sequence read-only.
         */
        private final ArrayList<T> _seq;

        /**
         * Create a new empty instance.
         */
        public ArraySequence() {
            _seq = new ArrayList<T>();
        }

        /**
         * Converting collection.
         */
        public <W> ArraySequence(java.util.Collection<W> col, Transformation<W, T> transform) {
            // Each element goes through transform in iteration order; any exception it throws is
            // wrapped in a RuntimeException naming the element, and construction stops.
            _seq = new ArrayList<T>();
            for (W elm : col) {
                try {
                    _seq.add(transform.transform(elm));
                } catch (Exception e) {
                    throw new RuntimeException("Failed to transform element: " + elm, e);
                }
            }
        }

        /**
         * Concatenating sequences.
         */
        public ArraySequence(Sequence<T> seq, Sequence<T> seq2) {
            // Elements of seq come first, then those of seq2; a null argument adds nothing, so
            // null and {a} give {a}.
            _seq = new ArrayList<T>();
            add(seq);
            add(seq2);
        }

        /**
         * Java collection.
         */
        public ArraySequence(java.util.Collection<T> col) {
            _seq = new ArrayList<T>();
            add(col);
        }

        /**
         * Array of objects.
         */
        public ArraySequence(T[] col) {
            _seq = new ArrayList<T>();
            add(col);
        }

        /**
         * Single element.
         */
        public ArraySequence(T elm) {
            // The element is stored even when null, giving a sequence of length 1.
            _seq = new ArrayList<T>();
            _seq.add(elm);
        }

        @Override
        public int length() {
            return _seq.size();
        }

        @Override
        public T get(int index) {
            return _seq.get(index);
        }

        @Override
        public int hashCode() {
            // Hashes only the size and the first element; e.g. {a,b} hashes to 2 XOR a's hash.
            // Equal sequences share both values, so this agrees with equals, although sequences
            // with the same length and first element collide.
            int hashCode = _seq.size();
            if (_seq.size() > 0 && _seq.get(0) != null) {
                hashCode = hashCode ^ _seq.get(0).hashCode();
            }
            return hashCode;
        }

        @Override
        public final boolean equals(Object other) {
            // Any Sequence implementation can equal this one if its elements match position by
            // position.
            if (this == other) return true;
            else if (!(other instanceof Sequence)) return false;
            else return Collection.equals(this, (Sequence) other);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            Collection.print(this, sb);
            return sb.toString();
        }

        private final void add(Sequence<T> seq) {
            // All three add helpers ignore a null source.
            if (seq == null) return;
            for (int i = 0; i < seq.length(); i++) {
                _seq.add(seq.get(i));
            }
        }

        private final void add(T[] seq) {
            if (seq == null) return;
            for (T elm : seq) _seq.add(elm);
        }

        private final void add(java.util.Collection<T> seq) {
            if (seq == null) return;
            for (T elm : seq) _seq.add(elm);
        }
    }

    /**
     * Transform elements.
     */
    public static interface Transformation<W, T> {
        T transform(W x) throws Exception;
    }

    /**
     * Print sequence.
     */
    public static <T> void print(Sequence<T> seq, StringBuilder sb) {
        print(seq, "{", ",", "}", sb);
    }

    /**
     * Appends begin, then the elements joined by delim, then end; a null or empty sequence prints
     * just begin and end, e.g. {} with the defaults. Elements go through StringBuilder.append, so
     * a null element prints as null.
     */
    public static <T> void print(Sequence<T> seq, String begin, String delim, String end, StringBuilder sb) {
        Validate.isNotNull(begin, "begin");
        Validate.isNotNull(delim, "delim");
        Validate.isNotNull(end, "end");
        Validate.isNotNull(sb, "sb");
        sb.append(begin);
        if (seq != null) {
            for (int i = 0; i < seq.length(); i++) {
                if (i != 0) sb.append(delim);
                sb.append(seq.get(i));
            }
        }
        sb.append(end);
    }

    /**
     * Sequence equality.
     */
    public static <T> boolean equals(Sequence<T> a, Sequence<T> b) {
        // The same reference, including both being null, counts as equal.
        if (a == b) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else if (a.length() != b.length()) {
            // Sequences of different lengths are unequal without any element being compared.
            return false;
        } else {
            for (int i = 0; i < a.length(); i++) {
                T elm_a = a.get(i);
                T elm_b = b.get(i);
                // Reference-equal elements, including two nulls, are skipped; otherwise a single
                // null fails, and the remaining pairs use the first element's equals.
                if (elm_a != elm_b) {
                    if (elm_a == null || elm_b == null) {
                        return false;
                    } else {
                        if (!elm_a.equals(elm_b)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Sequence to set.
     */
    public static <T> Set<T> Convert(Sequence<T> seq) {
        // Duplicates collapse, so {a,b,a} gives a two-element set; a null sequence gives an empty
        // set that can still be modified.
        Set<T> set = new HashSet<T>();
        if (seq != null) {
            for (int idx = 0; idx < seq.length(); idx++) {
                set.add(seq.get(idx));
            }
        }
        return set;
    }

    /**
     * Create an empty set.
     */
    public static Set<String> EmptySet() {
        // The returned set is immutable, unlike the set Convert returns.
        return Collections.emptySet();
    }

}
