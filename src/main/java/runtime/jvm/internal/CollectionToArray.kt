package runtime.jvm.internal

/**
 *
 * Class containing methods that implement Collection.toArray().
 *
 */
object CollectionToArray  {
    /**
     *
     * Implements Collection.toArray().
     *
     * @param collection
     * Collection for which the toArray method is to be implemented. This implementation will never
     * call this Collection's own toArray.
     * @return the object array containing the collection's elements.
     */
    @JvmStatic
    fun <T> toArray(collection: Collection<T>): Array<Any?> {
        val s: Int = collection.size
        if (s == 0) return EMPTY_ARRAY
        val iter: Iterator<T> = collection.iterator()
        if (!iter.hasNext())  // handle unsynchronized size change
            return EMPTY_ARRAY
        var i = 0
        // Sized from the reported size, but the loop relies only on the iterator, so more or fewer
        // elements than s are both handled.
        var r = arrayOfNulls<Any>(s)
        while (true) {
            r[i++] = iter.next()
            if (i >= r.size) {
                if (!iter.hasNext()) return r
                // Grows by about half, e.g. 10 gives (31 ushr 1) = 15. The unsigned shift keeps
                // this correct while i*3+1 fits in 32 unsigned bits. From 1431655765 up it wraps
                // to i or below, and the cap below applies.
                var newCap: Int = (i * 3 + 1) ushr 1
                if (newCap <= i) {
                    // We overflowed or the current array is at max possible size.
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    newCap = Int.MAX_VALUE - 2
                }
                r = r.copyOf(newCap)
            } else if (!iter.hasNext()) {
                // The iterator ended before the array filled, so trim to the i elements read.
                return r.copyOf(i)
            }
        }
    }




    /**
     *
     * Implements Collection.toArray(Object []).
     *
     * @param collection
     * Collection for which the toArray method is to be implemented. This implementation will never
     * call this Collection's own toArray.
     * @param a
     * the array into which the elements of the collection are to be stored, if it is big enough;
     * otherwise, a new array of the same runtime type is allocated for this purpose.
     * @return an array containing the elements of the collection. This array is the same as the array
     * <code>a</code> if it was big enough to hold all the elements of the collection.
     */
    @JvmStatic
    fun <T, H> toArray(collection: Collection<T>, a: Array<H?>?): Array<H?> {
        // Null is rejected even when the collection is empty.
        if (a == null) throw NullPointerException()
        val s: Int = collection.size
        val iter: Iterator<T>
        var r: Array<H?>
        var i = 0
        if (s == 0) {
            // A null right after the last element marks the end for callers. With no elements,
            // that is slot 0.
            if (a.isNotEmpty()) a[0] = null
            return a
        }
        iter = collection.iterator()
        if (!iter.hasNext()) // handle unsynchronized size change
        {
            if (a.isNotEmpty()) a[0] = null
            return a
        }
        r = if (s <= a.size) {
            a
        } else {
            // Reflection keeps a's runtime component type, so the result is not a plain Object
            // array.
            java.lang.reflect.Array.newInstance(a.javaClass.componentType, s) as Array<H?>
        }
        while (true) {
            // The cast is unchecked. An element of the wrong type fails at the store with
            // ArrayStoreException.
            r[i++] = iter.next() as H
            if (i >= r.size) {
                if (!iter.hasNext()) return r
                var newCap: Int = (i * 3 + 1) ushr 1
                if (newCap <= i) {
                    // We overflowed or the current array is at max possible size.
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    newCap = Int.MAX_VALUE - 2
                }
                r = r.copyOf(newCap)
            } else if (!iter.hasNext()) {
                if (r === a) {
                    // We did not run out of bounds. Terminate with a null element
                    // if space remains.
                    a[i] = null
                    return a
                }
                return r.copyOf(i)
            }
        }
    }

    /**
     * Empty Array used by toArray().
     */
    private val EMPTY_ARRAY = arrayOfNulls<Any>(0)
}
