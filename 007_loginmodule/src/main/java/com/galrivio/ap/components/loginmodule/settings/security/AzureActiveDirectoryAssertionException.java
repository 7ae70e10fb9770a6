/*
 * Checked exception that only passes a message and underlying cause to Exception.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

@SuppressWarnings("serial")
public class AzureActiveDirectoryAssertionException extends Exception {

    public AzureActiveDirectoryAssertionException(String message, Throwable cause) {

        super(message, cause);

    }

}
