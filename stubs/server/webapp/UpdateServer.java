/*
 * Stand-in for the signed update server at https://webapp.example/android-updates/, which can't be
 * had here. publish zips a web bundle folder as bundle-<sha256>.zip and signs its manifest into
 * update.json with the development key in stubs/development.p12; serve answers HTTPS on
 * 127.0.0.1:443 with the published files, using that key's certificate for webapp.example.
 * As a command: UpdateServer <bundle folder> <version> <minNative> <maxNative>
 */
package webapp;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final char[] PASSWORD = "development".toCharArray();

    public static void main(String[] args) throws Exception {
        File site = Files.createTempDirectory("android-updates").toFile();
        publish(new File(args[0]), site, Long.parseLong(args[1]),
            Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        serve(site);
        System.out.println("Serving version " + args[1] + " at https://webapp.example/android-updates/");
    }

    public static void publish(File bundle, File site, long version, int minNative, int maxNative)
            throws Exception {
        File archive = new File(site, "bundle.tmp");
        Path root = bundle.toPath();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
                Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
            }
        }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
            .digest(Files.readAllBytes(archive.toPath())));
        String file = "bundle-" + hash + ".zip";
        archive.renameTo(new File(site, file));
        sign(site, String.format("{\"version\": %d, \"sha256\": \"%s\", \"file\": \"%s\", "
            + "\"minNative\": %d, \"maxNative\": %d}", version, hash, file, minNative, maxNative));
    }

    public static void sign(File site, String manifest) throws Exception {
        byte[] payload = manifest.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) keys().getKey("webapp.example", PASSWORD));
        signer.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        Files.writeString(new File(site, "update.json").toPath(), "{\"payload\": \""
            + base64.encodeToString(payload) + "\", \"signature\": \""
            + base64.encodeToString(signer.sign()) + "\"}");
    }

    public static HttpsServer serve(File site) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/android-updates/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/android-updates/".length());
            File file = new File(site, name);
            if (!name.contains("/") && file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/development.p12")) {
            keys.load(input, PASSWORD);
        }
        return keys;
    }
}
