package com.vmware.ph.upload.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Keeps the following upload information:
 * <ul>
 *    <li> the upload algorithm</li>
 *    <li> the URL protocol</li>
 *    <li> the URL host</li>
 *    <li> the URL port</li>
 *    <li> the user credentials</li>
 *    <li> upload chunk size in bytes</li>
 *    <li> the target file name, whether a folder should be created and the upload time window</li>
 * </ul>
 * The credentials are excluded from {@link #toString()}.
 */
public class UploadServerInfo {
   public UploadAlgorithm algorithm;
   public String urlProtocol;
   public String urlHost;
   public int urlPort;
   public String credentials;
   public long chunkSize;
   public String targetFileName;
   public boolean shouldCreateFolder;
   public UploadTimeWindow timeWindow;

   public UploadServerInfo() {
   }

   /**
    * Creates an upload server info with all possible information.
    */
   public UploadServerInfo(UploadAlgorithm algorithm, String urlProtocol, String urlHost,
                           int urlPort, String credentials, long chunkSize,
                           String targetFileName, boolean shouldCreateFolder,
                           UploadTimeWindow timeWindow) {
      this.algorithm = algorithm;
      this.urlProtocol = urlProtocol;
      this.urlHost = urlHost;
      this.urlPort = urlPort;
      this.credentials = credentials;
      this.chunkSize = chunkSize;
      this.targetFileName = targetFileName;
      this.shouldCreateFolder = shouldCreateFolder;
      this.timeWindow = timeWindow;
   }

   /**
    * The field is excluded by name. If credentials is renamed, this string must change too, or the
    * value will be printed.
    */
   @Override
   public String toString() {
      return ReflectionToStringBuilder.toStringExclude(this, new String[]{ "credentials" });
   }

   /**
    * equals and hashCode compare every field reflectively, including credentials and timeWindow.
    * Two infos match only if those field types define value-based equality. Because the fields are
    * public and mutable, editing an instance held in a hash set changes its hash.
    */
   @Override
   public boolean equals(Object o) {
      return EqualsBuilder.reflectionEquals(this, o);
   }

   @Override
   public int hashCode() {
      return HashCodeBuilder.reflectionHashCode(this);
   }
}
