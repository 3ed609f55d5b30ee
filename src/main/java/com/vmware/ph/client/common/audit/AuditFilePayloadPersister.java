/*
 * Writes CDF payloads and single CdfAble items to a rolling audit file. The constructor checks the
 * configured path once, refusing a directory and creating missing parent directories. Each persist
 * call then locks on the class, opens a fresh LoggerWriter for the config, wraps it in a
 * serializer from the injected source, and serializes. The writer is closed in a finally block so
 * the file handler is released even when serialization fails. The two static factory fields are
 * shared by every instance and read on each call, so replacing them affects all persisters.
 */
package com.vmware.ph.client.common.audit;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.common.audit.exception.InvalidFilePathException;
import com.vmware.ph.common.ThreadSafe;
import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.common.audit.PayloadAuditPersister;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of PayloadAuditPersister that persists CDF Payloads in files.
 */
@ThreadSafe
public class AuditFilePayloadPersister implements PayloadAuditPersister {

   private static final Logger log = LoggerFactory.getLogger(AuditFilePayloadPersister.class);

   /**
    * In order to unit test AuditFilePayloadPersister, one has to be able to
    * provide instances of the class java.util.logging.FileHandler in a
    * specific order. This is not possible so long as AuditFilePayloadPersister
    * uses the new operator to create FileHandler objects. For that purpose the
    * AuditFilePayloadPersister uses a LoggerWriterFactory field which is package
    * private and can easily be set by unit tests. This is a static field and
    * should be initialized prior to any usages of any
    * AuditFilePayloadPersister objects.
    */
   static LoggerWriterFactory loggerWriterFactory = new LoggerWriterFactory();

   /**
    * In order to unit test AuditFilePayloadPersister, one has to be able to
    * prepare java.io.File objects in a specific way before the constructor of
    * AuditFilePayloadPersister performs checks on the already prepared
    * java.io.File instances. The single ability under tests to creation of a
    * java.io.File is by calling the constructor. To improve testability a
    * Function object can be injected in the AuditFilePayloadPersister class
    * while under test so that java.io.File instances can be altered in any
    * desired way. This is the Function object used for creation of
    * java.io.File instances. Under test it can by replaced by a custom
    * implementation of Function.
    */
   static Function<String, File> fileFactory = File::new;
   
   private final AuditFileConfig config;
   
   private final CdfSequenceSerializer.Source cdfSeqSerializerInstantiator;

   /**
    * The serializer source is stored before config is checked. A null config throws from
    * Validate.notNull, and a blank or directory path throws from validateFilePath, so an instance
    * with such a path is never returned.
    */
   public AuditFilePayloadPersister(AuditFileConfig config, CdfSequenceSerializer.Source serializerSource) {
      this.cdfSeqSerializerInstantiator = serializerSource;
      Validate.notNull(config);

      this.config = config;
      validateFilePath(config.getFilePath());
   }

   @Override
   public void persistPayload(Payload payload) throws IOException {
      // Locking on the class rather than the instance serializes writes across all persisters,
      // since each call opens its own file handler on the possibly shared audit file and closes it
      // before the next call may start.
      synchronized (AuditFilePayloadPersister.class) {
         final LoggerWriter writer = loggerWriterFactory.createLoggerWriter(config);
         try {
            final CdfSequenceSerializer seqSerializer
                    = cdfSeqSerializerInstantiator.create(writer);
            CdfSequenceSerializer.serialize(payload, seqSerializer);
         } finally {
            writer.close();
         }
      }

   }

   @Override
   public void persistCdfAble(CdfAble cdf) throws IOException {
      synchronized (AuditFilePayloadPersister.class) {
         final LoggerWriter writer = loggerWriterFactory.createLoggerWriter(config);
         try {
            final CdfSequenceSerializer seqSerializer
                    = cdfSeqSerializerInstantiator.create(writer);
            seqSerializer.write(cdf);
            // The serializer is closed before the writer so its trailing output reaches the
            // writer's buffer and is published when the writer closes.
            seqSerializer.close();
         } finally {
            writer.close();
         }
      }
   }

   /**
    * A blank path fails via Validate.notBlank, and an existing directory fails with
    * InvalidFilePathException. A path that does not exist yet is accepted.
    */
   static void validateFilePath(String filePath) {
      Validate.notBlank(filePath, "filePath should not be blank.");
      log.debug("validating path to audit file : " + filePath);
      final File file = fileFactory.apply(filePath);
      if (file.isDirectory()) {
         throw new InvalidFilePathException("The provided audit filePath " + filePath
                 + " exists but is a directory when it should be a file. As a result"
                 + " the audit functionality cannot work properly."
                 + " A workaround is to delete the directory that coincides with the"
                 + " provided filePath.");
      }
      createParentDirectories(file);
   }

   private static void createParentDirectories(File file) {
      // There may be non-existing parent directories of the audit file.
      // This is OK. For example if the audit file path is /a/b/c/d/e/f/g/h.txt and only the
      // directory /a/b/c exists, then the directories d/e/f/g/ are automatically created before
      // creating the file h.txt.
      final File parent = file.getParentFile();
      // A bare file name such as audit.txt has no parent, so nothing is created and the path
      // resolves against the working directory.
      if (parent != null) {
         if (!parent.exists()) {
            // A false result from mkdirs is treated as fatal: the error is logged and
            // InvalidFilePathException is thrown, so construction fails.
            final boolean parentDirsCreated = parent.mkdirs();
            if (!parentDirsCreated) {
               final String message = "The parent directories of the audit file "
                       + file.getAbsolutePath()
                       + " cannot be created. As a result the audit operation cannot succeed."
                       + " A workaround can be to create the parent directories manually and "
                       + "try again.";
               log.error(message);
               throw new InvalidFilePathException(message);
            }
         }
      }
   }
   
   /**
    * Isolates the creation of LoggerWriter so the static loggerWriterFactory can be swapped; each
    * call opens a new FileHandler through the LoggerWriter constructor.
    */
   static class LoggerWriterFactory {
      
      public LoggerWriter createLoggerWriter(AuditFileConfig config)
            throws SecurityException, IOException {
         return new LoggerWriter(config);
      }
      
   }

}
