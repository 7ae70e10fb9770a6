/*
 * Determines the client IP of a request, honouring X-Forwarded-For only when the direct peer
 * matches one of the trusted proxy ranges parsed at construction. resolve normalizes the peer
 * address and returns it as is for untrusted peers. Behind a trusted proxy it walks the header
 * from the right, skipping addresses that are themselves trusted proxies.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.stereotype.Component;

@Component
public class ApLoginIPResolver {

    private static final Logger logger = LoggerFactory.getLogger(ApLoginIPResolver.class);
    private final List<IpAddressMatcher> trustedMatchers;
    private static final String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";

    /**
     * Matchers are built once into an unmodifiable list; an invalid entry is logged and dropped
     * rather than failing startup.
     */
    public ApLoginIPResolver(@Value("${trusted_proxies:''}") String trustedProxiesCsv) {
        this.trustedMatchers = List.copyOf(parseTrustedProxies(trustedProxiesCsv));
    }

    private List<IpAddressMatcher> parseTrustedProxies(String trustedProxiesCsv) {
        List<IpAddressMatcher> matchers = new ArrayList<>();
        Arrays.stream(trustedProxiesCsv.split("\\s*,\\s*"))
                .filter(s -> !s.isBlank())
                .forEach(cidr -> {
                    try {
                        matchers.add(new IpAddressMatcher(cidr.trim()));
                    } catch (IllegalArgumentException e) {
                        logger.warn("Invalid trusted proxy CIDR ignored: {}", cidr);
                    }
                });
        return matchers;
    }

    public String resolve(HttpServletRequest request) {
        String remoteAddr = normalizeIp(request.getRemoteAddr());
        if (remoteAddr == null) {

            return null;
        }

        if (!isTrustedProxy(remoteAddr)) {
            return remoteAddr;
        }

        String xff = request.getHeader(HEADER_X_FORWARDED_FOR);
        if (isValidHeaderValue(xff)) {
            String clientIp = getClientIPFromHeader(xff);
            if (clientIp != null) {
                logger.error("x forward for");
                return clientIp;
            }
        }

        return remoteAddr;
    }

    private String getClientIPFromHeader(String headerValue) {
        String[] ips = headerValue.split(",");
        // From the right: each trusted proxy appends the address it saw, while the entries to the
        // left of them come from the client
        for (int i = ips.length - 1; i >= 0; i--) {
            String normalized = normalizeIp(ips[i].trim());
            if (isValidIp(normalized) && !isTrustedProxy(normalized)) {
                return normalized;
            }
        }

        // Reached only when no valid entry is outside the trusted ranges; then the leftmost valid
        // address is used, or null if none parses.
        for (String ip : ips) {
            String normalized = normalizeIp(ip.trim());
            if (isValidIp(normalized)) {
                return normalized;
            }
        }

        return null;
    }

    private boolean isTrustedProxy(String ip) {
        try {
            // An address the matchers cannot parse raises IllegalArgumentException, which is
            // treated as not trusted.
            return trustedMatchers.stream().anyMatch(m -> m.matches(ip));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private boolean isValidHeaderValue(String value) {
        return value != null && !value.isBlank() && !"unknown".equalsIgnoreCase(value);
    }

    private String normalizeIp(String ip) {
        if (ip == null || ip.isBlank()) {
            return null;
        }
        ip = ip.trim();
        if ("::1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip)) {
            return "127.0.0.1";
        }
        if (ip.toLowerCase().startsWith("::ffff:")) {
            return ip.substring(7);
        }
        return ip;
    }

    private boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        try {
            // A literal address is parsed without any lookup; any other string is resolved as a
            // host name, and any failure counts as invalid.
            InetAddress.getByName(ip);
            return true;
        } catch (Exception e) {
            logger.error("Invalid IP address received: '{}'", ip, e);
            return false;
        }
    }
}
