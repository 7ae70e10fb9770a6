/*
 * Signals a license parameter that failed validation, carrying only a message to BaseException.
 */
package com.galrivio.ap.components.license.exception;

import com.galrivio.ap.global.exception.BaseException;

public class LicenseParameterValidationException extends BaseException {

    public LicenseParameterValidationException(String errorMsg) {
        super(errorMsg);
    }

}
