package tr.com.lormelix.fonk.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CERTIFICATE_TYPE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_TRUSTED;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKC_X_509;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_SECRET_KEY;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

import tr.com.lormelix.exceptions.EtugramCardException;

/**
 * A SlotHome object provides access to a PKCS#11 token slot through an
 * AuthProvider. It wraps a Java KeyStore with a CallbackHandler to perform the
 * generation, storage and usage of keys and certificates on a smart card.
 *
 * Furthermore it can configure the (JSSE) TLS use of a smart card.
 */
public class SlotHome {

    private KeyStore keyStore;

    /**
     * Entry access asks for the PIN through the callback handler instead of a fixed password.
     */
    private final KeyStore.ProtectionParameter protectionParameter;

    /**
     * P11Module reads this handler but keeps it only for login.
     */
    final CallbackHandler callbackHandler;

    private static final CK_ATTRIBUTE ATTR_CLASS_CERT
            = new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE);

    private static final CK_ATTRIBUTE ATTR_CLASS_PKEY
            = new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY);

    private static final CK_ATTRIBUTE ATTR_CLASS_SKEY
            = new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY);

    private static final CK_ATTRIBUTE ATTR_X509_CERT_TYPE
            = new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509);

    private static final CK_ATTRIBUTE ATTR_TOKEN_TRUE
            = new CK_ATTRIBUTE(CKA_TOKEN, true);

    private static CK_ATTRIBUTE ATTR_SKEY_TOKEN_TRUE = ATTR_TOKEN_TRUE;

    private static final CK_ATTRIBUTE ATTR_TRUSTED_TRUE
            = new CK_ATTRIBUTE(CKA_TRUSTED, true);

    private static final CK_ATTRIBUTE ATTR_PRIVATE_TRUE
            = new CK_ATTRIBUTE(CKA_PRIVATE, true);

    private static final long NO_HANDLE = -1;

    private static final long FINDOBJECTS_MAX = 100;

    private static final String ALIAS_SEP = "/";

    private static final boolean NSS_TEST = false;

    private static boolean CKA_TRUSTED_SUPPORTED = true;

    public final AuthProvider provider;

    /**
     * Create a SlotHome object using the provided callbackhandler and provider
     *
     */
    SlotHome(CallbackHandler cbh, AuthProvider provider)
    {
        this.protectionParameter = new KeyStore.CallbackHandlerProtection(cbh);
        this.callbackHandler = cbh;
        this.provider = provider;
        // Security.addProvider leaves an already installed provider of the same name in place and
        // returns -1. A provider added by P11Module stays as it is.
        Security.addProvider(provider);
    }

    /**
     * Removes the Provider from the security provider list
     **/
    public void removeProvider() {
        Security.removeProvider(provider.getName());
    }

    /**
     * Returns the keystore of the slot, creating it on first use
     *
     */
    public KeyStore getKeyStore() throws KeyStoreException {

        // The key store is built once and reused for the life of this object.
        if (keyStore != null) {
            return keyStore;
        }
        // The builder loads the PKCS11 key store through the provider, which logs in by asking the
        // handler for the PIN.
        KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", provider, protectionParameter);
        keyStore = builder.getKeyStore();
        return keyStore;
    }

    /**
     * Generate a new Keypair
     *
     * @param keysize
     * @return - The Keypair
     */
    public KeyPair generate(int keysize) throws KeyStoreException, EtugramCardException {
        KeyPairGenerator kpg;
        try {
            // Loads the key store first so the token is logged in before key generation.
            getKeyStore();
            kpg = KeyPairGenerator.getInstance("RSA", provider);

            kpg.initialize(keysize);
            return kpg.generateKeyPair();
        } catch (Exception ex) {
            EtugramCardException.handleException(ex, EtugramCardException.ERR_UNKNOWN);
        }
        // Reached only if handleException returns without throwing.
        return null;
    }

    /**
     * Save the provided Key and a certificate chain
     * on the smartCard.
     *
     * Keys are stored as protected (PIN) resources
     *
     * @param privateKey
     * @param chain - Certificate chain
     * @param label
     */
    public void store(PrivateKey privateKey, Certificate[] chain, String label)
            throws KeyStoreException, EtugramCardException {
        try {
            
            KeyStore.Entry entry = new KeyStore.PrivateKeyEntry(privateKey, chain);
            getKeyStore().setEntry(label, entry, protectionParameter);
        } catch (Exception ex) {
            EtugramCardException.handleException(ex, 12);
        }
    }

    /**
     * Delete the given key and corresponding certificate from the smartCard.
     *
     * @param label
     */
    public void delete(String label) throws EtugramCardException {
        try {
            getKeyStore().deleteEntry(label);
        } catch (KeyStoreException ex) {
            EtugramCardException.handleException(ex, 13);
        }
    }

    /**
     * Add a public key/certificate chain to a given alias.
     *
     * @param publicKey
     * @param chain
     * @param label
     */
    public void store(PublicKey publicKey, Certificate[] chain, String label) throws KeyStoreException {
        getKeyStore().setKeyEntry(label, publicKey, "1234".toCharArray(), chain);
    }

    /**
     * Add a KeyStore.entry (private key with cert chain or a single cert) to
     * the smart card
     *
     * @param entry
     * @param label
     * @throws KeyStoreException
     */
    public void store(KeyStore.Entry entry, String label) throws KeyStoreException {
        getKeyStore().setEntry(label, entry, protectionParameter);
    }

    /**
     * Delegate method for a certificate path
     *
     * @param privateKey
     * @param certPath
     * @param label
     * @throws KeyStoreException
     * @throws EtugramCardException
     */
    public void store(PrivateKey privateKey, CertPath certPath, String label)
            throws KeyStoreException, EtugramCardException {
        // The CertPath order is kept, so the chain starts with its first (target) certificate.
        Certificate[] chain = certPath.getCertificates().toArray(new Certificate[0]);
        this.store(privateKey, chain, label);
    }

    /**
     * Return an entry from the token
     *
     * @param alias
     * @return the keystore entry for the alias
     */
    public KeyStore.Entry getEntry(String alias)
            throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        return getKeyStore().getEntry(alias, protectionParameter);
    }

    /**
     * Replace the first certificate of the chain for the private key related
     * to the given alias on the smart card.
     *
     * @param alias
     * @param cert
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws Exception
     */
    public void addCert(String alias, Certificate cert) throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException, Exception {
        // Logs in and sets the JVM-wide JSSE properties before the entry is read.
        this.initTLS();
        KeyStore keyStr = getKeyStore();
        keyStr.aliases();
        KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) keyStr.getEntry(alias, protectionParameter);
        Certificate[] chain1 = keyStr.getCertificateChain(alias);
        // Only the first certificate is replaced, and the key is written back under the same alias
        // with the rest of the chain. The cast above fails if the alias holds no private key.
        chain1[0] = cert;
        this.store(pke.getPrivateKey(), chain1, alias);
    }

    /**
     * Return a private key entry from the card for an alias.
     *
     * @param alias
     * @return the private key entry
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableEntryException
     * @throws KeyStoreException
     */
    public KeyStore.PrivateKeyEntry GetPrivateKeyEntry(String alias)
            throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        // Throws ClassCastException when the alias holds a certificate-only entry.
        return (KeyStore.PrivateKeyEntry) this.getKeyStore().getEntry(alias, protectionParameter);
    }

    /**
     * Log the card in and configure the JSSE system properties to use the
     * provider's PKCS#11 keystore.
     *
     */
    public void initTLS() throws LoginException {
        String providerName = provider.getName();
        // Logs in with a null Subject; the handler supplies the PIN.
        provider.login(null, callbackHandler);
        System.setProperty("javax.net.ssl.keyStoreType", "pkcs11");
        System.setProperty("javax.net.ssl.keyStoreProvider", providerName);
        // These are JVM-wide system properties, so SSL contexts created later in this process pick
        // up the card's key store.
        System.setProperty("javax.net.ssl.keyStore", "NONE");
        System.setProperty("javax.net.ssl.trustStore", "NONE");
    }

    /**
     * Remove the provider from the provider list.
     */
    void destroy() {
        Security.removeProvider(provider.getName());
    }

    /**
     * Reads an X.509 certificate from a file.
     *
     * @param file the certificate file
     * @return the certificate, or null if it cannot be read
     */
    public Certificate importCertificate(File file){
        // Returns null when the file cannot be read or holds no valid certificate.
        try (FileInputStream fis = new FileInputStream(file)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(fis);
        } catch (CertificateException | IOException e) {
        }
        return null;
    }

    /**
     * For example, alias "k", issuer "CN=CA,C=TR" and serial 5 give "k/cn=ca,c=tr/5", since the
     * CANONICAL form lowercases names.
     */
    private String getID(String alias, X509Certificate cert) {
        X500Principal issuer = cert.getIssuerX500Principal();
        java.math.BigInteger serialNum = cert.getSerialNumber();
        StringBuilder sb = new StringBuilder();
        sb.append(alias);
        sb.append(ALIAS_SEP);
        sb.append(issuer.getName(X500Principal.CANONICAL));
        sb.append(ALIAS_SEP);
        sb.append(serialNum.toString());
        return sb.toString();
    }

}
