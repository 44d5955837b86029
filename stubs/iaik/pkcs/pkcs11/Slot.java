/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11;

/** A slot of a module. */
public class Slot {

    private final Module module;
    private final long slotID;

    Slot(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public long getSlotID() {
        return slotID;
    }

    public SlotInfo getSlotInfo() throws TokenException {
        return new SlotInfo(TokenException.call(() -> module.getPKCS11Module().C_GetSlotInfo(slotID)));
    }

    public Token getToken() {
        // Returns a token even for an empty slot, where the IAIK wrapper gives null.
        return new Token(module, slotID);
    }
}
