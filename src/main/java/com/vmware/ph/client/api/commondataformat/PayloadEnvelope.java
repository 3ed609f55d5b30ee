/*
 * Wraps the collector that a payload comes from together with the time, in milliseconds, at which
 * the envelope was created. Both are fixed at construction; equality, hashing and the text form
 * come from reflection over both fields.
 */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.util.PhValidate;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Immutable
public class PayloadEnvelope implements CdfAble {

    private final Collector collector;

    private final long timestamp;

    public PayloadEnvelope(Collector collector) {
        PhValidate.notNull(collector, "collector");
        this.collector = collector;
        this.timestamp = System.currentTimeMillis();
    }

    public Collector getCollector() {
        return collector;
    }

    public long getTimestamp() {
        return timestamp;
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
