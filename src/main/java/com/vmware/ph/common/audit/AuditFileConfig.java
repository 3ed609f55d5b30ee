/*
 * Holds the settings for an audit log file: its path, whether rotation is on, the size limit that
 * triggers rotation and how many rotated files to keep. Every value is checked once in the
 * constructor and stored in final fields, so an instance that exists is always valid and never
 * changes.
 */
package com.vmware.ph.common.audit;

import org.apache.commons.lang3.Validate;

/**
 * Configuration settings for the audit log file
 */
public class AuditFileConfig {
   private final String filePath;
   private final boolean enableRotation;
   private final int maxFileSizeBytes;
   private final int maxHistory;

   /**
    * @param filePath The path of the audit log file
    * @param enableRotation Indicates whether rotation of the audit log file should be enabled
    * @param maxFileSizeBytes Maximum file size for rotation
    * @param maxHistory The number of rotated log files to keep
    */
   public AuditFileConfig(String filePath, boolean enableRotation, int maxFileSizeBytes, int maxHistory) {
      // Checks run before any field is assigned, so bad input throws and no half-built object
      // escapes. Validate.notBlank throws NullPointerException for null and
      // IllegalArgumentException for empty or whitespace-only paths.
      Validate.notBlank(filePath, "Please provide not blank path to audit file.");
      // Size and history are checked even when rotation is disabled, so callers must pass positive
      // values in that case too.
      validateFileSizeBytes(maxFileSizeBytes);
      validateMaxHistory(maxHistory);
      this.filePath          = filePath;
      this.enableRotation    = enableRotation;
      this.maxFileSizeBytes  = maxFileSizeBytes;
      this.maxHistory        = maxHistory;
   }
   
   /**
    * @return The path of the audit log file
    */
   public String getFilePath() {
      return filePath;
   }

   /**
    * @return Indicates whether audit log file rotation should be performed
    */
   public boolean isEnableRotation() {
      return enableRotation;
   }

   /**
    * @return Maximum file size for rotation
    */
   public int getMaxFileSizeBytes() {
      return maxFileSizeBytes;
   }

   /**
    * @return The number of archived log files to keep
    */
   public int getMaxHistory() {
      return maxHistory;
   }
   
   private void validateMaxHistory(int maxHistory) {
      validatePositiveInteger(maxHistory, "The provided maxHistory value " + maxHistory + " is not positive. " +
            "As a result the audit roration policy is in ivalid state and the audit feature cannot work. Please provide positive value.");
   }

   private void validateFileSizeBytes(int maxFileSizeBytes) {
      validatePositiveInteger(maxFileSizeBytes, "The provided maxFileSizeBytes value  " + maxFileSizeBytes + " is not positive. "
            + "As a result the audit rotation policy is in invalid state and the audit feature cannot work. Please provide positive value.");
   }

   /**
    * Zero counts as invalid. For example, a maxHistory of 0 fails the test 0 <= 0 and throws
    * IllegalArgumentException carrying the given message.
    */
   private void validatePositiveInteger(int number, String message) {
      if (number <= 0) {
         throw new IllegalArgumentException(message);
      }
   }
}
