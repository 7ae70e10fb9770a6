/*
 * Places a licence file at APLicense.LICENSE_FILE_LOCATION, then checks that the service refuses
 * it at start and refuses an upload without changing the stored file. @DirtiesContext closes this
 * class's Spring context after its tests, so other test classes never reuse that state. The extra
 * spring.application.name property gives this class a context configuration of its own. The whole
 * licence folder is deleted after all tests.
 */
package com.galrivio.ap.components.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.exception.LicenseValidationException;
import com.galrivio.ap.components.license.service.ILicenseService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Start with a ./license/license.xml present: the stand-in refuses it, and uploads are refused
 * without touching the file.
 */
@SpringBootTest(classes = LicenseTestApplication.class, properties = "spring.application.name=license-with-file")
@DirtiesContext
class LicenseWithFileTest {

    private static final Path LICENSE_FILE = Paths.get(APLicense.LICENSE_FILE_LOCATION);
    /**
     * These are the exact bytes written before start; the upload test compares the file against
     * them.
     */
    private static final byte[] PRESENT = "<license>present</license>".getBytes(StandardCharsets.UTF_8);

    @Autowired
    private ILicenseService licenseService;

    @BeforeAll
    static void licenseFilePresent() throws IOException {
        Files.createDirectories(LICENSE_FILE.getParent());
        Files.write(LICENSE_FILE, PRESENT);
    }

    @AfterAll
    static void removeLicenseFolder() throws IOException {
        // Removes the whole folder, not just the file, so no licence folder is left behind for
        // other test classes.
        FileUtils.deleteDirectory(new File(APLicense.LICENSE_FILE_FOLDER));
    }

    @Test
    void startsWithRefusedLicence() {
        LicenseDTO license = licenseService.getLicenseInstance();
        assertFalse(license.isValid());
        assertTrue(license.isExpired());
        assertFalse(license.isHasValidKey());
        assertNull(license.getId());
        // getNoFile is false because a file was present, even though it was refused.
        assertFalse(license.getNoFile());
        assertNull(licenseService.getLicenseFeatures());
        assertFalse(licenseService.hasFeature("FEATURE1"));
    }

    @Test
    void addNewLicenseIsRefusedAndLeavesTheFile() throws IOException {
        // The upload is a data URL whose payload is the Base64 of a different licence text, so any
        // overwrite would show in the byte comparison below.
        String upload = "data:text/xml;base64,"
                + Base64.getEncoder().encodeToString("<license>uploaded</license>".getBytes(StandardCharsets.UTF_8));
        LicenseValidationException refused = assertThrows(LicenseValidationException.class,
                () -> licenseService.addNewLicense(upload, "en"));
        // The message is the message key itself, not display text.
        assertEquals("InvalidLicenseMSg", refused.getMessage());
        assertArrayEquals(PRESENT, Files.readAllBytes(LICENSE_FILE));
        // A single entry in the folder shows that no second file was left beside the licence.
        assertEquals(1, new File(APLicense.LICENSE_FILE_FOLDER).list().length);
        assertFalse(licenseService.isValid());
    }
}
