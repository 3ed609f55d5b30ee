/*
 * Defines the contract for writing audit records of outgoing data, with a shared no-op instance
 * for when auditing is off.
 */
package com.vmware.ph.common.audit;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.common.ThreadSafe;

import java.io.IOException;

@ThreadSafe
public interface PayloadAuditPersister {
   /**
    * A stateless instance whose methods ignore their argument and never throw, so callers can
    * always call it without a null check.
    */
   PayloadAuditPersister NO_AUDIT = new PayloadAuditPersister() {

      @Override
      public void persistPayload(Payload payload) throws IOException {
         //No audit
      }

      @Override
      public void persistCdfAble(CdfAble cdf) throws IOException {
         //No audit
      }
   };

   void persistPayload(Payload payload) throws IOException;
   void persistCdfAble(CdfAble cdf) throws IOException;
}
