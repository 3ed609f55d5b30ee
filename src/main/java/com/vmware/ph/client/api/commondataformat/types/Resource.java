/*
 * Models a typed, identified resource carrying attribute key/value pairs and related resources,
 * with the nested KeyValue type holding one named AnyPrimitive. The varargs constructor turns
 * alternating keys and values into KeyValue entries through fromArray, which converts each value
 * with AnyPrimitive.fromObject, and then delegates to the array constructor. Null attribute or
 * relation arrays are replaced by shared empty arrays, so the getters, which return shallow
 * copies, never return null. Equality and hashing use reflection, which compares the arrays
 * element by element.
 */
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Immutable;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;

import java.util.Arrays;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents a JSON object with an id, type, and attribute key/value pairs.
 */
@Immutable
public class Resource implements CdfAble {

    @Governed.Format
    private final String type;
    
    @Governed.Format
    private final String id;
    
    private final KeyValue[] attributes;
    
    private final RelatedResource[] relations;
    
    /**
     * @param type Mandatory.
     * @param id Mandatory.
     * @param attributes Optional. May be null.
     * @param relations Optional. May be null.
     */
    public Resource(String type, String id, KeyValue[] attributes, RelatedResource[] relations) {
        Validate.notBlank(type, "The type must not be blank.");
        Validate.notBlank(id, "The id must not be blank.");
        this.type = type;
        this.id = id;
        // A non-null array is copied, so the caller cannot change it later, while a null one is
        // swapped for the shared empty constant.
        this.attributes = attributes == null ? KeyValue.EMPTY_ARRAY : attributes.clone();
        this.relations = relations == null ? RelatedResource.EMPTY_ARRAY : relations.clone();
    }
    
    /**
     * sample usage: new Resource("deviceResource", "front-sensor-1", "Creator", "reading/129479");
     */
    public Resource(String type, String id, Object... keysAndValues) {
        // With the sample call, the pair "Creator", "reading/129479" becomes one KeyValue whose
        // value holds that String, and relations start empty.
        this(type, id,
                KeyValue.fromArray(keysAndValues),
                null);
    }

    public String getType() {
        return this.type;
    }

    public String getId() {
        return this.id;
    }

    public KeyValue[] getAttributes() {
        // A shallow copy: the caller may replace entries in the returned array without affecting
        // this resource, while the KeyValue objects themselves are shared.
        return Arrays.copyOf(attributes, attributes.length);
    }

    public RelatedResource[] getRelations() {
        return Arrays.copyOf(relations, relations.length);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public String toString() {
        ReflectionToStringBuilder reflectionToStringBuilder =
                new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        return reflectionToStringBuilder.toString();
    }

    /**
     * Key/value pair of attribute name/value.
     */
    @Immutable
    public static class KeyValue {
        
        /**
         * Constant for a reusable 0-length KeyValue[] array.
         */
        public static final KeyValue[] EMPTY_ARRAY = new KeyValue[0];
        
        @Governed.Value
        private final String key;

        @Governed.Format
        private final AnyPrimitive value;
        
        public KeyValue(String key, AnyPrimitive value) {
            // Throws for a null, empty or whitespace-only key.
            Validate.notBlank(key, "The key must not be null.");
            // A null value is refused, but an AnyPrimitive wrapping null is accepted; fromArray
            // relies on that for null values.
            if(null == value)
            {
                throw new IllegalArgumentException("The value cannot be null.");
            }
            this.key = key;
            this.value = value;
        }

        /**
         * Create an array of KeyValue objects from an even-numbered-length
         * Object[] array which is expected to contain Of (String, Object) items
         * whereby each String is the key and the Object is the value.
         *
         * Further each successive value is converted into an AnyPrimitive with
         * the AnyPrimitive.fromObject() factory method - so the rules in it
         * apply here.
         */
        public static KeyValue[] fromArray(Object[] keysAndValues) {
            if (null == keysAndValues)
            {
                throw new IllegalArgumentException("keysAndValues cannot be null.");
            }
            
            // An odd count such as three elements would leave a key without a value, so it is
            // refused before any work; an empty array passes and yields an empty result.
            if (0 != keysAndValues.length % 2)
            {
                throw new IllegalArgumentException("keysAndValues must contain an even number of elements.");
            }
    
            // Each pair fills one slot: for {"a", 1, "b", true}, i is 0 then 2, writing res[0]
            // with key "a" and Integer 1, and res[1] with key "b" and Integer 1 mapped from the
            // Boolean.
            KeyValue[] res = new KeyValue[keysAndValues.length/2];
            for(int i=0; i<keysAndValues.length; i+=2)
            {
                Object k = keysAndValues[i];
                
                // String is final, so only actual String keys pass; a null or other-typed key
                // fails with its position in the message.
                if (null == k
                        || false == String.class.isAssignableFrom(k.getClass()))
                {
                    throw new IllegalArgumentException("Key-value array provided should contain keys on every even position and a value on every odd position. "
                            + "Position " + i + " is supposed to be String but it is " + k);
                }
                Object v = keysAndValues[i+1];
                // A value of an unsupported class makes fromObject throw, which aborts the whole
                // conversion.
                AnyPrimitive ap = AnyPrimitive.fromObject(v);

                res[i/2] = new Resource.KeyValue((String)k, ap);
            }
            return res;
        }
        
        
        public String getKey() {
            return key;
        }

        public AnyPrimitive getValue() {
            return value;
        }
        
        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        public boolean equals(Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj);
        }

        @Override
        public String toString() {
            ReflectionToStringBuilder reflectionToStringBuilder =
                    new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
            reflectionToStringBuilder.setExcludeFieldNames( new String[] { "EMPTY_ARRAY" } );
            return reflectionToStringBuilder.toString();
        }
    }
}
