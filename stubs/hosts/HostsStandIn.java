/*
 * Stand-in for the program's web hosts (the timestamp server and the driver downloads, which
 * cannot be reached here): one HTTP server that the JVM reaches as its proxy
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>), so the code's URLs stay as written.
 * At /tsa it answers RFC 3161 timestamp requests with BouncyCastle, signed by a TSA key and
 * certificate made at start; any other path gives back a file as the driver download.
 * Usage: java hosts.HostsStandIn <port>
 */
package hosts;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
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

public class HostsStandIn {

    private final TimeStampResponseGenerator timestamps;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    private HostsStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in TSA,C=TR");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, key.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509CertificateHolder cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()));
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

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try {
            if (path.equals("/tsa")) {
                TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                body = timestamps.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            } else {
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
        System.out.println("Stand-in hosts on port " + server.getAddress().getPort());
    }
}
