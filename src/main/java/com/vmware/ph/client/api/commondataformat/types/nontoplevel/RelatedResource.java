/*
 * Holds one named relation to a resource as an immutable pair of strings, both checked at
 * construction. Equality, hashing and the string form all come from reflection over the instance
 * fields, so a new field would join all three without further code.
 */
package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Immutable;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Immutable
public class RelatedResource {

   /**
    * A shared zero-length array; having no elements, it has nothing that can be changed.
    */
   public static final RelatedResource[] EMPTY_ARRAY = new RelatedResource[] {};

   @Governed.Value
   private final String nameOfRelation;

   @Governed.Format
   private final String resourceId;


   public RelatedResource(
         String nameOfRelation,
         String resourceId) {
      // Validate.notBlank throws NullPointerException on null and IllegalArgumentException on
      // empty or whitespace-only text, so instances never hold blank values.
      Validate.notBlank(nameOfRelation, "nameOfRelation must not be blank.");
      Validate.notBlank(resourceId, "resourceId must not be blank.");
      this.nameOfRelation = nameOfRelation;
      this.resourceId = resourceId;
   }


   public String getNameOfRelation() {
      return nameOfRelation;
   }


   public String getResourceId() {
      return resourceId;
   }


   @Override
   public int hashCode() {
      return HashCodeBuilder.reflectionHashCode(this);
   }


   @Override
   public boolean equals(Object obj) {
      // Fields are compared one by one, so two instances with equal relation names and resource
      // ids are equal.
      return EqualsBuilder.reflectionEquals(this, obj);
   }


   @Override
   public String toString() {
      ReflectionToStringBuilder builder = new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
      builder.setExcludeFieldNames("EMPTY_ARRAY");
      return builder.toString();
   }
}
