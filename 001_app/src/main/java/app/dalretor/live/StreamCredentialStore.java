/*
 * Keeps one encrypted token document per account UUID and provider as a file under the config
 * directory, encrypting and decrypting through Windows DPAPI called directly with the foreign
 * function API. Every public method is synchronized on the class and first checks supported, so on
 * other systems load returns null, save and delete do nothing, and hasSaved is false. Saving
 * writes a temporary file in the same directory and then moves it over the target, atomically
 * where the file system allows.
 */
package app.dalretor.live;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Provider credentials (Twitch/YouTube token documents). Windows protects saved credentials with the user's login (DPAPI);
 * other operating systems keep none (callers skip saving there), so the credentials last for this session only. Never backed up.
 */
public final class StreamCredentialStore {
    private StreamCredentialStore() {}

    public static boolean supported() {
        // Decided from the os.name property; a missing property counts as unsupported.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    private static Path file(UUID owner, String provider) {
        // Owner and provider go straight into the file name.
        return FabricLoader.getInstance().getConfigDir().resolve("dalretor/live-credentials-v1").resolve(owner + "-" + provider + ".bin");
    }

    /** The saved document, or null when nothing is saved. */
    public static synchronized String load(UUID owner, String provider) throws IOException {
        if (!supported()) return null;
        Path file = file(owner, provider);
        if (!Files.exists(file)) return null;
        // A decryption failure surfaces as an IOException.
        return new String(dpapi(false, Files.readAllBytes(file)), StandardCharsets.UTF_8);
    }

    public static synchronized void save(UUID owner, String provider, String document) throws IOException {
        if (!supported()) return;
        Path file = file(owner, provider);
        Files.createDirectories(file.getParent());
        // Created beside the target so the move stays on one file system.
        Path temporary = Files.createTempFile(file.getParent(), "credential-", ".tmp");
        try {
            Files.write(temporary, dpapi(true, document.getBytes(StandardCharsets.UTF_8)));
            try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temporary); }
    }

    public static synchronized void delete(UUID owner, String provider) throws IOException {
        if (supported()) Files.deleteIfExists(file(owner, provider));
    }

    public static synchronized boolean hasSaved(UUID owner, String provider) throws IOException {
        return supported() && Files.exists(file(owner, provider));
    }

    /** CryptProtectData / CryptUnprotectData for the current Windows user, through the foreign function API. */
    private static byte[] dpapi(boolean protect, byte[] data) throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            Linker linker = Linker.nativeLinker();
            // Both lookups are tied to the arena, so the libraries are released when it closes.
            SymbolLookup crypt = SymbolLookup.libraryLookup("Crypt32", arena), kernel = SymbolLookup.libraryLookup("Kernel32", arena);
            ValueLayout.OfInt dword = ValueLayout.JAVA_INT;
            // Both functions share one shape: input blob, four optional pointers passed as NULL, a
            // flags word, and the output blob.
            MethodHandle call = linker.downcallHandle(crypt.find(protect ? "CryptProtectData" : "CryptUnprotectData").orElseThrow(),
                FunctionDescriptor.of(dword, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS, dword, ValueLayout.ADDRESS));
            MethodHandle free = linker.downcallHandle(kernel.find("LocalFree").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            // DATA_BLOB { DWORD cbData; BYTE *pbData; } on 64-bit Windows: pointer at offset 8.
            MemorySegment input = arena.allocate(16, 8), output = arena.allocate(16, 8), bytes = arena.allocate(Math.max(1, data.length));
            MemorySegment.copy(data, 0, bytes, ValueLayout.JAVA_BYTE, 0, data.length);
            input.set(dword, 0, data.length);
            input.set(ValueLayout.ADDRESS, 8, bytes);
            int ok = (int) call.invokeExact(input, MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL, 1, output);
            if (ok == 0) throw new IOException("Windows credential protection failed");
            // The returned pointer carries no size, so it is widened to the byte count Windows
            // wrote, read as unsigned.
            MemorySegment result = output.get(ValueLayout.ADDRESS, 8).reinterpret(Integer.toUnsignedLong(output.get(dword, 0)));
            try { return result.toArray(ValueLayout.JAVA_BYTE); }
            finally { MemorySegment ignored = (MemorySegment) free.invokeExact(result); }
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Windows credential protection unavailable", e);
        }
    }
}
