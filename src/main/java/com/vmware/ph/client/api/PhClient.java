package com.vmware.ph.client.api;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Id;
import com.vmware.ph.client.api.commondataformat.Nullable;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.Future;

/**
 * Client API for uploading data and payloads.
 */
public interface PhClient extends AutoCloseable {
   /**
    * Uploads data asynchronously
    *
    * @return Future object referring to the upload
    */
   public Future<?> upload(String productId,
                           @Nullable String description,
                           String collectedId,
                           URL dataUrl);

   /**
    * Uploads data asynchronously
    *
    * @return Future object referring to the upload
    */
   public Future<?> upload(String productId,
                           @Nullable String description,
                           String collectedId,
                           File dataFile);

   /**
    * Connection failures are declared as a checked exception here. The upload methods declare
    * none, so their checked failures can show only through the returned Future.
    */
   public String getManifest(String targetUrn, String version) throws PhClientConnectionException;

   /**
    * Can fail at once with a connection exception as well as later through the returned Future.
    */
   public Future<?> sendPayload(Payload payload,
                                PayloadEnvelope envelope,
                                @Governed.Format @Id.Scope.Universe String resource)
         throws PhClientConnectionException;

   /**
    * Adds the CdfAble objects
    */
   void add(Collection<? extends CdfAble> cdfs);

   /**
    * Adds the CdfAble objects
    */
   void add(CdfAble... cdfs);

   // Narrows AutoCloseable.close() so that it throws no checked exception.
   @Override
   public void close();

}
