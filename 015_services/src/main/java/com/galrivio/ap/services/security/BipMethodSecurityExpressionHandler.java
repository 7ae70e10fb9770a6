package com.galrivio.ap.services.security;

import com.galrivio.ap.components.license.service.IGuestAccessControlService;
import com.galrivio.ap.components.license.service.ILicenseFeatureService;
import com.galrivio.ap.services.mqttclient.service.IMqttClientBipService;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;

/**
 * BipMethodSecurityExpressionHandler.
 */
public class BipMethodSecurityExpressionHandler
        extends DefaultMethodSecurityExpressionHandler {

    private final ILicenseFeatureService licenseService;
    private final Boolean mqttEnabled;
    private final IGuestAccessControlService guestAccessControl;
    /**
     * Not final and null when the three-argument constructor is used; the root then falls back to
     * mqttEnabled.
     */
    private IMqttClientBipService mqttClientBipService;
    /**
     * The root always gets this resolver, whatever is held in the superclass.
     */
    private AuthenticationTrustResolver trustResolver = new AuthenticationTrustResolverImpl();

    /**
     * Constructor of BipMethodSecurityExpressionHandler.
     *
     * @param licenseService      representing the license service
     * @param mqttEnabled         representing whether MQTT is enabled
     * @param guestAccessControl  representing the guest access control service
     */
    public BipMethodSecurityExpressionHandler(ILicenseFeatureService licenseService,
                                              Boolean mqttEnabled,
                                              IGuestAccessControlService guestAccessControl) {
        this.licenseService = licenseService;
        this.mqttEnabled = mqttEnabled;
        this.guestAccessControl = guestAccessControl;
    }

    /**
     * Constructor of BipMethodSecurityExpressionHandler.
     *
     * @param licenseService         representing the license service
     * @param mqttEnabled            representing whether MQTT is enabled
     * @param guestAccessControl     representing the guest access control service
     * @param mqttClientBipService   representing the MQTT client BIP service
     */
    public BipMethodSecurityExpressionHandler(ILicenseFeatureService licenseService, Boolean mqttEnabled, IGuestAccessControlService guestAccessControl, IMqttClientBipService mqttClientBipService) {
        // Delegating keeps the three shared fields assigned in one place.
        this(licenseService, mqttEnabled, guestAccessControl);
        this.mqttClientBipService = mqttClientBipService;
    }
    /**
     * The method will override the method provided in DefaultMethodSecurityExpressionHandler.
     *
     * @param authentication provides the Authentication object
     * @param invocation     provides the MethodInvocation object
     * @return MethodSecurityExpressionOperations should containing BipMethodSecurityExpressionRoot.
     */
    @Override
    protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication,
                                                                              MethodInvocation invocation) {

        // A fresh root per invocation, because the root holds per-call state: the authentication
        // and the filter and return objects.
        BipMethodSecurityExpressionRoot root
                = new BipMethodSecurityExpressionRoot(authentication, licenseService, mqttEnabled, guestAccessControl, mqttClientBipService);
        // The evaluator and role hierarchy come from this handler, so hasPermission and role
        // checks in expressions follow its configuration.
        root.setPermissionEvaluator(getPermissionEvaluator());
        root.setTrustResolver(trustResolver);
        root.setRoleHierarchy(getRoleHierarchy());
        return root;

    }
}
