/*
 * Exercises the invitation lifecycle: the plan gate, resend replacing the token, single-use
 * acceptance and revocation. The service writes each invitation's JSON through the key-value
 * callback it is given. The log keeps the values in order, so its last entry shows the latest
 * state.
 */
package com.cydato.common.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;
import com.cydato.common.tenant.Tenant;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InvitationServiceTest {

    /**
     * ActivePlan is process-wide. Resetting it after each test keeps a raised plan from leaking
     * into other tests.
     */
    @AfterEach
    void resetPlan() {
        ActivePlan.set(Tenant.Plan.COMMUNITY);
    }

    @Test
    void invitationIsAcceptedOnceAndResendVoidsTheOldToken() {
        List<String> log = new ArrayList<>();
        InvitationService service = new InvitationService((key, value) -> log.add(value));
        UserIdentity bob = new PasswordAuthenticator(new InMemoryUserStore())
                .register("bob@example.com", "Bob", "pw-123456", "t1");

        // Under the plan in force before the switch, inviting throws. Switching to STARTER lets it
        // through.
        assertThrows(FeatureGate.FeatureNotAvailableException.class,
                () -> service.invite("bob@example.com", "t1", UserIdentity.Role.MEMBER, "ada"));

        ActivePlan.set(Tenant.Plan.STARTER);
        var first = service.invite("bob@example.com", "t1", UserIdentity.Role.MEMBER, "ada");
        // Resending issues a new token for the same invitation, and the first token stops being
        // accepted.
        var resent = service.resendInvitation(first.id());
        assertFalse(service.acceptInvitation(first.token(), bob), "the old token no longer works");
        assertTrue(service.acceptInvitation(resent.token(), bob));
        assertFalse(service.acceptInvitation(resent.token(), bob), "a token is used once");
        assertTrue(service.listPendingInvitations("t1").isEmpty());
        // The last persisted value is the accepted invitation's JSON.
        assertTrue(log.get(log.size() - 1).contains("\"status\":\"ACCEPTED\""));

        var other = service.invite("eve@example.com", "t1", UserIdentity.Role.VIEWER, "ada");
        assertTrue(service.revokeInvitation(other.id()));
        assertFalse(service.acceptInvitation(other.token(), bob));
        // Once revoked, an invitation can neither be accepted nor resent.
        assertThrows(IllegalArgumentException.class, () -> service.resendInvitation(other.id()));
    }
}
