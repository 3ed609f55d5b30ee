/*
 * Defines the REST client contract: fetch a manifest, upload payload data in chunks marked by a
 * commit token, replace the proxy settings on a live client, and release its resources on close.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.common.net.ProxySettings;

import org.apache.http.entity.ContentProducer;

/**
 * Being AutoCloseable lets callers use try-with-resources. Its close declares no checked
 * exception, so callers need no catch block.
 */
public interface PhRestClient extends AutoCloseable {

    /**
     * Retrieves the manifest with the specified ID using REST.
     * 
     * @return The manifest
     */
    String getManifest(String manifestId, String sessionToken) throws PhClientConnectionException;

    /**
     * Sends the specified payload data to the specified endpoint.
     *
     * @param commitToken The commit token of the upload
     * @param mimeType The MIME type of the content that is being sent
     * @param content The content to be uploaded with this request
     * @param compressedContentLength Content length for the compressed content
     * @param isLastChunk Indicates whether this is the last chunk of data
     * @param checksum The checksum for the content
     *
     */
    void send(String commitToken, String mimeType, ContentProducer content, long compressedContentLength,
            boolean isLastChunk, String checksum) throws PhClientConnectionException;

    /**
     * Updates the instance with proxy settings
     */
    void setProxySettings(ProxySettings proxySettings);

    /**
     * Closes the client and its backing resources.
     */
    @Override
    public void close();
}
