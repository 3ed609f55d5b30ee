/*
 * Supplies the proxy-vole library with a ProxySelector built from a PAC script whose URL comes
 * from a PacScriptDiscoverer. getProxySelector calls createWpadSelector only while no selector is
 * cached, so a null result (no script found) is not cached and later calls run discovery again. A
 * script that was found but can't be turned into a selector raises WpadException, which is
 * rethrown as the ProxyException the strategy interface allows.
 */
package com.vmware.ph.client.common.extensions.ps.discovery.wpad;

import com.github.markusbernhardt.proxy.ProxySearchStrategy;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.github.markusbernhardt.proxy.util.ProxyUtil;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.exceptions.WpadException;

import java.net.ProxySelector;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WpadProxySearchStrategy implements ProxySearchStrategy {

    private final static Logger log = LoggerFactory.getLogger(WpadProxySearchStrategy.class);

    private final PacScriptDiscoverer pacScriptDiscoverer;
    /**
     * Null until a selector has been built, and remains null after a discovery that finds no
     * script.
     */
    private ProxySelector proxySelector = null;

    public WpadProxySearchStrategy(PacScriptDiscoverer pacScriptDiscoverer) {
        this.pacScriptDiscoverer = pacScriptDiscoverer;
    }

    @Override
    public ProxySelector getProxySelector() throws ProxyException {
        if (proxySelector == null) {
            try {
                // The selector is created lazily and cached once it has
                // been created.
                proxySelector = createWpadSelector();
            } catch (WpadException e) {
                // ProxySearchStrategy.getProxySelector may only throw ProxyException, so the
                // WpadException is wrapped with its cause kept.
                throw new ProxyException("Couldn't create WPAD selector.", e);
            }
        }

        return proxySelector;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    private ProxySelector createWpadSelector() throws WpadException {

        log.debug("Creating WPAD selector.");

        // Returns null when no PAC script is found and throws
        // WpadException when a found PAC script can't be parsed.
        ProxySelector result = null;

        URL pacScriptUrl = pacScriptDiscoverer.discoverPacScript();

        if (pacScriptUrl != null) {
            log.debug("Found available PAC script on the network.");
            // A null selector from ProxyUtil for a script that is known to exist is treated as a
            // parse failure, not as a missing script.
            result = ProxyUtil.buildPacSelectorForUrl(pacScriptUrl.toString());
            if (result != null) {
                return result;
            }
            throw new WpadException("Couldn't parse PAC script.");
        }

        log.debug("No PAC script found on the network.");
        return null;
    }
}
