/*
 * Holds a fixed snapshot of a payload: a list of free-form data streams, a list of resources and
 * an optional collection id. The package-private constructors copy the caller's lists into
 * unmodifiable lists, and the getters hand those read-only lists out directly. Equality, hashing
 * and the text form come from reflection over the three fields.
 */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class PayloadImpl implements Payload {

    private final List<FreeFormData> freeform;
    
    private final List<Resource> resources;
    
    private final String collectionId;

    PayloadImpl(List<FreeFormData> streams,
            List<Resource> resources) {
        // Leaves the collection id null, and getCollectionId then returns null as is.
        this(streams, resources, null);
    }
    
    PayloadImpl(List<FreeFormData> streams,
            List<Resource> resources,
            String collectionId) {
        // A null list becomes an empty one, so getFreeforms never returns null; the copy is
        // shallow, so later changes to the caller's list are not seen, but the FreeFormData
        // elements are shared.
        ArrayList<FreeFormData> freeformCopy = (streams == null)
                ? new ArrayList<FreeFormData>(0)
                : new ArrayList<FreeFormData>(streams);
        this.freeform = Collections.unmodifiableList(freeformCopy);

        ArrayList<Resource> resourcesCopy = (resources == null)
                ? new ArrayList<Resource>(0)
                : new ArrayList<Resource>(resources);
        this.resources = Collections.unmodifiableList(resourcesCopy);
        this.collectionId = collectionId;
    }

    @Override
    public List<FreeFormData> getFreeforms() {
        return freeform;
    }

    @Override
    public List<Resource> getResources() {
        return this.resources;
    }

    @Override
    public String getCollectionId() {
        return collectionId;
    }

    @Override
    public int hashCode() {
        // Reflection covers all three fields, so two payloads with equal lists in the same order
        // and the same collection id hash and compare alike.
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
