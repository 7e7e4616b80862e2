/*
 * Tests the wasm build path without needing a real compiler. WasmBuildService is asked to build
 * with a C toolchain that is not installed and with a language it does not know, and both must
 * fail with a BuildException message. BuildCache is checked for keys made from a source-tree hash,
 * a language and a toolchain version. JsToolchainBuilder runs shell scripts named esbuild and javy
 * that only copy files, so the generated import text can be read back and inspected.
 */
package com.cydato.pulse.wasm.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.wasm.ChicoryWasmRunner;
import com.cydato.pulse.wasm.WasmModuleStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WasmBuildServiceTest {

    @TempDir
    Path dir;

    @Test
    void missingToolchainOrUnknownLanguageIsRefused() {
        CToolchainBuilder c = new CToolchainBuilder();
        // The test runs only where no C-to-wasm toolchain is installed, and elsewhere JUnit
        // reports it as skipped rather than failed.
        Assumptions.assumeFalse(c.isAvailable(), "a C-to-wasm toolchain is installed here");
        WasmModuleStore store = new WasmModuleStore(dir.resolve("wasm"));
        WasmBuildService service = new WasmBuildService(List.of(c), store, new ChicoryWasmRunner(store),
                new BuildCache(dir.resolve("cache")));
        // The message names 'c' even though "C" was passed, so the expected text depends on the
        // service lower-casing the language.
        assertEquals("toolchain for 'c' is not installed on this host", assertThrows(BuildException.class,
                () -> service.buildAndRegister("org-1", "m", "C", dir)).getMessage());
        // Only the start of the message is fixed, so anything the service appends after the
        // language name does not affect the check.
        assertTrue(assertThrows(BuildException.class,
                () -> service.buildAndRun("m", "cobol", dir, null)).getMessage().startsWith("unsupported language 'cobol'"));
    }

    @Test
    void cacheIsAddressedBySourceLanguageAndToolchainVersion() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Files.writeString(src.resolve("main.c"), "int x;");
        String before = BuildCache.hashSourceTree(src);
        BuildCache cache = new BuildCache(dir.resolve("cache"));
        // The key joins the tree hash with language "c" and version "17", and the stored bytes are
        // arbitrary because only the round trip is checked.
        cache.put(BuildCache.key(before, "c", "17"), new byte[] {0, 'a', 's', 'm'});
        assertArrayEquals(new byte[] {0, 'a', 's', 'm'}, cache.get(BuildCache.key(before, "c", "17")).orElseThrow());
        // The same source and language with version "18" misses, so a toolchain upgrade never
        // reuses a build from an older version.
        assertTrue(cache.get(BuildCache.key(before, "c", "18")).isEmpty());

        // Changing one file's content must change the tree hash, so an edited source also misses
        // the cache.
        Files.writeString(src.resolve("main.c"), "int y;");
        assertNotEquals(before, BuildCache.hashSourceTree(src));
    }

    @Test
    void jsBuildImportsTheEntryThroughAValidStringLiteral() throws Exception {
        // Stand-ins: esbuild copies the shim to its --outfile, javy copies the bundle to its -o file.
        Path esbuild = dir.resolve("esbuild");
        // The script takes its target from the fifth argument after stripping --outfile=, and the
        // javy script copies its second argument to its fourth, so the test relies on the builder
        // passing arguments in those positions.
        Files.writeString(esbuild, "#!/bin/sh\ncp \"$1\" \"${5#--outfile=}\"\n");
        Path javy = dir.resolve("javy");
        Files.writeString(javy, "#!/bin/sh\ncp \"$2\" \"$4\"\n");
        // The builder can only launch the scripts once they are executable, and the && makes a
        // failed chmod fail here rather than later.
        assertTrue(esbuild.toFile().setExecutable(true) && javy.toFile().setExecutable(true));
        Path src = Files.createDirectories(dir.resolve("js"));
        Files.writeString(src.resolve("index.js"), "export function process(e) { return e; }");

        // Because both scripts only copy, wasmBytes() holds the shim source text, which is why it
        // can be decoded as UTF-8.
        String shim = new String(new JsToolchainBuilder(javy.toString(), esbuild.toString(),
                new SandboxedProcessRunner(), Duration.ofSeconds(30)).build(src, "m").wasmBytes(),
                StandardCharsets.UTF_8);
        // The shim must import from the absolute path of index.js inside single quotes followed by
        // ';', and the shim itself is the failure message so a mismatch prints it.
        assertTrue(shim.contains("from '" + src.toAbsolutePath().resolve("index.js") + "';"), shim);
    }
}
