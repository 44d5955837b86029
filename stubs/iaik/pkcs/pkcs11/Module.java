/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11Module;

/** One PKCS#11 library. */
public class Module {

    /** Initialized modules stay reachable until finalized, so no garbage collection finalizes a library in use. */
    private static final Set<Module> INITIALIZED = ConcurrentHashMap.newKeySet();

    private final PKCS11Module module;

    private Module(PKCS11Module module) {
        this.module = module;
    }

    public static Module getInstance(String pkcs11ModulePath) throws IOException {
        return new Module(PKCS11Module.getInstance(pkcs11ModulePath));
    }

    /** The wrapper comes from the served jar for this machine; the given wrapper file is not needed. */
    public static Module getInstance(String pkcs11ModulePath, String pkcs11WrapperPath) throws IOException {
        return getInstance(pkcs11ModulePath);
    }

    public void initialize(Object initArgs) throws TokenException {
        try {
            // initArgs is ignored here; IAIK's wrapper passes it on to C_Initialize.
            module.initialize();
        } catch (org.xipki.pkcs11.wrapper.PKCS11Exception ex) {
            throw new TokenException(PKCS11Constants.ckrCodeToName(ex.getErrorCode()));
        }
        INITIALIZED.add(this);
    }

    public void finalize(Object args) throws TokenException {
        INITIALIZED.remove(this);
        TokenException.call(() -> {
            getPKCS11Module().C_Finalize(args);
            return null;
        });
    }

    @Override
    public void finalize() throws TokenException {
        if (INITIALIZED.contains(this)) {
            finalize(null);
        }
    }

    /**
     * With tokenPresent, the slots holding a card. SoftHSM2 always adds a spare slot whose token is
     * not initialized (no card stands behind it), so such a slot is left out then.
     */
    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] ids = TokenException.call(() -> getPKCS11Module().C_GetSlotList(tokenPresent));
        List<Slot> slots = new ArrayList<>();
        for (long id : ids) {
            if (!tokenPresent || (TokenException.call(() -> getPKCS11Module().C_GetTokenInfo(id)).flags & PKCS11Constants.CKF_TOKEN_INITIALIZED) != 0) {
                slots.add(new Slot(this, id));
            }
        }
        return slots.toArray(new Slot[0]);
    }

    public PKCS11 getPKCS11Module() {
        return module.getPKCS11Module();
    }
}
