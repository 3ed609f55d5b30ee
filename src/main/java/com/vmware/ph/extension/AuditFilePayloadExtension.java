/*
 * Defines an extension point that turns an audit file config and a serializer source into a
 * persister for audit records.
 */
package com.vmware.ph.extension;

import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.common.audit.PayloadAuditPersister;

/**
 * An interface for creating an extension that allows writing an audit log of the data being sent.
 */
public interface AuditFilePayloadExtension {
    
    PayloadAuditPersister getPersister(AuditFileConfig auditFileConfig, CdfSequenceSerializer.Source source);
}
