/*
 * Exposes the audit file persister through AuditFilePayloadExtension, building a new
 * AuditFilePayloadPersister on each call, which validates the path and may create parent
 * directories.
 */
package com.vmware.ph.client.common.audit;

import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.extension.AuditFilePayloadExtension;

public class PersisterFactory implements AuditFilePayloadExtension{

   @Override
   public PayloadAuditPersister getPersister(
         AuditFileConfig config,
         CdfSequenceSerializer.Source cdfSerializerSource) {
      return new AuditFilePayloadPersister(config, cdfSerializerSource);
   }
   
}
