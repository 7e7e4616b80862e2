/*
 * Scans a fully annotated nested agent class and checks each contract field the scanner derives
 * from it, then checks that a class without the annotations fails the scan.
 */
package com.cydato.pulse.pvcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.pvcs.annotation.Agent;
import com.cydato.pulse.pvcs.annotation.AgentTags;
import com.cydato.pulse.pvcs.annotation.GuardianHandler;
import com.cydato.pulse.pvcs.annotation.InputSchema;
import com.cydato.pulse.pvcs.annotation.Logic;
import com.cydato.pulse.pvcs.annotation.OutputSchema;
import com.cydato.pulse.pvcs.annotation.PVSCConfig;

import java.util.Set;

import org.junit.jupiter.api.Test;

class AgentContractScannerTest {

    /**
     * Carries one of each annotation the scanner reads: domain and subdomain, config topics, tags,
     * an input record, an output field, a logic method and a guardian method.
     */
    @Agent(domain = "finance", subDomain = "payments")
    @PVSCConfig(topics = {"payments"}, criticalityThreshold = 0.8)
    @AgentTags({"pci"})
    static class PaymentAgent {
        @InputSchema
        record In(String account, long amount) {}

        @OutputSchema("approved:boolean")
        String out;

        @Logic(id = "pay-v1")
        String decide(In in) { return "ok"; }

        @GuardianHandler
        boolean check(In in) { return true; }
    }

    static class NotAnAgent {}

    @Test
    void readsTheAnnotatedContract() {
        AgentContractScanner scanner = new AgentContractScanner(null);
        AgentContractScanner.ScanResult r = scanner.scan(PaymentAgent.class);
        // The message supplier builds the error text only when the assertion fails.
        assertTrue(r.success(), () -> String.valueOf(r.errors()));
        AgentContractScanner.AgentContract c = r.contract();
        assertEquals("finance", c.domain());
        // The input schema is built from the record's components as name:Type pairs in declaration
        // order, joined by commas, while the output schema is the annotation value verbatim.
        assertEquals("account:String,amount:long", c.inputSchema());
        assertEquals("approved:boolean", c.outputSchema());
        assertEquals("pay-v1", c.logicId());
        assertEquals(Set.of("payments"), c.topics());
        assertEquals(Set.of("pci"), c.tags());
        assertTrue(c.hasDualPipeline());
        // The stored hash must equal one recomputed from the two schemas and the logic id, so
        // changing any of them changes the hash.
        assertEquals(ContextPassport.contractHash(c.inputSchema(), c.outputSchema(), "pay-v1"), c.contractHash());

        // A class with none of the annotations yields an unsuccessful result rather than an
        // exception.
        assertFalse(scanner.scan(NotAnAgent.class).success());
    }
}
