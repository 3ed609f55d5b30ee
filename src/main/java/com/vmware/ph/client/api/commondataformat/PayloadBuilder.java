/*
 * Collects free-form streams and resources into two growing lists through chainable add calls,
 * then passes both lists to a PayloadImpl in build. Items keep the order they were added in, and
 * duplicates or null elements are kept as given.
 */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds {@link Payload} instances. Not thread safe.
 */
public class PayloadBuilder {

   private final List<FreeFormData> streams = new ArrayList<>();
   private final List<Resource> resources = new ArrayList<>();

   public PayloadBuilder add(FreeFormData... streams) {
      for(FreeFormData stream : streams) {
         this.streams.add(stream);
      }
      return this;
   }

   public PayloadBuilder add(Resource... resources) {
      for(Resource resource : resources) {
         this.resources.add(resource);
      }
      return this;
   }

   public PayloadBuilder addStreams(Collection<FreeFormData> streams) {
      this.streams.addAll(streams);
      return this;
   }

   public PayloadBuilder addResources(Collection<Resource> resources) {
      this.resources.addAll(resources);
      return this;
   }

   /**
    * The lists are never cleared, so a second build after more adds also contains every item added
    * before the first build.
    */
   public Payload build() {
      return new PayloadImpl(this.streams, this.resources);
   }
}
