/*
 * Wraps one token slot's PKCS#11 provider as a lazily loaded KeyStore that asks for its PIN
 * through a callback handler, and stores, reads, deletes and replaces key entries and certificates
 * on the token. The constructor registers the provider with Security. getKeyStore builds and
 * caches the keystore on first use, and the other operations go through it with the same
 * protection parameter. initTLS logs the provider in and points the JVM-wide default TLS key store
 * settings at it.
 */
package tr.com.lormelix.blo;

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
import java.util.Enumeration;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

import tr.com.lormelix.exceptions.EtugramCardException;

public class SlotHome {

    public final AuthProvider provider;
    /**
     * Loaded on the first getKeyStore call and reused afterwards.
     */
    private KeyStore keyStore;

    /**
     * Wraps the callback handler, so each keystore load or entry access that needs the PIN obtains
     * it through that handler.
     */
    private final KeyStore.ProtectionParameter protectionParameter;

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
    private static CK_ATTRIBUTE ATTR_SKEY_TOKEN_TRUE
            = ATTR_TOKEN_TRUE;
    private static final CK_ATTRIBUTE ATTR_TRUSTED_TRUE
            = new CK_ATTRIBUTE(CKA_TRUSTED, true);
    private static final CK_ATTRIBUTE ATTR_PRIVATE_TRUE
            = new CK_ATTRIBUTE(CKA_PRIVATE, true);

    private static final long NO_HANDLE = -1;
    private static final long FINDOBJECTS_MAX = 100;
    private static final String ALIAS_SEP = "/";
    private static final boolean NSS_TEST = false;
    private static boolean CKA_TRUSTED_SUPPORTED = true;

    

    /**
     * Security.addProvider returns -1 without change when a provider of that name is already
     * installed, so reusing a provider across SlotHomes is harmless here.
     */
    public SlotHome(CallbackHandler cbh, AuthProvider provider) {
        this.protectionParameter = new KeyStore.CallbackHandlerProtection(cbh);
        this.callbackHandler = cbh;
        this.provider = provider;
        Security.addProvider(provider);
    }

    /**
     * Removes the provider by name from the JVM-wide list; destroy does the same.
     */
    public void removeProvider() {
        Security.removeProvider(provider.getName());
    }

    /**
     * The first call builds a PKCS11 keystore through the provider, which may prompt via the
     * callback handler; later calls return the cached instance.
     */
    public KeyStore getKeyStore() throws KeyStoreException {

        if (keyStore != null) {
            return keyStore;
        }
        KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", provider, protectionParameter);

        keyStore = builder.getKeyStore();
        return keyStore;
    }

    /**
     * getKeyStore runs first, which on the first call loads the token's keystore through the
     * callback handler. The RSA pair is then generated by the slot's provider with the given key
     * size. If handleException returns without throwing, the result is null.
     */
    public KeyPair generate(int keysize) throws KeyStoreException, EtugramCardException {

        try {
            KeyStore keyStore = getKeyStore();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", provider);
            kpg.initialize(keysize);
            KeyPair key = kpg.generateKeyPair();
            return key;
        } catch (Exception ex) {
            EtugramCardException.handleException(ex, EtugramCardException.ERR_UNKNOWN);
        }
        return null;
    }

    /**
     * Failures go to handleException with code 12, and delete uses code 13.
     */
    public void store(PrivateKey privateKey, Certificate[] chain, String label) throws KeyStoreException, EtugramCardException {
        try {

            KeyStore.Entry entry = new KeyStore.PrivateKeyEntry(privateKey, chain);
            getKeyStore().setEntry(label, entry, protectionParameter);
        } catch (Exception ex) {
            EtugramCardException.handleException(ex, 12);
        }
    }

    public void delete(String label) throws EtugramCardException {
        try {
            getKeyStore().deleteEntry(label);

        } catch (KeyStoreException ex) {
            EtugramCardException.handleException(ex, 13);
        }
    }

    public void store(PublicKey publicKey, Certificate[] chain, String label) throws KeyStoreException {
        getKeyStore().setKeyEntry(label, publicKey, "1234".toCharArray(), chain);

    }

    public void store(KeyStore.Entry entry, String label) throws KeyStoreException {
        getKeyStore().setEntry(label, entry, protectionParameter);

    }

    /**
     * The certificates are taken in path order, first to last, and handed to the chain-based
     * store.
     */
    public void store(PrivateKey privateKey, CertPath certPath, String label) throws KeyStoreException, EtugramCardException {
        Certificate[] chain = certPath.getCertificates().toArray(new Certificate[0]);
        store(privateKey, chain, label);
    }

    public KeyStore.Entry getEntry(String alias) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        return getKeyStore().getEntry(alias, protectionParameter);
    }

    /**
     * Logs in and sets the TLS properties, then replaces the chain's first certificate under alias
     * while keeping the rest, and rewrites the entry. For example, a chain [old, CA] becomes
     * [cert, CA]. The alias must name a private key entry with a chain.
     */
    public void addCert(String alias, Certificate cert) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, Exception {

        initTLS();
        final KeyStore keyStr = getKeyStore();

        final Enumeration<String> keyStoreEnum = keyStr.aliases();

        KeyStore.PrivateKeyEntry keyEntr = (KeyStore.PrivateKeyEntry) keyStr.getEntry(alias, protectionParameter);
        Certificate[] chain = keyStr.getCertificateChain(alias);

        chain[0] = cert;
        store(keyEntr.getPrivateKey(), chain, alias);
    }

    public KeyStore.PrivateKeyEntry GetPrivateKeyEntry(String alias) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        return (KeyStore.PrivateKeyEntry) getKeyStore().getEntry(alias, protectionParameter);
    }

    /**
     * Logs in with a null subject through the callback handler, then sets system properties. The
     * keyStore value NONE is the one used for key stores that have no file. These properties
     * affect the whole JVM.
     */
    public void initTLS() throws LoginException {
        String providerName = provider.getName();
        provider.login(null, callbackHandler);
        System.setProperty("javax.net.ssl.keyStoreType", "pkcs11");
        System.setProperty("javax.net.ssl.keyStoreProvider", providerName) ;
        System.setProperty("javax.net.ssl.keyStore", "NONE");
       
        System.setProperty("javax.net.ssl.trustStore", "NONE") ;

    }
    
    void destroy() {
        Security.removeProvider(provider.getName());
    }

    /**
     * Parses one X.509 certificate from the file; a read or parse failure returns null, and
     * try-with-resources closes the stream in both cases.
     */
    public Certificate importCertificate(File file) {
        try (FileInputStream is = new FileInputStream(file)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(is);
        } catch (CertificateException | IOException e) {
            return null;
        }
    }

    /**
     * Joins the alias, the issuer's canonical name and the decimal serial with "/". For example,
     * alias key1, issuer cn=ca and serial 255 give "key1/cn=ca/255".
     */
    private String getID(String alias, X509Certificate cert) {
        X500Principal issuer = cert.getIssuerX500Principal();
        BigInteger serialNum = cert.getSerialNumber();
        return alias + ALIAS_SEP + issuer.getName(X500Principal.CANONICAL) + ALIAS_SEP + serialNum.toString();
    }

}
