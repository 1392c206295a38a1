/*
 * Wraps a record key decoded as UTF-8 and interned; equality, hashing and ordering use that
 * string, so equal keys share one serial executor in the cache. The Number methods parse the
 * string and throw NumberFormatException for non-numeric keys.
 */
package com.meltatia.kafka;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * used to serialise work units.
 *
 */
public class PartitionKey extends Number implements Comparable<PartitionKey> {
    private final String key;

    public PartitionKey(KafkaRecord record) {
        this( new String( record.key(), StandardCharsets.UTF_8 ) );
    }
    private PartitionKey(String key) {
        this.key = Objects.requireNonNull( key ).intern();
    }

    @Override
    public int
    intValue() {
        // Key "42" gives 42; key "abc" throws NumberFormatException.
        return Integer.parseInt( key );
    }
    @Override
    public long
    longValue() {
        return Long.parseLong( key );
    }
    @Override
    public float
    floatValue() {
        return Float.parseFloat( key );
    }
    @Override
    public double
    doubleValue() {
        return Double.parseDouble( key );
    }
    @Override
    public int
    compareTo(PartitionKey that) {
        // Ordering is lexicographic, so "10" sorts before "9".
        return key.compareTo( that.key );
    }
    @Override
    public int
    hashCode() {
        return key.hashCode();
    }
    @Override
    public boolean
    equals(Object obj) {
        if ( !( obj instanceof PartitionKey ) ) return false;
        PartitionKey that = (PartitionKey) obj;
        return key.equals( that.key );
    }
    @Override
    public String
    toString() {
        return key;
    }

    public byte[] toByteArray() {
        return toString().getBytes( StandardCharsets.UTF_8 );
    }
    public static PartitionKey of(Number n) {
        return new PartitionKey( n.toString() );
    }
}
