/*
 * Describes how to reach a server: through the proxy at scheme://hostname:port, with optional
 * credentials, or directly when there is no hostname. The preferred authentication schemes are the
 * only value that can change. Equality, hashing and the text form come from reflection; the text
 * form leaves the password out.
 */
package com.vmware.ph.common.net;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.client.config.AuthSchemes;

public class ProxySettings implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * HttpClient's authentication schemes, in the order that HttpClient prefers them.
    */
   public static final Collection<String> DEFAULT_PROXY_AUTHENTICATION_SCHEMES =
      Collections.unmodifiableList(Arrays.asList(AuthSchemes.SPNEGO, AuthSchemes.KERBEROS,
         AuthSchemes.NTLM, AuthSchemes.DIGEST, AuthSchemes.BASIC));

   /**
    * Settings for a direct connection. Declared after the default schemes, which it reads.
    */
   public static final ProxySettings NO_PROXY = new ProxySettings();

   private final String scheme;
   private final String hostname;
   private final int port;
   private final String username;
   private final String password;
   private Collection<String> proxyAuthenticationSchemes = DEFAULT_PROXY_AUTHENTICATION_SCHEMES;

   public ProxySettings() {
      this(null, null, -1, null, null);
   }

   public ProxySettings(String hostname, int port, String username, String password) {
      this("http", hostname, port, username, password);
   }

   public ProxySettings(String scheme, String hostname, int port, String username, String password) {
      this.scheme = scheme;
      this.hostname = hostname;
      this.port = port;
      this.username = username;
      this.password = password;
   }

   public String getScheme() {
      return scheme;
   }

   public String getHostname() {
      return hostname;
   }

   public int getPort() {
      return port;
   }

   public String getUsername() {
      return username;
   }

   public String getPassword() {
      return password;
   }

   public Collection<String> getProxyAuthenticationSchemes() {
      return proxyAuthenticationSchemes;
   }

   public void setProxyAuthenticationSchemes(Collection<String> proxyAuthenticationSchemes) {
      this.proxyAuthenticationSchemes = proxyAuthenticationSchemes;
   }

   @Override
   public int hashCode() {
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public boolean equals(Object obj) {
      return EqualsBuilder.reflectionEquals(this, obj);
   }

   @Override
   public String toString() {
      ReflectionToStringBuilder reflectionToStringBuilder =
         new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
      reflectionToStringBuilder.setExcludeFieldNames("password");
      return reflectionToStringBuilder.toString();
   }
}
