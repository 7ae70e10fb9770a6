package com.galrivio.ap.components.loginmodule.settings.security;

import javax.sql.DataSource;

import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService;

/**
 * The OAuth clients of the login module, read from the oauth_client_details table.
 */
public class ApLoginCustomClientDetailsService extends JdbcClientDetailsService {

    public ApLoginCustomClientDetailsService(DataSource dataSource) {
        super(dataSource);
    }
}
