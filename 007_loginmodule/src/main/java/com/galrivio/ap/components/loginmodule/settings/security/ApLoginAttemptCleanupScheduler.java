/*
 * Runs the login service's sweep of expired username lockouts on a fixed schedule in the
 * background. The service's own lookups already lift an expired lockout when they see it, so this
 * sweep also empties entries that are never looked up again.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ApLoginAttemptCleanupScheduler {

    private static final Logger logger = LoggerFactory.getLogger(ApLoginAttemptCleanupScheduler.class);

    @Autowired
    private ApLoginAttemptService apLoginAttemptService;

    // Run every 10 minutes
    @Scheduled(fixedDelay = 600000L)
    public void cleanupExpiredLockouts() {
        try {
            logger.debug("Running login attempt cleanup task");
            apLoginAttemptService.cleanupExpiredLockouts();
        } catch (Exception e) {
            // The exception is caught and logged here under this class's logger, so a failed sweep
            // reports its own message and the next one still runs.
            logger.error("Error during login attempt cleanup", e);
        }
    }
}
