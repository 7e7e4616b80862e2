/*
 * Checks that redaction replaces email addresses, card numbers and bearer tokens with labeled
 * placeholders, leaves other numbers such as the order id alone, and returns null for null.
 */
package com.cydato.pulse.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PiiRedactorTest {

    @Test
    void masksContactAndPaymentDataOnly() {
        assertEquals("mail [REDACTED_EMAIL], card [REDACTED_CARD], order 42",
                PiiRedactor.redact("mail jane.doe@example.com, card 4111 1111 1111 1111, order 42"));
        assertEquals("Authorization: Bearer [REDACTED_TOKEN]",
                PiiRedactor.redact("Authorization: Bearer eyJhbGciOi.abc.def"));
        assertNull(PiiRedactor.redact(null));
    }
}
