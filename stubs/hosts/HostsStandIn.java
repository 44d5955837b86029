/*
 * Stand-in for the program's web hosts (the timestamp server and the driver downloads, which
 * cannot be reached here): one HTTP server that the JVM reaches as its proxy
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>), so the code's URLs stay as written.
 * At /tsa it answers RFC 3161 timestamp requests with BouncyCastle, signed by a TSA key and
 * certificate made at start; any other path gives back a file as the driver download. The https
 * URLs (the driver downloads) are reached through a tunnel on the next port, the JVM's https proxy
 * (-Dhttps.proxyHost=localhost -Dhttps.proxyPort=<port + 1>): it answers HTTP CONNECT and joins
 * the connection to an HTTPS server with the same answers, whose certificate for downloads.example
 * is made at start and written to a trust store for the JVM (-Djavax.net.ssl.trustStore=<file>,
 * password "changeit").
 * Usage: java hosts.HostsStandIn <port> <trust store file>
 */
package hosts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HostsStandIn {

    private final TimeStampResponseGenerator timestamps;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    /** A certificate of the key for the name, signed by itself, valid for a year, with the extension. */
    private static X509CertificateHolder selfSigned(KeyPair key, String name, Extension extension) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(name), BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name(name), key.getPublic());
        builder.addExtension(extension);
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()));
    }

    private static KeyPair rsaKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private HostsStandIn() throws Exception {
        KeyPair key = rsaKey();
        X509CertificateHolder cert = selfSigned(key, "CN=Stand-in TSA,C=TR",
                new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivate(), new JcaX509CertificateConverter().getCertificate(cert)),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokens.addCertificates(new JcaCertStore(List.of(cert)));
        timestamps = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    /** Starts the server on the port (0: any free port); its address tells the port. */
    public static HttpServer start(int port) throws Exception {
        HostsStandIn hosts = new HostsStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", hosts::handle);
        server.start();
        return server;
    }

    /**
     * Starts the https tunnel on the port (0: any free port; the socket tells the port) and writes
     * the trust store that holds the HTTPS server's certificate.
     */
    public static ServerSocket startTunnel(int port, Path trustStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyPair key = rsaKey();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(selfSigned(key, "CN=downloads.example",
                new Extension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "downloads.example")).getEncoded())));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("host", key.getPrivate(), password, new Certificate[] { cert });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", new HostsStandIn()::handle);
        https.start();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("host", cert);
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, password);
        }

        ServerSocket tunnel = new ServerSocket(port, 0, InetAddress.getByName("localhost"));
        Thread accepting = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    new Thread(() -> join(client, https.getAddress().getPort())).start();
                } catch (IOException ex) {
                    // the tunnel was closed
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        return tunnel;
    }

    /** Reads the CONNECT request's head, answers it and copies the bytes both ways to the HTTPS server. */
    private static void join(Socket client, int httpsPort) {
        // The host and port named in the CONNECT request are never read. Every tunnel goes to the
        // one HTTPS server, whose certificate names only downloads.example.
        try (client; Socket server = new Socket("localhost", httpsPort)) {
            InputStream in = client.getInputStream();
            String end = "\r\n\r\n";
            for (int matched = 0; matched < end.length();) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                matched = c == end.charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException ex) {
                    // either side closed the connection
                }
            });
            up.start();
            server.getInputStream().transferTo(client.getOutputStream());
            up.join();
        } catch (Exception ex) {
            // either side closed the connection
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try {
            if (path.equals("/tsa")) {
                TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                body = timestamps.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            } else {
                // Every path other than /tsa gets this one line of text naming the URL, not an
                // installer.
                body = ("Stand-in driver installer for " + exchange.getRequestURI() + "\n").getBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            }
            exchange.sendResponseHeaders(200, body.length);
        } catch (Exception ex) {
            body = String.valueOf(ex.getMessage()).getBytes();
            exchange.sendResponseHeaders(400, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]));
        ServerSocket tunnel = startTunnel(server.getAddress().getPort() + 1, Paths.get(args[1]));
        System.out.println("Stand-in hosts on port " + server.getAddress().getPort() + ", https tunnel on port " + tunnel.getLocalPort());
    }
}
