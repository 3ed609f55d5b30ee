package com.vmware.ph.upload.model;

/**
 * The JSON body of the api server's answer to an upload request: the upload it has registered.
 */
public class UploadDetails {
   public String collectorId;
   public String uploadId;
   public long size;
}
