/*
 * Wraps one JSON-style primitive value, a Boolean, Integer, Long, Double or String, possibly null,
 * in a single Object field. The typed constructors store the value directly, except that a Boolean
 * is mapped to the shared Integer constants 1 and 0, and fromObject picks the matching constructor
 * from an Object's exact runtime class. Equality, hashing and the text form use reflection over
 * that one field.
 */
package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Immutable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Parts of Common Data Format allow the use of any primitive JSON data type:
 *
 * 1. Boolean - using TRUE/FALSE is converted into 0/1 primitives
 * 2. Number types - integer & float not distinguished - use Java double, long & int
 * 3. String - anything you like as a String
 */
@Governed.Format
@Immutable
public class AnyPrimitive {

    private final Object value;
    
    public AnyPrimitive(Boolean value) {
        // True becomes Integer 1 and false Integer 0, so new AnyPrimitive(true) equals new
        // AnyPrimitive(1); a null Boolean stays null.
        this.value = value == null ? value : value == true ? TRUE : FALSE;
    }
    
    /**
     * Static fields are set when the class loads, before any instance exists, so the constructor
     * above can use them despite their position.
     */
    private final static Integer TRUE = Integer.valueOf(1);
    private final static Integer FALSE = Integer.valueOf(0);


    public AnyPrimitive(Integer value) {
        this.value = value;
    }

    public AnyPrimitive(Long value) {
        this.value = value;
    }

    public AnyPrimitive(Double value) {
        this.value = value;
    }

    public AnyPrimitive(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
    
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Field comparison uses the wrapped object's equals, so Integer 1 and Long 1 are unequal,
        // as are Integer 1 and Double 1.0.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public String toString() {
        ReflectionToStringBuilder reflectionToStringBuilder =
                new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        reflectionToStringBuilder.setExcludeFieldNames( new String[] { "EMPTY_ARRAY" } );        
        return reflectionToStringBuilder.toString();
    }

    /**
     * Creates an AnyPrimitive from an Object, allowed types being
     * any of the supported Object value types: Boolean, Integer, Long,
     * Double or String. A null Object gives a null String value.
     */
    public static AnyPrimitive fromObject(Object o)
    {
        if (null == o) {
            // The cast selects the String constructor; without it the call would not compile,
            // since null fits several constructors.
            return new AnyPrimitive((String)null);
        }
        Class<? extends Object> valueClass = o.getClass();
        // Matching is on the exact class, so other Number types such as Short, Float or BigDecimal
        // fall through to the exception.
        if(Boolean.class.equals(valueClass)) {
            return new AnyPrimitive((Boolean)o);
        } else if(Long.class.equals(valueClass)) {
            return new AnyPrimitive((Long)o);
        } else if(Integer.class.equals(valueClass)) {
            return new AnyPrimitive((Integer)o);
        } else if(Double.class.isAssignableFrom(valueClass)) {
            return new AnyPrimitive((Double)o);
        } else if(String.class.equals(valueClass)) {
            return new AnyPrimitive((String)o);
        } else {
            throw new IllegalArgumentException(
                    "Class " + valueClass + " is not supported. See " + AnyPrimitive.class + " for details.");
        }
    }

}
