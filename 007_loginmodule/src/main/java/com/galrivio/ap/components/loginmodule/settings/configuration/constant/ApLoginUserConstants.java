package com.galrivio.ap.components.loginmodule.settings.configuration.constant;

import java.util.Collection;
import java.util.List;

/**
 * The reserved users of the login module and the authentication providers.
 */
public final class ApLoginUserConstants {

    /**
     * Reserved users that always log in against the database (login source db), whatever
     * auth.provider says. A subset of DEFAULT_USER_LIST.
     */
    public static final List<String> SUPER_ADMIN_LIST = List.of("superadmin", "admin");

    /**
     * The reserved users: rows with negative ids (-1, -2, -99) and no deployment id.
     */
    public static final List<String> DEFAULT_USER_LIST = List.of("superadmin", "admin", "system");

    /**
     * Users that may never be disabled for inactivity.
     */
    public static final Collection<String> DEFAULT_INACTIVE_USER_EXEMPT = DEFAULT_USER_LIST;

    public enum AuthProviders {
        DB, LDAP, OPENID
    }

    private ApLoginUserConstants() {
    }
}
