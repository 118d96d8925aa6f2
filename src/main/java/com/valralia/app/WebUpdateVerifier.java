/*
 * Static checks used while installing an update: an RSA signature check over SHA-256 against an
 * X.509 certificate, a lowercase hex SHA-256 of a file, and a bounded ZIP extraction into a new
 * directory. verify throws when the signature does not match. unpack throws on paths outside the
 * destination, repeated names, more than 2000 entries, more than 200 MiB extracted in total, or
 * missing required files. It leaves any partial output for the caller to remove.
 */
package com.valralia.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class WebUpdateVerifier {
    /**
     * The certificate stream is read here but not closed, and a parse or algorithm failure
     * surfaces as its own exception rather than SecurityException.
     */
    public static void verify(byte[] payload, byte[] signature, InputStream certificate) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509")
            .generateCertificate(certificate));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new SecurityException("Unsigned update");
    }

    public static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768];
        try (InputStream input = new FileInputStream(file)) {
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Each byte is masked to 0..255 and written as two lowercase hex digits, so byte -1
        // becomes "ff" and the result is always 64 characters, matching the [0-9a-f]{64} pattern
        // used by WebUpdates.
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    public static void unpack(File archive, File destination) throws Exception {
        // The destination must be new, so files from an earlier attempt are never mixed into this
        // one.
        if (destination.exists()) throw new IOException("Update directory already exists");
        if (!destination.mkdirs()) throw new IOException("Cannot prepare update");
        // The trailing separator stops a sibling such as "staging2" from passing a prefix test
        // meant for "staging".
        String destinationPrefix = destination.getCanonicalPath() + File.separator;
        Set<String> written = new HashSet<>();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(archive))) {
            byte[] buffer = new byte[32768];
            long unpacked = 0;
            for (int entries = 0, read; ; ) {
                ZipEntry entry = input.getNextEntry();
                if (entry == null) break;
                // Directory entries count too, so the 2001st entry of any kind throws.
                if (++entries > 2000) throw new IOException("Too many update files");
                String name = entry.getName();
                File output = new File(destination, name);
                // Reject entries that would escape the destination or repeat a path.
                if (name.contains("\\") || name.startsWith("/")
                    || !output.getCanonicalPath().startsWith(destinationPrefix)
                    || !written.add(name)) throw new SecurityException("Invalid update path");
                if (entry.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) throw new IOException("Invalid directory");
                    continue;
                }
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Invalid parent");
                try (OutputStream writer = new FileOutputStream(output)) {
                    while ((read = input.read(buffer)) != -1) {
                        // The total runs across all entries, so the cap is on the whole bundle.
                        // For example, 200 files of 1.1 MiB each stop with an error partway
                        // through.
                        unpacked += read;
                        if (unpacked > 200L * 1024 * 1024) throw new IOException("Update too large");
                        writer.write(buffer, 0, read);
                    }
                }
            }
        }
        // The required files are checked only after full extraction. If one is missing, the
        // extracted tree stays in place for the caller to erase.
        for (String required : new String[] {
            "index.html", "config.js", "site-inline-1.js", "native-bridge.js"
        }) if (!new File(destination, required).isFile()) throw new IOException("Incomplete update");
    }
}
