package com.galrivio.ap.components.loginmodule.settings.errors;

/**
 * A setting value was refused; the message is the message key and the args name the settings
 * concerned.
 */
public class ApLoginInvalidAttributeValueException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Object[] args;

    public ApLoginInvalidAttributeValueException(String messageKey, Object... args) {
        super(messageKey);
        this.args = args;
    }

    public Object[] getArgs() {
        return args;
    }
}
