package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.List;

/**
 * A family of {@link CdfAble} objects transported together in a single package.
 */
public interface Payload {

   /**
    * @return streams contained in this payload. Must never return null.
    */
   List<FreeFormData> getFreeforms();

   /**
    * @return Resources contained in the payload. Must never return null.
    */
   List<Resource> getResources();

   /**
    * @return the id of the collection this payload belongs to, or null when it has none.
    */
   String getCollectionId();

}
