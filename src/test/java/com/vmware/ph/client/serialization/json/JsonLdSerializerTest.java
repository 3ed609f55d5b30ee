/*
 * Checks that JsonLdSerializer writes a resource's relations even when the resource has null
 * attributes. The relation "vm.On_Host" is expected under the lowercase key "vm.on_host", with the
 * related id as its value.
 */
package com.vmware.ph.client.serialization.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;

import java.io.StringWriter;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class JsonLdSerializerTest {

   @Test
   void relationsAreWrittenForAResourceWithoutAttributes() throws Exception {
      StringWriter out = new StringWriter();
      try (JsonLdSerializer serializer = new JsonLdSerializer(out, false)) {
         serializer.write(new Resource("vc.vm", "vm-1", null,
               new RelatedResource[] { new RelatedResource("vm.On_Host", "host-1") }));
      }
      assertEquals("host-1", new JSONArray(out.toString()).getJSONObject(0).get("vm.on_host"));
   }
}
