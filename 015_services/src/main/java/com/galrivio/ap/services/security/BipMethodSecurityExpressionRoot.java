/*
 * Expression root for Spring method security, providing the custom checks that security
 * expressions can call. These are MQTT enablement with an optional HMAC signature check on the
 * current request, loopback origin, OAuth2 scopes, license features, and authority checks where
 * FULL_ACCESS overrides everything. Some checks also honor a guest setting. The filter and return
 * objects are stored for Spring's pre/post filtering and post-authorization.
 */
package com.galrivio.ap.services.security;

import com.galrivio.ap.components.license.service.IGuestAccessControlService;
import com.galrivio.ap.components.license.service.ILicenseFeatureService;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;
import com.galrivio.ap.security.crypto.hmac.HmacSignature;
import com.galrivio.ap.security.crypto.hmac.RuntimeSecret;
import com.galrivio.ap.services.mqttclient.service.IMqttClientBipService;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BipMethodSecurityExpressionRoot extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {

    private final ILicenseFeatureService licenseService;
    /**
     * Starts from the constructor flag and is overwritten on each `isMqttEnabled` call whenever
     * the service reports a non-null value.
     */
    private final AtomicBoolean mqttEnabled;
    private final IGuestAccessControlService guestAccessControl;
    /**
     * Null when built with the four-argument constructor; `isMqttEnabled` then skips both the
     * service override and the signature check.
     */
    private IMqttClientBipService mqttClientBipService;
    private Object filterObject;
    private Object returnObject;

    public BipMethodSecurityExpressionRoot(
            Authentication authentication,
            ILicenseFeatureService licenseService,
            Boolean mqttEnabled,
            IGuestAccessControlService guestAccessControl) {

        super(authentication);
        this.mqttEnabled = new AtomicBoolean(false);
        this.licenseService = licenseService;
        // The argument must be non-null, because `set` unboxes it.
        this.mqttEnabled.set(mqttEnabled);
        this.guestAccessControl = guestAccessControl;
    }

    public BipMethodSecurityExpressionRoot(
            Authentication authentication,
            ILicenseFeatureService licenseService,
            Boolean mqttEnabled,
            IGuestAccessControlService guestAccessControl,
            IMqttClientBipService mqttClientBipService) {

        this(authentication, licenseService, mqttEnabled, guestAccessControl);

        this.mqttClientBipService = mqttClientBipService;
    }

    /**
     * True only when the flag is on and, if the service reports the MQTT APIs as secured, the
     * current request also carries a valid signature.
     */
    public boolean isMqttEnabled() {
        if (!ObjectUtils.isEmpty(this.mqttClientBipService) && this.mqttClientBipService.getIsMqttEnabled() != null) {
            this.mqttEnabled.set(this.mqttClientBipService.getIsMqttEnabled());
        }
        boolean isValidRequest = true;
        if (!ObjectUtils.isEmpty(this.mqttClientBipService) && this.mqttClientBipService.getIsMqttApisSecured()) {
            isValidRequest = isValidMqttRequest();
        }
        return this.mqttEnabled != null
                ? this.mqttEnabled.get() && isValidRequest
                : false;
    }

    /**
     * Needs all three headers and a bound request. The canonical string joins method, path with
     * query, timestamp and body, and it is verified against the runtime secret. The timestamp must
     * also lie within 300 seconds of now.
     */
    private boolean isValidMqttRequest() {

        ServletRequestAttributes attrs = (ServletRequestAttributes)
                RequestContextHolder.getRequestAttributes();

        if (attrs == null) return false;

        HttpServletRequest request = attrs.getRequest();

        String clientId = request.getHeader("X-Client-Id");
        String timestamp = request.getHeader("X-Timestamp");
        String signature = request.getHeader("X-Signature");

        if (clientId == null || timestamp == null || signature == null) {
            return false;
        }

        String method = request.getMethod();
        // The query string is signed with the path, as the client signs it.
        String path = request.getQueryString() == null ? request.getRequestURI()
                : request.getRequestURI() + "?" + request.getQueryString();
        // The body is read from a request attribute; when it is absent the signature must cover an
        // empty body.
        String body = (String) request.getAttribute("cachedRequestBody");
        if (body == null) body = "";

        String canonical = HmacSignature.buildCanonicalString(
                method, path, timestamp, body
        );

        boolean valid = HmacSignature.verify(
                canonical,
                RuntimeSecret.get(),
                signature
        );
        if (!isTimestampValid(timestamp)) {
            return false;
        }
        return valid;
    }

    /**
     * The timestamp must parse with `Instant.parse`, as an ISO-8601 instant such as one ending in
     * "Z"; an offset of 300 seconds either way passes, 301 fails, and unparseable text fails.
     */
    private boolean isTimestampValid(String timestamp) {
        try {
            Instant ts = Instant.parse(timestamp);
            Instant now = Instant.now();
            long span = Math.abs(Duration.between(ts, now).toSeconds());
            return span <= 300; // 5 min window
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when no request is bound to the thread; otherwise it compares the remote
     * address with the IPv4 loopback and two spellings of the IPv6 loopback.
     */
    public boolean isLocalRequest() {
        ServletRequestAttributes attrs = (ServletRequestAttributes)
                RequestContextHolder.getRequestAttributes();

        if (attrs == null) {
            return true;
        }

        HttpServletRequest req = attrs.getRequest();
        String ip = req.getRemoteAddr();

        return "127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip);
    }

    /**
     * Matches whole scope names, whether the token holds them as a list or as space-separated
     * text, so asking for "read" does not match "read_all".
     */
    public boolean hasScope(String scope) {

        // Only `OAuth2AuthenticationDetails` are checked, and any other details type yields false.
        // A missing "scope" key becomes "", which splits to a single empty entry.
        Object details = SecurityContextHolder.getContext().getAuthentication().getDetails();
        if (details instanceof OAuth2AuthenticationDetails) {
            OAuth2AuthenticationDetails oauthDetails = (OAuth2AuthenticationDetails) details;
            LinkedHashMap<String, Object> decodedDetails = (LinkedHashMap<String, Object>) oauthDetails.getDecodedDetails();
            Object scopes = decodedDetails.getOrDefault("scope", "");
            // For "read write" the list is ["read", "write"], so "read" matches and "re" does not.
            return (scopes instanceof Collection ? (Collection<?>) scopes
                    : Arrays.asList(scopes.toString().split(" "))).contains(scope);
        }
        return false;
    }

    /**
     * "CONFIG_LICENSE" skips the license validity check but still needs the feature itself; every
     * other feature needs both a valid license and the feature.
     */
    public boolean hasLicenseFeature(String feature) {
        boolean isValidLicense;
        if (feature.equals("CONFIG_LICENSE")) {
            isValidLicense = true;
        } else {
            isValidLicense = licenseService.isValid();
        }
        if (isValidLicense) {
            return licenseService.hasFeature(feature);
        }
        return false;
    }

    /**
     * FULL_ACCESS grants everything; otherwise any one listed authority suffices, and a null or
     * empty list yields false.
     */
    public boolean hasAnyAccess(String... featureAccess) {
        if (hasAuthority("FULL_ACCESS")) return true;
        if (!ArrayUtils.isEmpty(featureAccess)) {
            for (String feature : featureAccess) {
                if (hasAuthority(feature)) return true;
            }
        }
        return false;
    }

    /**
     * FULL_ACCESS grants everything; otherwise every listed authority is needed, and a null or
     * empty list yields true.
     */
    public boolean hasAllAccess(String... featureAccess) {
        if (hasAuthority("FULL_ACCESS")) return true;
        if (!ArrayUtils.isEmpty(featureAccess)) {
            for (String feature : featureAccess) {
                if (!hasAuthority(feature)) return false;
            }
        }
        return true;
    }

    public boolean hasAnyAccessOrGuest(String... featureAccess) {
        // The setting defaults to "false"; when it reads "true" (any case) every caller passes,
        // and otherwise the authority check decides.
        String guestEnabled = ApLoginUtility.getSettingValueByKey("isGuestEnabled", "false");
        if (!StringUtils.isEmpty(guestEnabled)) {
            return (Boolean.valueOf(guestEnabled)) || hasAnyAccess(featureAccess);
        }
        return hasAnyAccess(featureAccess);
    }

    public boolean hasAllAccessOrGuest(String... featureAccess) {
        String guestEnabled = ApLoginUtility.getSettingValueByKey("isGuestEnabled", "false");
        if (!StringUtils.isEmpty(guestEnabled)) {
            return (Boolean.valueOf(guestEnabled)) || hasAllAccess(featureAccess);
        }
        return hasAllAccess(featureAccess);
    }

    /**
     * A guest setting of "true" does not grant everything here; `guestAccessControl` decides per
     * feature, and the caller's own authorities still count.
     */
    public boolean hasAnyAccessOrGuestAccess(String... featureAccess) {
        String guestEnabled = ApLoginUtility.getSettingValueByKey("isGuestEnabled", "false");
        if (!StringUtils.isEmpty(guestEnabled) && (Boolean.valueOf(guestEnabled))) {
            return guestAccessControl.guestHasAnyAccess(featureAccess) || hasAnyAccess(featureAccess);
        }
        return hasAnyAccess(featureAccess);
    }

    @Override
    public void setFilterObject(Object filterObject) {
        this.filterObject = filterObject;
    }

    @Override
    public Object getFilterObject() {
        return this.filterObject;
    }

    @Override
    public void setReturnObject(Object returnObject) {
        this.returnObject = returnObject;
    }

    @Override
    public Object getReturnObject() {
        return this.returnObject;
    }

    @Override
    public Object getThis() {
        return this;
    }
}
