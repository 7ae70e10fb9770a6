/*
 * Boots the licence component with Wibu licensing switched on and a product code set, where no
 * CodeMeter container answers. It checks that startup completes and that the service reports a
 * refused licence throughout.
 */
package com.galrivio.ap.components.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.product.FieldAnalyticsLicenseConstants;
import com.galrivio.ap.components.license.service.ILicenseService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Start with wibu.enabled=true: no CodeMeter container is found, the start goes on and the licence
 * is refused.
 */
@SpringBootTest(classes = LicenseTestApplication.class, properties = "wibu.enabled=true")
class LicenseWibuTest {

    @Autowired
    private ILicenseService licenseService;

    /** A product code for the licensed product, so the CodeMeter container is asked for it. */
    @DynamicPropertySource
    static void productCode(DynamicPropertyRegistry registry) {
        // The key is built from the first product name so that it matches the product.code lookup
        // for the licensed product; the value has to parse as a long for the container to be
        // queried at all.
        registry.add("product.code[" + FieldAnalyticsLicenseConstants.PRODUCT_NAMES.get(0) + "]", () -> "1001");
    }

    @Test
    void startsWithRefusedLicenceWhenNoContainerIsFound() {
        // The instance reflects the not-found outcome: invalid, expired, without a valid key and
        // with a null id.
        LicenseDTO license = licenseService.getLicenseInstance();
        assertFalse(license.isValid());
        assertTrue(license.isExpired());
        assertFalse(license.isHasValidKey());
        assertNull(license.getId());
        assertNull(licenseService.getLicenseFeatures());
        assertFalse(licenseService.hasFeature("MAX_DASH_SHARED"));
        // The refresh call reports true even though no container is found, and the licence stays
        // refused afterwards.
        assertTrue(licenseService.refreshApLicnese());
        assertFalse(licenseService.isValid());
    }
}
