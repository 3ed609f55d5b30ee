/*
 * Identifies a collector by a required id and an optional instance id, both checked once at
 * construction and fixed afterwards; equality, hashing and the text form come from reflection over
 * both fields, so two collectors match only when both ids match.
 */
package com.vmware.ph.client.api.commondataformat.dimensions;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Immutable;
import com.vmware.ph.client.api.commondataformat.Nullable;
import com.vmware.ph.client.api.util.PhValidate;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Immutable
public class Collector {

    @Governed.Value
    private final String collectorId;

    @Governed.Format
    private final String collectorInstanceId;
    
    public Collector(String collectorId, String collectorInstanceId) {
        PhValidate.notNull(collectorId, "collectorId");
        // Rejects a null, empty or whitespace-only id such as " " by throwing, so getCollectorId
        // never returns a blank value.
        Validate.notBlank(collectorId, "Please provide a non-blank collectorId.");
        this.collectorId = collectorId;
        // The instance id is not checked and may be null, as the getter's annotation states.
        this.collectorInstanceId = collectorInstanceId;
    }

    public String getCollectorId()
    {
        return collectorId;
    }

    @Nullable
    public String getCollectorInstanceId()
    {
        return collectorInstanceId;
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
}
