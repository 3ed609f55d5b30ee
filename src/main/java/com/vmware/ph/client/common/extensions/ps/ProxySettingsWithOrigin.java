/*
 * Proxy settings that also carry the source they came from, marked transient so Java serialization
 * skips it.
 */
package com.vmware.ph.client.common.extensions.ps;

import com.vmware.ph.common.net.ProxySettings;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ProxySettingsWithOrigin extends ProxySettings{

   /**
    * Null when built with the no-argument constructor.
    */
   private final transient String source;

   public ProxySettingsWithOrigin(){
      source=null;
   }

   public ProxySettingsWithOrigin(String hostname,int port, String username,String password, String source){
      super(hostname,port,username,password);

      this.source=source;
   }

   public String getOrigin(){
      return source;
   }

   @Override
   public String toString(){
      ReflectionToStringBuilder reflectionToStringBuilder = new ReflectionToStringBuilder(this,ToStringStyle.SHORT_PREFIX_STYLE);
      // Appended by hand because the reflective builder skips transient fields by default.
      reflectionToStringBuilder.append("source",source);
      // Keeps any field named password out of the text.
      reflectionToStringBuilder.setExcludeFieldNames("password");
      return reflectionToStringBuilder.toString();
   }
}
