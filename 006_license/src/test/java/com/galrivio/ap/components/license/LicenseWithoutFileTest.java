/*
 * Deletes any licence file up front and checks that the licence and feature services then refuse
 * everything. The licence instance is invalid, features are null, every feature check answers
 * false, the system count is 0 and direct validation throws. It also checks that the
 * licence_status table exists in the licence data source. It checks that the download lock falls
 * back to three holders, and that empty or undecodable uploads fail with parameter errors without
 * creating the file. All tests share one context, so each must leave it as it found it.
 */
package com.galrivio.ap.components.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.exception.LicenseParameterValidationException;
import com.galrivio.ap.components.license.exception.LicenseValidationException;
import com.galrivio.ap.components.license.service.ILicenseFeatureService;
import com.galrivio.ap.components.license.service.ILicenseService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Start without ./license/license.xml: the licence is refused and every check answers no.
 */
@SpringBootTest(classes = LicenseTestApplication.class)
class LicenseWithoutFileTest {

    @Autowired
    private ILicenseService licenseService;

    @Autowired
    private ILicenseFeatureService licenseFeatureService;

    /**
     * The qualifier selects the licence component's own data source among those in the context.
     */
    @Autowired
    @Qualifier("licenseServiceDataSource")
    private DataSource licenseDataSource;

    @BeforeAll
    static void noLicenseFile() throws IOException {
        // deleteIfExists tolerates a missing file, so the start sees no licence file whichever
        // test class ran before.
        Files.deleteIfExists(Paths.get(APLicense.LICENSE_FILE_LOCATION));
    }

    @Test
    void startsWithRefusedLicence() {
        LicenseDTO license = licenseService.getLicenseInstance();
        assertFalse(license.isValid());
        assertTrue(license.isExpired());
        assertFalse(license.isHasValidKey());
        assertNull(license.getId());
        // getNoFile is true here, unlike the refused-file case where it is false.
        assertTrue(license.getNoFile());
        assertNull(licenseService.getLicenseFeatures());
        // The built-in default lists FEATURE1 as true, but without a valid key no feature counts.
        assertFalse(licenseService.hasFeature("FEATURE1"));
        assertFalse(licenseFeatureService.hasFeature("FEATURE1"));
        // A refused licence allows zero systems.
        assertEquals(0, licenseService.getNumberOfSystemAllowed());
        // The schema script ran at start.
        assertNotNull(new JdbcTemplate(licenseDataSource).queryForObject("SELECT COUNT(*) FROM license_status",
                Integer.class));
    }

    @Test
    void downloadLockKeepsDefaultOfThreeWhileRefused() {
        // The settings give product code DASH a limit of 5, but a refused licence names no product
        // and has no features, so the default of 3 holds.
        for (int i = 0; i < 3; i++) {
            // The first three acquisitions succeed and the fourth is refused, which shows the
            // limit of three is in force.
            assertTrue(licenseService.acquireDownloadLock());
        }
        assertFalse(licenseService.acquireDownloadLock());
        // Releasing all three leaves the shared service with no holders for the other tests,
        // whatever order they run in.
        for (int i = 0; i < 3; i++) {
            licenseService.releaseDownloadLock();
        }
    }

    @Test
    void refreshAndFeatureChangesKeepTheLicenceRefused() throws Exception {
        // The refresh reports success yet leaves the licence refused, as the last assertion shows.
        assertTrue(licenseService.refreshApLicnese());
        // Features set on a refused licence do not become readable: the getter below still returns
        // null.
        licenseService.setLicenseFeatures(new JSONObject("{\"FEATURE1\":true}"));
        assertNull(licenseService.getLicenseFeatures());
        assertNull(licenseFeatureService.getTypeJson());
        assertFalse(licenseService.hasSubFeature("FEATURE1", "A"));
        // isLicenseValid throws instead of returning false, and its message is the key
        // LICENSE_INVALID_MSG.
        LicenseValidationException refused = assertThrows(LicenseValidationException.class,
                licenseService::isLicenseValid);
        assertEquals("LICENSE_INVALID_MSG", refused.getMessage());
        assertFalse(licenseService.isValid());
    }

    @Test
    void addNewLicenseRejectsEmptyAndUndecodableUploads() {
        // An empty upload is rejected before any decoding with FILE_CONTENT_NULL_ERROR.
        assertEquals("FILE_CONTENT_NULL_ERROR", assertThrows(LicenseParameterValidationException.class,
                () -> licenseService.addNewLicense("", "en")).getMessage());
        // Characters outside the Base64 alphabet after the data URL prefix give FILE_DECODE_ERROR.
        assertEquals("FILE_DECODE_ERROR", assertThrows(LicenseParameterValidationException.class,
                () -> licenseService.addNewLicense("data:text/xml;base64,%%%", "en")).getMessage());
        // Neither rejected upload created the licence file.
        assertFalse(new File(APLicense.LICENSE_FILE_LOCATION).exists());
    }
}
