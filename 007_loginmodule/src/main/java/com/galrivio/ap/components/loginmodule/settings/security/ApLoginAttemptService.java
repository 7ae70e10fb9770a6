/*
 * Tracks failed logins per username and per IP address in in-memory concurrent maps, and locks
 * either out for a set time once its failure count reaches a limit. loginFailed raises the counts
 * and starts lockouts, isBlocked and isIpBlocked report them and lift expired ones when they see
 * them, and loginSucceeded clears them. Username keys are lowercased before use, while IP keys are
 * used exactly as given. All state is lost on restart, and the enable switch can be flipped at
 * runtime through setLockoutEnabled.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ApLoginAttemptService {

    private static final Logger logger = LoggerFactory.getLogger(ApLoginAttemptService.class);

    // Configuration properties
    @Value("${lockout_enabled:false}")
    private boolean isLockoutEnabled;
    /**
     * The limits and durations come from properties, with the defaults in the placeholders;
     * durations are in milliseconds.
     */
    @Value("${max_user_attempts:5}")
    private int MAX_USER_ATTEMPTS;

    @Value("${user_lockout_duration_ms:900000}") // 15 minutes in milliseconds
    private long LOCKOUT_DURATION_MS;

    @Value("${max_ip_attempts:20}")
    private int MAX_IP_ATTEMPTS;

    @Value("${ip_lockout_duration_ms:1800000}") // 30 minutes in milliseconds
    private long IP_LOCKOUT_DURATION_MS;

    // Thread-safe caches
    private final Map<String, Integer> attemptsCache = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by lowercased username: attemptsCache holds the running failure count
     * and lockoutCache the epoch-millisecond time the lockout began.
     */
    private final Map<String, Long> lockoutCache = new ConcurrentHashMap<>();

    // IP-based tracking
    private final Map<String, Integer> ipAttemptsCache = new ConcurrentHashMap<>();
    /**
     * Same pair for IPs, keyed by the raw address string, so differently written forms of one
     * address count separately.
     */
    private final Map<String, Long> ipLockoutCache = new ConcurrentHashMap<>();

    /**
     * Returns false whenever tracking is off, even if lockout entries remain from when it was on.
     */
    public boolean isBlocked(String username) {
        // Early return if feature is disabled
        if (!isLockoutEnabled || username == null || username.isEmpty()) {
            return false;
        }

        String key = username.toLowerCase(); // Normalize for case-insensitive comparison
        Long lockoutTime = lockoutCache.get(key);

        if (lockoutTime == null) {
            return false;
        }

        // Check if lockout period has expired
        if (System.currentTimeMillis() - lockoutTime >= LOCKOUT_DURATION_MS) {
            // Lifting an expired lockout also drops its count, so the user starts again from zero
            // rather than being locked on the next failure.
            lockoutCache.remove(key);
            attemptsCache.remove(key);
            logger.info("Lockout expired for user: {}", username);
            return false;
        }

        // Still blocked - log with remaining time
        long remainingMs = LOCKOUT_DURATION_MS - (System.currentTimeMillis() - lockoutTime);
        // Integer division truncates: with the 900000 ms default and 600000 ms elapsed, 300000 ms
        // remain, giving 5; 59999 ms remaining gives 0.
        long remainingMinutes = remainingMs / (60 * 1000);
        logger.error("User {} is locked. Time remaining: {} minutes", username, remainingMinutes);

        return true;
    }

    public boolean isLockoutEnabled() {
        return isLockoutEnabled;
    }

    public void setLockoutEnabled(boolean isLockoutEnabled) {
        this.isLockoutEnabled = isLockoutEnabled;
    }

    /**
     * Mirrors isBlocked with the IP maps and IP_LOCKOUT_DURATION_MS, without case normalization.
     */
    public boolean isIpBlocked(String ipAddress) {
        if (!isLockoutEnabled || ipAddress == null || ipAddress.isEmpty()) {
            return false;
        }

        Long lockoutTime = ipLockoutCache.get(ipAddress);

        if (lockoutTime == null) {
            return false;
        }

        if (System.currentTimeMillis() - lockoutTime >= IP_LOCKOUT_DURATION_MS) {
            ipLockoutCache.remove(ipAddress);
            ipAttemptsCache.remove(ipAddress);
            logger.info("IP lockout expired: {}", ipAddress);
            return false;
        }

        long remainingMs = IP_LOCKOUT_DURATION_MS - (System.currentTimeMillis() - lockoutTime);
        long remainingMinutes = remainingMs / (60 * 1000);
        logger.error("Blocked IP {} is still locked out. Time remaining: {} minutes", ipAddress, remainingMinutes);

        return true;
    }

    /**
     * A single failure counts against both the username and the IP, each checked against its own
     * limit independently.
     */
    public void loginFailed(String username, String ipAddress) {
        // Don't do anything if feature is disabled
        if (!isLockoutEnabled) {
            return;
        }

        // Handle username-based tracking
        if (username != null && !username.isEmpty()) {
            String key = username.toLowerCase();

            // isBlocked clears an expired lockout with its count first, so a failure after expiry
            // starts a new count. Attempts keep rising while a user is already blocked.
            boolean blocked = isBlocked(key);
            // merge inserts 1 for a new key or adds 1 atomically, so concurrent failures for one
            // user are all counted.
            int attempts = attemptsCache.merge(key, 1, Integer::sum);

            if (!blocked) {
                // With the default of 5, the fifth failure locks; later failures while blocked go
                // to the else branch and never reset the lockout start.
                if (attempts >= MAX_USER_ATTEMPTS) {
                    lockoutCache.put(key, System.currentTimeMillis());
                    logger.error("User locked out due to many failed attempts: {} (attempts: {})", username,
                            attempts);
                } else {
                    logger.error("Failed login attempt {} for user {}", attempts, username);
                }
            } else {
                logger.error("Failed login attempt {} for already blocked user {}", attempts, username);
            }
        }

        // Handle IP-based tracking
        if (ipAddress != null && !ipAddress.isEmpty()) {
            // The IP is checked before its count is raised, for the same reason as the username
            // above.
            boolean blocked = isIpBlocked(ipAddress);
            int attempts = ipAttemptsCache.merge(ipAddress, 1, Integer::sum);

            if (!blocked) {
                if (attempts >= MAX_IP_ATTEMPTS) {
                    ipLockoutCache.put(ipAddress, System.currentTimeMillis());
                    logger.error("IP temporarily blocked due to many failed attempts: {} (attempts: {})", ipAddress,
                            attempts);
                } else {
                    logger.error("Failed login attempt {} from IP {}", attempts, ipAddress);
                }
            } else {
                logger.error("Failed login attempt {} from already blocked IP {}", attempts, ipAddress);
            }
        }
    }

    /**
     * Unlike loginFailed, this does not check the enable flag; when tracking is off, isBlocked
     * returns false, so counts are cleared anyway.
     */
    public void loginSucceeded(String username, String ipAddress) {
        // Clear username attempts if successful
        if (username != null && !username.isEmpty() && !isBlocked(username)) {
            // A success while still locked clears nothing. The lockout removal only matters when
            // tracking is off, because otherwise isBlocked has already removed any expired entry.
            attemptsCache.remove(username.toLowerCase());
            lockoutCache.remove(username.toLowerCase());
            logger.debug("Login succeeded. Reset attempts for user: {}", username);
        }

        // Clear IP attempts if successful
        if (ipAddress != null && !ipAddress.isEmpty() && !isIpBlocked(ipAddress)) {
            ipAttemptsCache.remove(ipAddress);
            ipLockoutCache.remove(ipAddress);
            logger.debug("Login succeeded. Reset attempts for IP: {}", ipAddress);
        }
    }

    /**
     * Example with the default limit of 5: after 3 recorded failures this returns 2; Math.max
     * keeps it at 0 if the count has gone past the limit.
     */
    public int getRemainingAttempts(String username) {
        if (username == null || username.isEmpty()) {
            return MAX_USER_ATTEMPTS; // Return max attempts for null/empty username
        }

        String key = username.toLowerCase();

        // If already blocked, return 0 remaining attempts
        if (isBlocked(key)) {
            return 0;
        }

        int attempts = attemptsCache.getOrDefault(key, 0);
        return Math.max(0, MAX_USER_ATTEMPTS - attempts);
    }

    /**
     * Reads the map without lifting expired entries and without checking the enable flag,
     * returning whole minutes left.
     */
    public long getRemainingLockoutTime(String username) {
        if (username == null || username.isEmpty()) {
            return 0; // No lockout time for null/empty username
        }

        String key = username.toLowerCase();
        Long lockoutTime = lockoutCache.get(key);

        if (lockoutTime == null) {
            return 0;
        }

        long elapsedMs = System.currentTimeMillis() - lockoutTime;
        if (elapsedMs >= LOCKOUT_DURATION_MS) {
            return 0; // Lockout expired
        }

        // Truncates like isBlocked, so a lockout with under a minute left reports 0 while
        // isBlocked still returns true.
        return (LOCKOUT_DURATION_MS - elapsedMs) / (60 * 1000); // Return remaining minutes
    }

    /**
     * IP counterpart of getRemainingLockoutTime, using the IP lockout duration.
     */
    public long getRemainingIpLockoutTime(String ipAddress) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            return 0; // No lockout time for null/empty IP
        }

        Long lockoutTime = ipLockoutCache.get(ipAddress);

        if (lockoutTime == null) {
            return 0;
        }

        long elapsedMs = System.currentTimeMillis() - lockoutTime;
        if (elapsedMs >= IP_LOCKOUT_DURATION_MS) {
            return 0; // Lockout expired
        }

        return (IP_LOCKOUT_DURATION_MS - elapsedMs) / (60 * 1000); // Return remaining minutes
    }

    // This method can be called periodically to clean up expired lockouts
    public void cleanupExpiredLockouts() {
        // One timestamp is taken for the whole sweep, so every entry is judged against the same
        // instant.
        long now = System.currentTimeMillis();

        // Clean up username-based lockouts
        int initialSize = lockoutCache.size();
        // removeIf on the concurrent map's entry set deletes expired entries in place; the
        // matching failure count is dropped in the same step, using the already lowercased key.
        lockoutCache.entrySet().removeIf(entry -> {
            if (now - entry.getValue() >= LOCKOUT_DURATION_MS) {
                String username = entry.getKey();
                attemptsCache.remove(username);
                return true;
            }
            return false;
        });

        // The difference in size before and after the sweep is only logged.
        int cleaned = initialSize - lockoutCache.size();

        if (cleaned > 0) {
            logger.info("Cleaned up {} expired lockouts", cleaned);
        }
    }
}
