/*
 * Builds an uploader for a described upload server, choosing the implementation from the server's
 * upload algorithm. Only JSCAPE_REST_v8 is handled. For it, UploaderImpl is given the server's
 * protocol, host, port, chunk size and parsed credentials, plus the caller's proxy, progress
 * listener, resume limit and connection settings. Any other algorithm throws Bug.
 */
package com.vmware.ph.client.upload.impl;

import com.vmware.ph.client.upload.impl.http.js8.UploaderImpl;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.upload.AbstractUploader;
import com.vmware.ph.upload.TransferProgressListener;
import com.vmware.ph.upload.Uploader;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.model.UploadAlgorithm;
import com.vmware.ph.upload.model.UploadServerInfo;

import org.apache.http.auth.UsernamePasswordCredentials;

public class UploaderFactory implements UploaderAbstractFactory
{
   @Override
   public Uploader buildUploader(
      UploadServerInfo serverInfo,
      ProxySettings proxySettings,
      TransferProgressListener progressListener, int maxResumesBeforeFailure,
      HttpConnectionConfig connectionConfig)
   {
      UploadAlgorithm alg = serverInfo.algorithm;
      // Apache HttpClient's string constructor splits the credentials at the first colon into user
      // name and password.
      UsernamePasswordCredentials creds =
         new UsernamePasswordCredentials(serverInfo.credentials);
      // An empty prefix is always passed, so uploads go without a deployment-type folder prefix.
      String deploymentTypeFolderPrefix = "";

      // A null algorithm makes the switch throw a NullPointerException before the default case is
      // reached.
      switch (alg)
      {
         case JSCAPE_REST_v8:
            AbstractUploader u;
            u = new UploaderImpl(
               serverInfo.urlProtocol,
               serverInfo.urlHost,
               serverInfo.urlPort,
               creds.getUserName(),
               creds.getPassword(),
               serverInfo.chunkSize,
               proxySettings,
               deploymentTypeFolderPrefix,
               progressListener,
               maxResumesBeforeFailure,
               connectionConfig);
            return u;

         default:
            throw new Bug("Algorithm " + alg + " is not implemented.");
      }
   }
}
