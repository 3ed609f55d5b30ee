/*
 * Defines the REST client contract: fetch a manifest, send collected data, register an upload,
 * replace the proxy settings on a live client, and release its resources on close.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.model.UploadDetails;

import java.io.InputStream;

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
     * Sends the specified data of a collector to the server.
     *
     * @param collectorId The collector whose data is sent
     * @param instanceId The collector instance, may be null
     * @param data The content to be uploaded with this request
     * @param size The length of the content in bytes, -1 when it is unknown
     * @param compressed Indicates whether the content is gzip-compressed
     */
    void send(String collectorId, String instanceId, InputStream data, long size, boolean compressed)
            throws PhClientConnectionException;

    /**
     * Registers an upload of fileSize bytes under the given upload ID.
     *
     * @return The registered upload, or null when the upload ID is already taken
     */
    UploadDetails sendUploadRequest(String collectorId, String instanceId, String uploadId, long fileSize)
            throws PhClientConnectionException;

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
