package tr.com.lormelix;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.security.KeyFactory;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.utils.SecurityUtil;

/**
 * A blank AKIS card for one test JVM: a SoftHSM2 token (SO PIN and PIN 12345) under
 * target/softhsm, reached as akisp11.dll through links in target/, the first folder of the test
 * JVM's LD_LIBRARY_PATH (see the surefire settings in pom.xml; the folder has to exist when the JVM
 * starts), and by P11Module through links named C:\windows\system32\<dll> in the working folder,
 * all to one executable copy of the library, so that the JVM loads it once, as Windows loads one
 * DLL. The driver counts as installed, and the reader holds an AKIS card.
 */
public final class SoftHsmCard {

    /**
     * PIN is the token's user PIN and PUK its SO PIN, as the token init below sets them.
     */
    public static final String PIN = "12345";
    public static final String PUK = "12345";
    public static final String ATR = "3B9F968131FE45806755454B41451252318073B3A180AA";

    private SoftHsmCard() {
    }

    /** Lays out a new blank token and opens it the way the program does. */
    public static Session open() throws Exception {
        return open(ATR);
    }

    /** The same, with a card of the given ATR in the reader. */
    public static Session open(String atr) throws Exception {
        try {
            // Ends the previous test's library before its token files are removed. The catch
            // covers no module yet, or a library already finalized.
            EtugramContext.getPkcs11Module().finalize(null);
        } catch (NullPointerException | TokenException ex) {
            // no module yet, or the code under test finalized the library already
        }
        // Clears what an earlier open left in the context, signer certificate included.
        EtugramContext.finalizeItems();
        EtugramContext.setSignerCert(null);
        // ProgramFiles has to be set. This folder is what lets the driver count as installed.
        Files.createDirectories(Paths.get(System.getenv("ProgramFiles"), "AKIS\\AKiA"));
        Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir")));
        // The reader reports whatever ATR is in the file named by reader.card.
        Files.write(Paths.get(System.getProperty("reader.card")), atr.getBytes());
        // The config is written as softhsm2.conf beside SOFTHSM2_CONF's folder, so that variable
        // has to name this very file.
        Path home = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent();
        Path tokens = home.resolve("tokens");
        // Removing every token leaves the new one blank and keeps objects from earlier tests off
        // it.
        FileUtils.deleteDirectory(tokens.toFile());
        Files.createDirectories(tokens);
        Files.write(home.resolve("softhsm2.conf"), ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n").getBytes());
        // This is the first entry of LD_LIBRARY_PATH, which must exist when the JVM starts.
        Path lib = Paths.get(System.getenv("LD_LIBRARY_PATH").split(File.pathSeparator)[0]);
        Path copy = home.resolve("libsofthsm2.so");
        // Copied only once per home, so every later open links to the path the JVM already loaded.
        if (!Files.exists(copy)) {
            Files.copy(Paths.get("/usr/lib/softhsm/libsofthsm2.so"), copy);
            copy.toFile().setExecutable(true);
        }
        for (String name : new String[] { "akisp11.dll", "aetpkss1.dll", "etpkcs11.dll" }) {
            // On this platform the backslashes are part of the file name, so this link lands in
            // the working folder.
            for (Path link : new Path[] { lib.resolve(name), Paths.get("C:\\windows\\system32\\" + name) }) {
                // createSymbolicLink fails if the name exists, so the old link goes first.
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, copy);
            }
        }
        // --free puts the token in the first free slot; the SO PIN is the PUK.
        run("softhsm2-util", "--init-token", "--free", "--label", "AKIS", "--so-pin", PUK, "--pin", PIN);
        SecurityUtil.findCardTypes();
        SecurityUtil.initSecurityModules();
        return EtugramContext.getPkcs11Session();
    }

    private static void run(String... command) throws IOException, InterruptedException {
        // Output is merged and read to its end before waitFor, so a full pipe cannot stall the
        // child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
    }

    /** Makes an RSA key pair on the card under the given CKA_ID; the session is logged in. */
    public static PublicKey keyPair(Session session, byte[] id) throws Exception {
        RSAPublicKey publicTemplate = new RSAPublicKey();
        // A token object persists after the session. Being private, the key needs a logged-in
        // session.
        publicTemplate.getToken().setBooleanValue(true);
        publicTemplate.getId().setByteArrayValue(id);
        publicTemplate.getModulusBits().setLongValue(2048L);
        // The bytes 01 00 01 give the exponent 65537.
        publicTemplate.getPublicExponent().setByteArrayValue(new byte[] { 1, 0, 1 });
        publicTemplate.getVerify().setBooleanValue(true);
        publicTemplate.getEncrypt().setBooleanValue(true);
        RSAPrivateKey privateTemplate = new RSAPrivateKey();
        privateTemplate.getToken().setBooleanValue(true);
        privateTemplate.getPrivate().setBooleanValue(true);
        privateTemplate.getId().setByteArrayValue(id);
        privateTemplate.getSign().setBooleanValue(true);
        privateTemplate.getDecrypt().setBooleanValue(true);
        KeyPair pair = session.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, publicTemplate, privateTemplate);
        return publicKey((RSAPublicKey) pair.getPublicKey());
    }

    /** The card's RSA public key as a JCA key. */
    public static PublicKey publicKey(RSAPublicKey publicKey) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, publicKey.getModulus().getByteArrayValue()),
                new BigInteger(1, publicKey.getPublicExponent().getByteArrayValue())));
    }

    /** A new card holding a key pair and its certificate (subject as given); the session is logged out. */
    public static X509Certificate issued(String subject) throws Exception {
        Session session = open();
        SecurityUtil.loginSession(session, PIN.toCharArray(), true);
        X509Certificate cert = certificate(keyPair(session, new byte[] { 1 }), subject);
        SecurityUtil.storeX509Cert(cert.getEncoded(), session);
        SecurityUtil.logoutSession(session);
        return cert;
    }

    /** A certificate for the key, with the nonRepudiation key usage, issued by a software CA. */
    public static X509Certificate certificate(PublicKey key, String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new CA key for each certificate: certificates from separate calls share an issuer name
        // but not an issuer key.
        generator.initialize(2048);
        java.security.KeyPair ca = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA,C=TR"),
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key);
        // The key usage extension is marked critical.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
    }

    /** The portal's form of a certificate for the card: "Base64(AES-CBC(cert));Base64(RSA(aesKey))", the AES key also the IV. */
    public static String sealed(byte[] cert, PublicKey key) throws Exception {
        byte[] aesKey = new byte[16];
        new SecureRandom().nextBytes(aesKey);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is also the IV, both 16 bytes, giving AES-128.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey));
        // The two Base64 parts are joined by ";", certificate first, wrapped key second.
        return Base64.getEncoder().encodeToString(aes.doFinal(cert)) + ";" + Base64.getEncoder().encodeToString(encrypt(key, aesKey));
    }

    /** RSA PKCS#1 v1.5 encryption to the card's key. */
    public static byte[] encrypt(PublicKey key, byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        return rsa.doFinal(data);
    }
}
