/*
 * Jackson serializer that writes an ApLoginBadCredentialsException as one flat JSON object.
 */
package com.galrivio.ap.components.loginmodule.settings.errors;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;

/**
 * Writes a login error as the OAuth2 JSON error body: error, error_description and any
 * additional information.
 */
public class ApLoginCustomOauthExceptionSerializer extends StdSerializer<ApLoginBadCredentialsException> {

    private static final long serialVersionUID = 1L;

    public ApLoginCustomOauthExceptionSerializer() {
        super(ApLoginBadCredentialsException.class);
    }

    @Override
    public void serialize(ApLoginBadCredentialsException value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        gen.writeStartObject();
        // A null error code or message is written as a JSON null, not left out.
        gen.writeStringField("error", value.getOAuth2ErrorCode());
        gen.writeStringField("error_description", value.getMessage());
        if (value.getAdditionalInformation() != null) {
            // Each extra entry becomes a top-level string field after the two fixed ones, in the
            // map's iteration order. For example, an entry attempts=3 yields
            // {"error":…,"error_description":…,"attempts":"3"}.
            for (Map.Entry<String, String> entry : value.getAdditionalInformation().entrySet()) {
                gen.writeStringField(entry.getKey(), entry.getValue());
            }
        }
        gen.writeEndObject();
    }
}
