/*
 * Stand-in for androidx.collection's ArrayMap, which is not served: AppAuth keeps its error
 * tables in one and only builds it with a capacity, puts and gets.
 */
package androidx.collection

class ArrayMap<K, V>(capacity: Int) : HashMap<K, V>(capacity)
