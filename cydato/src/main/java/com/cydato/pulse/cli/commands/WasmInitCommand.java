/*
 * Scaffolds a WASM operator project after checking --lang and --name. It picks the root directory,
 * writes a fixed set of template files (Cargo.toml and src/lib.rs for Rust, or <name>.c and
 * pulse_wasm.h for C), lists them relative to the root, and prints build and upload steps. Every
 * file goes through write, which refuses to replace an existing file unless --force is given. Bad
 * options exit 2, and any write failure exits 3.
 */
package com.cydato.pulse.cli.commands;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse wasm init --lang <rust|c> [--name N] [--dir D] [--force]} — scaffold a WASM-operator
 * guest project. The generated project has a working pass-through operator, the build config, and
 * the build command is printed afterwards.
 *
 * <p>The C scaffold embeds the {@code pulse_wasm.h} SDK header, written into the project so the
 * example compiles without any extra install.
 */
@CommandLine.Command(name = "init",
        description = "Scaffold a pre-wired WASM operator project (Rust or C).")
public final class WasmInitCommand implements Callable<Integer> {

    /**
     * Trimmed and lowercased before the check, so "Rust " and "C" are both accepted.
     */
    @CommandLine.Option(names = {"--lang", "-l"}, required = true,
            description = "Guest language: rust | c")
    String lang;

    /**
     * Also used as the crate name, the C source and output file names, the default directory, and
     * the module name in the printed steps.
     */
    @CommandLine.Option(names = {"--name", "-n"}, description = "Operator / project name (default: my-operator)")
    String name = "my-operator";

    /**
     * A blank value is treated as unset, so the project goes into ./<name>.
     */
    @CommandLine.Option(names = {"--dir", "-d"}, description = "Target directory (default: ./<name>)")
    String dir;

    @CommandLine.Option(names = {"--force", "-f"}, description = "Overwrite existing files")
    boolean force;

    /**
     * Written verbatim as pulse_wasm.h beside the C source. Its pulse_malloc is a bump allocator
     * that starts at __heap_base and rounds each block up to 8 bytes. It grows linear memory in
     * whole 64 KiB pages when needed (1 byte past the end gives (1+0xFFFF)>>16 = 1 page) and never
     * frees anything. The exported alloc hands out addresses from that allocator. The exported
     * process calls pulse_transform and returns 0 to drop, or the output pointer in the high 32
     * bits with the length in the low 32. For example, an output at 0x10000 with length 5 packs to
     * 0x0001000000000005.
     */
    private static final String PULSE_WASM_H = """
            /*
             * pulse_wasm.h — single-header guest SDK for StreamFlow Pulse WASM
             * operators (C / C++). Include it, implement pulse_transform(), and
             * compile to a zero-import wasm32 module the engine accepts as-is.
             */
            #ifndef PULSE_WASM_H
            #define PULSE_WASM_H

            #include <stdint.h>

            #ifdef __cplusplus
            extern "C" {
            #endif

            /* Implement this: read in[0..in_len), allocate output via pulse_malloc(),
               set *out and return its length. Return 0 to DROP. in is NULL when in_len==0. */
            int pulse_transform(const uint8_t *in, int in_len, uint8_t **out);

            extern unsigned char __heap_base;
            static uintptr_t __pulse_next = 0;
            static uintptr_t __pulse_end = 0;

            static void *pulse_malloc(int size) {
                if (size <= 0) return 0;
                if (__pulse_next == 0) {
                    __pulse_next = (uintptr_t)&__heap_base;
                    __pulse_end = (uintptr_t)__builtin_wasm_memory_size(0) << 16;
                }
                uintptr_t p = (__pulse_next + 7u) & ~(uintptr_t)7u;
                uintptr_t new_next = p + (uintptr_t)size;
                if (new_next > __pulse_end) {
                    uintptr_t needed = new_next - __pulse_end;
                    uintptr_t pages = (needed + 0xFFFFu) >> 16;
                    unsigned prev = (unsigned)__builtin_wasm_memory_grow(0, (long)pages);
                    if (prev == (unsigned)-1) return 0;
                    __pulse_end = ((uintptr_t)prev + pages) << 16;
                }
                __pulse_next = new_next;
                return (void *)p;
            }

            __attribute__((export_name("alloc"))) int alloc(int len) {
                return (int)(uintptr_t)pulse_malloc(len);
            }

            __attribute__((export_name("process"))) int64_t process(int in_ptr, int in_len) {
                const uint8_t *in = (in_len > 0) ? (const uint8_t *)(uintptr_t)in_ptr : (const uint8_t *)0;
                uint8_t *out = 0;
                int out_len = pulse_transform(in, (in_len > 0) ? in_len : 0, &out);
                if (out_len <= 0 || out == 0) return 0;
                uint64_t packed = ((uint64_t)(uint32_t)(uintptr_t)out << 32) | (uint32_t)out_len;
                return (int64_t)packed;
            }

            #ifdef __cplusplus
            }
            #endif

            #endif /* PULSE_WASM_H */
            """;

    @Override
    public Integer call() {
        // A null --lang becomes "" and fails the check below. Locale.ROOT keeps lowercasing
        // independent of the machine's locale.
        String language = lang == null ? "" : lang.trim().toLowerCase(Locale.ROOT);
        if (!language.equals("rust") && !language.equals("c")) {
            System.err.println("Unknown --lang '" + lang + "'. Supported: rust, c.");
            return 2;
        }
        // The pattern admits only letters, digits, '.', '_' and '-', so the name has no path
        // separator or space; for example, "my op" is rejected with exit 2.
        if (name == null || name.isBlank() || !name.matches("[A-Za-z0-9._-]+")) {
            System.err.println("Invalid --name '" + name + "'. Use letters, digits, '.', '_' or '-' only.");
            return 2;
        }
        // A relative path resolves against the working directory, so --name demo with no --dir
        // writes into ./demo.
        Path root = Path.of(dir != null && !dir.isBlank() ? dir : name);
        try {
            List<Path> written = language.equals("rust") ? scaffoldRust(root) : scaffoldC(root);
            System.out.println("Scaffolded " + language + " WASM operator '" + name + "' in " + root + ":");
            // write returns the full target paths, so relativize shortens root/src/lib.rs to
            // src/lib.rs for display.
            for (Path p : written) System.out.println("  " + root.relativize(p));
            System.out.println();
            printNextSteps(language, root);
            return 0;
        } catch (FileExistsException e) {
            System.err.println(e.getMessage());
            System.err.println("Re-run with --force to overwrite.");
            return 3;
        } catch (IOException e) {
            System.err.println("Failed to scaffold project: " + e.getMessage());
            return 3;
        }
    }

    private List<Path> scaffoldRust(Path root) throws IOException {
        List<Path> out = new ArrayList<>();
        // Only the manifest is templated: %NAME% becomes the operator name, while lib.rs is
        // written unchanged. The cdylib crate type and the size-oriented release profile shape the
        // built .wasm module.
        out.add(write(root.resolve("Cargo.toml"),
                """
                [package]
                name = "%NAME%"
                version = "0.1.0"
                edition = "2021"

                [lib]
                crate-type = ["cdylib"]

                [dependencies]
                # Until pulse-wasm-guest is published to crates.io it resolves from
                # the StreamFlow repo (Cargo finds the crate by name in the repo).
                pulse-wasm-guest = { git = "https://git.example/acme/streamflow" }

                [profile.release]
                opt-level = "s"
                lto = true
                panic = "abort"
                strip = true
                """.replace("%NAME%", name)));
        // Written under src/, and write creates that directory if it is missing.
        out.add(write(root.resolve("src/lib.rs"),
                """
                #![no_std]
                extern crate alloc;
                use alloc::vec::Vec;

                // Your operator. The body below is a working identity pass-through —
                // replace it with your logic. Return an empty Vec to DROP the event.
                pulse_wasm_guest::operator!(|event: &[u8]| -> Vec<u8> {
                    event.to_vec()
                });
                """));
        return out;
    }

    private List<Path> scaffoldC(Path root) throws IOException {
        List<Path> out = new ArrayList<>();
        // The source file is named after the operator to match the clang command printed later.
        // Because pulse_malloc returns 0 for a size of 0, this pass-through drops an empty event
        // (in_len 0).
        out.add(write(root.resolve(name + ".c"),
                """
                #include "pulse_wasm.h"

                /* Your operator. The body below is a working identity pass-through —
                   replace it with your logic. Return 0 to DROP the event. */
                int pulse_transform(const uint8_t *in, int in_len, uint8_t **out) {
                    uint8_t *buf = (uint8_t *)pulse_malloc(in_len);
                    if (buf == 0) return 0;
                    for (int i = 0; i < in_len; i++) buf[i] = in[i];
                    *out = buf;
                    return in_len;
                }
                """));
        // Only the C scaffold writes the header, which lets #include "pulse_wasm.h" resolve from
        // the project directory.
        out.add(write(root.resolve("pulse_wasm.h"), PULSE_WASM_H));
        return out;
    }

    private void printNextSteps(String language, Path root) {
        System.out.println("Next steps:");
        if (language.equals("rust")) {
            System.out.println("  rustup target add wasm32-unknown-unknown   # one-time");
            System.out.println("  cd " + root);
            System.out.println("  cargo build --release --target wasm32-unknown-unknown");
            // Cargo turns hyphens in a library name into underscores, so my-operator builds
            // my_operator.wasm.
            System.out.println("  # → target/wasm32-unknown-unknown/release/"
                    + name.replace('-', '_') + ".wasm");
        } else {
            System.out.println("  cd " + root);
            // -nostdlib and --no-entry build a module with no libc and no main. --export-memory
            // exposes linear memory alongside the exported alloc and process.
            System.out.println("  clang --target=wasm32 -O2 -nostdlib -Wl,--no-entry -Wl,--export-memory \\");
            System.out.println("        -o " + name + ".wasm " + name + ".c");
        }
        System.out.println();
        System.out.println("Then upload + use it in a pipeline (any SDK), e.g. Python:");
        // The module name is filled in, and the .wasm path is left as a placeholder for the user.
        System.out.println("  client.wasm.upload(name=\"" + name + "\", path=\"<the>.wasm\")");
        System.out.println(
                "  builder.from_topic(\"events\").wasm(module=\"" + name + "\").to_topic(\"out\")");
    }

    private Path write(Path target, String content) throws IOException {
        // Each file is checked on its own, and without --force the first existing one aborts the
        // scaffold.
        if (Files.exists(target) && !force) {
            throw new FileExistsException("Refusing to overwrite existing file: " + target);
        }
        // Creates the root and any src/ directory as needed, and does nothing when they already
        // exist.
        if (target.getParent() != null) Files.createDirectories(target.getParent());
        // Writes UTF-8 text and, with default options, truncates an existing file, so --force
        // fully replaces its contents.
        Files.writeString(target, content);
        return target;
    }

    /**
     * A separate IOException subtype lets call() tell an overwrite refusal apart from a real I/O
     * error.
     */
    private static final class FileExistsException extends IOException {
        FileExistsException(String message) { super(message); }
    }
}
