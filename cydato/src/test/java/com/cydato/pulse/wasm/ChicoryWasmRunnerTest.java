/*
 * Tests ChicoryWasmRunner against tiny modules built in code. One test saves a module in a
 * WasmModuleStore and runs it by org and id: a record echoes back, an empty input gives null and
 * an unknown id is refused. The other test runs raw module bytes under a small fuel budget, where
 * a body that loops forever is cut off. It also checks that malformed bytes fail validation.
 * module() wraps each process body in the same fixed head, so the two tests differ only in the
 * body they pass.
 */
package com.cydato.pulse.wasm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChicoryWasmRunnerTest {

    /** process(ptr, len) returns (ptr << 32) | len: the module echoes its input. */
    static final byte[] ECHO_BODY = {0x00, 0x20, 0x00, (byte) 0xad, 0x42, 0x20, (byte) 0x86,
            0x20, 0x01, (byte) 0xad, (byte) 0x84, 0x0b};
    /** process spins forever: loop br 0 end unreachable. */
    static final byte[] SPIN_BODY = {0x00, 0x03, 0x40, 0x0c, 0x00, 0x0b, 0x00, 0x0b};

    /** An import-free alloc/process module: alloc always answers 1024, process runs the given body. */
    static byte[] module(byte[] processBody) {
        byte[] head = {0x00, 0x61, 0x73, 0x6d, 0x01, 0x00, 0x00, 0x00,
                0x01, 0x0c, 0x02, 0x60, 0x01, 0x7f, 0x01, 0x7f, 0x60, 0x02, 0x7f, 0x7f, 0x01, 0x7e,
                0x03, 0x03, 0x02, 0x00, 0x01,
                0x05, 0x03, 0x01, 0x00, 0x01,
                0x07, 0x1c, 0x03, 0x06, 'm', 'e', 'm', 'o', 'r', 'y', 0x02, 0x00,
                0x05, 'a', 'l', 'l', 'o', 'c', 0x00, 0x00,
                0x07, 'p', 'r', 'o', 'c', 'e', 's', 's', 0x00, 0x01,
                0x0a, (byte) (8 + processBody.length), 0x02, 0x05, 0x00, 0x41, (byte) 0x80, 0x08, 0x0b,
                (byte) processBody.length};
        // The process body is appended unchanged after the fixed head, and only its length is
        // computed into the head, so one head serves both ECHO_BODY and SPIN_BODY.
        byte[] out = new byte[head.length + processBody.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(processBody, 0, out, head.length, processBody.length);
        return out;
    }

    /**
     * JUnit injects a fresh temporary folder for each test, so each test's store starts empty.
     */
    @TempDir
    Path dir;

    @Test
    void storedModuleTransformsRecordsAndEmptyOutputDrops() throws Exception {
        WasmModuleStore store = new WasmModuleStore(dir.resolve("wasm"));
        ChicoryWasmRunner runner = new ChicoryWasmRunner(store);
        store.save("org-1", "echo", module(ECHO_BODY), "echo");
        byte[] in = "{\"v\":1}".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(in, runner.process("org-1", "echo", in));
        // An empty input comes back as null rather than an empty array, which is what the test
        // name calls a dropped record.
        assertNull(runner.process("org-1", "echo", new byte[0]));
        // An id that was never saved for the org fails with IllegalArgumentException, not with a
        // WasmFaultException.
        assertThrows(IllegalArgumentException.class, () -> runner.process("org-1", "absent", in));
    }

    @Test
    void runawayModuleIsStoppedByTheFuelBudgetAndBadBytesAreRefused() {
        // The second constructor argument sets a fuel budget of 10_000, and SPIN_BODY's loop never
        // ends, so any finite budget is used up.
        ChicoryWasmRunner runner = new ChicoryWasmRunner(new WasmModuleStore(dir.resolve("wasm")), 10_000);
        WasmFaultException fault = assertThrows(WasmFaultException.class,
                () -> runner.processBytes(module(SPIN_BODY), new byte[] {1}));
        // Running out of fuel surfaces wrapped: the thrown WasmFaultException carries a
        // WasmFuelExceededException as its cause.
        assertInstanceOf(ChicoryWasmRunner.WasmFuelExceededException.class, fault.getCause());
        // Three arbitrary bytes are not a module, so validateModule refuses them with
        // IllegalArgumentException without touching the store.
        assertThrows(IllegalArgumentException.class, () -> runner.validateModule(new byte[] {1, 2, 3}));
    }
}
