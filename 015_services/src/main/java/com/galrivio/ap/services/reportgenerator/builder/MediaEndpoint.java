/*
 * Holds an http or https media endpoint, checked when it is built, and derives the bulk media URL
 * from its fields.
 */
package com.galrivio.ap.services.reportgenerator.builder;

public record MediaEndpoint(String protocol, String ip, String port, String username) {
    public MediaEndpoint(String protocol, String ip, String port, String username) {
        if (protocol == null || protocol.isBlank())
            throw new IllegalArgumentException("protocol must not be null or blank");
        // The protocol is matched without regard to case but stored as given, so "HTTPS" is
        // accepted and stays uppercase in the URL.
        if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https"))
            throw new IllegalArgumentException("protocol must be http or https");
        if (ip == null || ip.isBlank())
            throw new IllegalArgumentException("ip must not be null or blank");
        // A null or non-numeric port makes Integer.parseInt throw NumberFormatException, which is
        // itself an IllegalArgumentException; the port is stored as text, so "080" passes and
        // stays "080".
        if ((Integer.parseInt(port) <= 0 || Integer.parseInt(port) > 65535))
            throw new IllegalArgumentException("port must be between 1 and 65535");
        if (username == null || username.isBlank())
            throw new IllegalArgumentException("username must not be null or blank");

        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.username = username;
    }

    public String bulkMediaUrl() {
        // e.g. http://{ip}:{port}/2.0/media/{username}
        return protocol + "://" + ip + ":" + port + "/2.0/media/" + username;
    }
}
