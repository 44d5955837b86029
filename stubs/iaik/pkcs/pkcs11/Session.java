/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.Object;
import iaik.pkcs.pkcs11.wrapper.PKCS11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** A session with a token. */
public class Session {

    /** The user types of login: false for the security officer, true for the user. */
    public static class UserType {
        public static final boolean SO = false;
        public static final boolean USER = true;
    }

    private final PKCS11 pkcs11;
    private final long sessionHandle;

    Session(PKCS11 pkcs11, long sessionHandle) {
        this.pkcs11 = pkcs11;
        this.sessionHandle = sessionHandle;
    }

    public void login(boolean userType, char[] pin) throws TokenException {
        long type = userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO;
        TokenException.call(() -> {
            pkcs11.C_Login(sessionHandle, type, pin, true);
            return null;
        });
    }

    public void logout() throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_Logout(sessionHandle);
            return null;
        });
    }

    public void closeSession() throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_CloseSession(sessionHandle);
            return null;
        });
    }

    public SessionInfo getSessionInfo() throws TokenException {
        return new SessionInfo(TokenException.call(() -> pkcs11.C_GetSessionInfo(sessionHandle)));
    }

    public void initPIN(char[] pin) throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_InitPIN(sessionHandle, pin, true);
            return null;
        });
    }

    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_SetPIN(sessionHandle, oldPin, newPin, true);
            return null;
        });
    }

    /** A null template finds every object the session can see. */
    public void findObjectsInit(Object template) throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_FindObjectsInit(sessionHandle, template == null ? null : template.toTemplate(), true);
            return null;
        });
    }

    public Object[] findObjects(int maxObjectCount) throws TokenException {
        long[] handles = TokenException.call(() -> pkcs11.C_FindObjects(sessionHandle, maxObjectCount));
        Object[] objects = new Object[handles.length];
        for (int i = 0; i < handles.length; i++) {
            objects[i] = Object.read(pkcs11, sessionHandle, handles[i]);
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_FindObjectsFinal(sessionHandle);
            return null;
        });
    }

    /**
     * Returns nothing and drops the handle of the new object, unlike the IAIK wrapper, whose
     * createObject gives back the created object.
     */
    public void createObject(Object template) throws TokenException {
        TokenException.call(() -> pkcs11.C_CreateObject(sessionHandle, template.toTemplate(), true));
    }

    public void destroyObject(Object object) throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_DestroyObject(sessionHandle, object.getObjectHandle());
            return null;
        });
    }

    public KeyPair generateKeyPair(Mechanism mechanism, Object publicKeyTemplate, Object privateKeyTemplate)
            throws TokenException {
        long[] handles = TokenException.call(() -> pkcs11.C_GenerateKeyPair(sessionHandle, mechanism.toCkMechanism(),
                publicKeyTemplate.toTemplate(), privateKeyTemplate.toTemplate(), true));
        return new KeyPair((Key) Object.read(pkcs11, sessionHandle, handles[0]),
                (Key) Object.read(pkcs11, sessionHandle, handles[1]));
    }

    public void signInit(Mechanism mechanism, Key key) throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_SignInit(sessionHandle, mechanism.toCkMechanism(), key.getObjectHandle(), true);
            return null;
        });
    }

    public byte[] sign(byte[] data) throws TokenException {
        return TokenException.call(() -> pkcs11.C_Sign(sessionHandle, data));
    }

    public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_VerifyInit(sessionHandle, mechanism.toCkMechanism(), key.getObjectHandle(), true);
            return null;
        });
    }

    /** A signature that does not verify throws. */
    public void verify(byte[] data, byte[] signature) throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_Verify(sessionHandle, data, signature);
            return null;
        });
    }

    public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
        TokenException.call(() -> {
            pkcs11.C_DecryptInit(sessionHandle, mechanism.toCkMechanism(), key.getObjectHandle(), true);
            return null;
        });
    }

    public byte[] decrypt(byte[] data) throws TokenException {
        return TokenException.call(() -> pkcs11.C_Decrypt(sessionHandle, data));
    }
}
