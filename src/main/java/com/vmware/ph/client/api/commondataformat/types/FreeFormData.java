/*
 * Holds a typed, identified stream of rows, each row an array of AnyPrimitive values. The
 * constructors validate type and id and copy the rows through deepCopy, and getData copies again
 * on every call, so neither the caller's arrays nor the returned list can change the stored rows.
 * Because arrays lack value equality, equals, hashCode and toString walk the rows one by one
 * instead of using reflection.
 */
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Immutable;
import com.vmware.ph.client.api.commondataformat.Nullable;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A data stream described with just type and id.
 */
@Immutable
public class FreeFormData implements CdfAble {

    /**
     * This is the freeform generic data type.
     */
    @Governed.Format
    private final String type;
    
    /**
     * This is the specific instance of a generic type.
     */
    @Governed.Format
    private final String id;
    
    /**
     * This is the data stream for this type/id.
     * There can be zero, one or many entries in the stream
     * Each will have an AnyPrimitive[] of data.
     */
    private final List<AnyPrimitive[]> data;
    
    public FreeFormData(String type, String id, @Nullable AnyPrimitive[] data) {
        // A single non-null row becomes a one-row list; a null row gives an empty stream rather
        // than a stream with one empty row.
        this(type, id, data != null ? Collections.singletonList(data) : null);
    }

    public FreeFormData(String type, String id, @Nullable List<AnyPrimitive[]> data) {
        Validate.notBlank(type, "The type must not be blank.");
        Validate.notBlank(id, "The id must not be blank.");
        this.type = type;
        this.id = id;
        // Null rows are dropped here, so a list of three rows with one null keeps two.
        this.data = data == null ? Collections.<AnyPrimitive[]> emptyList() : deepCopy(data);
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public List<AnyPrimitive[]> getData() {
        return deepCopy(data);
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder().append(type).append(id);
        for (AnyPrimitive[] row : this.data) {
            builder.append(row);
        }
        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FreeFormData)) {
            return false;
        }
        FreeFormData other = (FreeFormData) obj;
        // Checking sizes first keeps the indexed lookup below inside the other list's bounds.
        if (other.data.size() != this.data.size()) {
            return false;
        }
        EqualsBuilder builder = new EqualsBuilder().append(this.type, other.type).append(this.id, other.id);
        int i = 0;
        for (AnyPrimitive[] row : this.data) {
            // Rows are paired by position and compared element by element, so the same rows in a
            // different order are unequal.
            builder.append(row, other.data.get(i++));
        }
        return builder.isEquals();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FreeFormData [type=" + type + ", id=" + id + ", data=[");
        for (AnyPrimitive[] row : this.data) {
            // Rows are appended with no separator, so two rows print as [a][b] inside the outer
            // brackets.
            sb.append(Arrays.asList(row));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Copies the rows of the given list, dropping null rows.
     */
    private List<AnyPrimitive[]> deepCopy(List<AnyPrimitive[]> data) {
        List<AnyPrimitive[]> copy = new ArrayList<>(data.size());
        for (AnyPrimitive[] row : data) {
            if (row != null) {
                copy.add(Arrays.copyOf(row, row.length));
            }
        }
        return copy;
    }
}
