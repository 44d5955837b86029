/*
 * Loads a PKCS#11 native module from a Windows system directory or a configured path, registers a
 * SunPKCS11 security provider for it, and hands out one SlotHome per token slot. The constructor
 * resolves the module path. When asked, it also builds a slotless provider, the low-level PKCS11
 * wrapper and the smart-card terminal list, and waitForCard and getFirstSlot rely on those last
 * two fields. getProvider writes an inline provider configuration per slot and remembers the last
 * provider's name, so repeat calls for the same slot reuse it. waitForCard polls slots and
 * terminals and compares each SlotChange snapshot with the one kept in the change field.
 */
package tr.com.lormelix.blo;

import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AuthProvider;
import java.security.ProviderException;
import java.security.Security;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.BaseUtil;

public final class P11Module {

    /**
     * INSERTED makes waitForCard return newly usable slot IDs; REMOVED makes it return the slot
     * IDs that dropped out.
     */
    public enum WaitForAction {
        INSERTED, REMOVED
    };

    private static final Map<String, P11Module> containers = new HashMap<String, P11Module>();
    /**
     * Caches one SlotHome per slot ID so later lookups reuse its provider and keystore; it is
     * created only when the module file is executable, and getSlot and getFirstSlot need it.
     */
    private Map<Long, SlotHome> mSlot = null;

    public String modulePath = null;
    public PKCS11 pkcs11 = null;
    public CardTerminals terminals = null;
    /**
     * Guards waitForCard: wait() releases this object's monitor, so a second thread could
     * otherwise enter the synchronized method while the first one sleeps.
     */
    private boolean isWaiting = false;

    /**
     * Latest slot snapshot, kept across waitForCard calls so each poll is compared with the set of
     * usable slots from the poll before it.
     */
    private SlotChange change;

    /**
     * Name of the provider most recently configured by getProvider, which is also published to the
     * shared context; it is null until the first configuration.
     */
    private String _providerName = null;

    public P11Module( boolean isWinAltPath, String pkcs11dll, boolean isPKCSDirectPath, boolean isAddedProvider) throws EtugramCardException, IOException, Exception {
        try {
            // The 32-bit system directory is the default; the SysWOW64 copy is used only when that
            // file is missing.
            String path = "C:\\windows\\system32\\" + pkcs11dll;
            String path64 = "C:\\windows\\SysWOW64\\" + pkcs11dll;
            if (isPKCSDirectPath) {
                path = EtugramContext.getPkcs11Path();
            } else {
                if (!isWinAltPath) {
                    if (!new File(path).exists()) {
                        if (new File(path64).exists()) {
                            path = path64;
                        } else {
                            // The path stays at the system32 value here, so the isFile check below
                            // throws PKCS11MODULE_NOT_EXIST.
                            BaseUtil.printLog(LogType.ERROR, " Pkcs11 Module not found!");
                            BaseUtil.showMessage(TrayIcon.MessageType.ERROR, "Bilgisayar\u00c4\u00b1n\u00c4\u00b1zda Kurulu Ak\u00c4\u00b1ll\u00c4\u00b1 Kart Uygulamas\u00c4\u00b1 Bulunmuyor!", null);
                        }
                    }
                } else {
                    path = "D:\\windows\\system32\\" + pkcs11dll;
                }
            }

            File fModule = new File(path);
            try {
                // The canonical form resolves relative segments so one module gives one path
                // string; a failure is logged and rethrown, then wrapped by the outer catch.
                path = fModule.getCanonicalPath();
            } catch (IOException ex) {
                Logger.getLogger(P11Module.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }

            P11Module container = P11Module.containers.get(path);
            if(!fModule.isFile())
                throw new EtugramCardException(EtugramCardException.PKCS11MODULE_NOT_EXIST, "Module file '" + path + "' not existing");
            // A module that is not executable leaves mSlot, modulePath, pkcs11 and terminals null.
            if (fModule.canExecute()) {
                mSlot = new HashMap<Long, SlotHome>();
                modulePath = path;
                if (isAddedProvider) {
                    try{
                        // Slot -1 writes no slot line into the configuration; a ProviderException
                        // here is only logged, and setup continues.
                        getProvider(-1l);
                    } catch(ProviderException t){
                        BaseUtil.printLog(LogType.ERROR, "Not Handled security java security provider caused by :" + t.getMessage());
                    }

                    // Only this branch sets pkcs11 and terminals; waitForCard and getFirstSlot
                    // dereference them, so they require an executable module and isAddedProvider
                    // true.
                    this.pkcs11 = PKCS11.getInstance(this.modulePath, null, null, false);
                    this.terminals = TerminalFactory.getDefault().terminals();
                }
            }

        } catch (Exception ex) {
            // Every exception from the block, including the PKCS11MODULE_NOT_EXIST one above,
            // leaves as ERR_UNKNOWN carrying the original message.
            throw new EtugramCardException(EtugramCardException.ERR_UNKNOWN, ex.getMessage());
        }
        BaseUtil.printLog(LogType.INFO, "P11Module Instance is created");

    }

    /**
     * Blocks until a change matching action appears and returns the latest snapshot's added or
     * removed IDs. That list can be empty when only the CARD_PRESENT terminal count moved: one
     * card before and two after, with no new usable slot, makes INSERTED return an empty list. Any
     * failure or interrupt returns null.
     */
    public synchronized List<Long> waitForCard(WaitForAction action) {
        if (this.isWaiting) {
            // A second concurrent caller fails with an Error rather than sharing the change field.
            throw new Error("only one wait permitted at a time");
        }
        this.isWaiting = true;
        int nrOfInsertedCardsBefore, nrOfInsertedCardsAfter;
        try {
            nrOfInsertedCardsBefore = terminals.list(CardTerminals.State.CARD_PRESENT).size();
            // The first snapshot has no predecessor, so it only records usedSlots and reports no
            // additions or removals.
            if (this.change == null) {
                this.change = new SlotChange(null);
            }
            // Poll every 3 seconds until a slot or terminal change matching the action is seen
            while (true) {
                // wait releases the monitor during the three-second pause; a notify on this object
                // would end the pause early.
                wait(3000);
                this.change = new SlotChange(this.change.usedSlots);
                nrOfInsertedCardsAfter = terminals.list(CardTerminals.State.CARD_PRESENT).size();
                if (action == WaitForAction.INSERTED && (this.change.addedSlotIDs.size() > 0 || nrOfInsertedCardsAfter > nrOfInsertedCardsBefore)) {
                    return this.change.addedSlotIDs;
                } else if (action == WaitForAction.REMOVED && (this.change.removedSlotIDs.size() > 0 || nrOfInsertedCardsAfter < nrOfInsertedCardsBefore)) {
                    return this.change.removedSlotIDs;
                }
                // Each round compares with the previous poll only, not with the count at entry.
                nrOfInsertedCardsBefore = nrOfInsertedCardsAfter;
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that wait cleared when it threw.
                Thread.currentThread().interrupt();
            }
            BaseUtil.printLog(LogType.ERROR, "Waiting for the card failed caused by : " + e);
            return null;
        } finally {
            // Reset on every exit so the next call can wait.
            this.isWaiting = false;
        }
    }

    /**
     * Snapshot of the slots holding a usable token, plus the difference from an earlier snapshot's
     * set. For example, an old set {1, 2} and a current set {2, 3} give addedSlotIDs [3] and
     * removedSlotIDs [1].
     */
    private class SlotChange {

        final List<Long> addedSlotIDs = new LinkedList<Long>();
        final List<Long> removedSlotIDs = new LinkedList<Long>();
        final Set<Long> usedSlots;

        SlotChange(Set oldUsedSlots) throws PKCS11Exception {
            // true asks the module only for slots with a token present.
            long[] slotNrs = pkcs11.C_GetSlotList(true);
            this.usedSlots = getUsedSlotSet(slotNrs);

            if (oldUsedSlots == null) {
                return;
            }
            // Added slots come from the current slot list, removed ones from the earlier set: a slot
            // whose card is gone drops out of slotNrs.
            for (int i = 0; i < slotNrs.length; i++) {
                Long slotID = new Long(slotNrs[i]);
                if (this.usedSlots.contains(slotID)) {
                    if (!oldUsedSlots.contains(slotID)) {
                        this.addedSlotIDs.add(slotID);
                    }
                }
            }
            for (Object slotID : oldUsedSlots) {
                if (!this.usedSlots.contains(slotID)) {
                    this.removedSlotIDs.add((Long) slotID);
                }
            }
        }
    };

    /**
     * Reuses the provider registered under _providerName when it is bound to slotID; otherwise one
     * for that slot is made.
     */
    public AuthProvider getProvider(Long slotID) {
        AuthProvider provider = (AuthProvider) Security.getProvider(_providerName);
        // Reuse needs the registered provider's name to end with -slot plus this ID. Slot 3 gives
        // a name ending in -slot3, and slot -1 one ending in -slot-1.
        if (provider == null || !provider.getName().endsWith("-slot" + slotID)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            // The module's file name plus the slot suffix makes the provider name that the reuse
            // check above matches.
            pw.println("name = " + new File(modulePath).getName() + "-slot" + slotID);
            pw.println("library = " + modulePath);
            if (slotID != -1) {
                pw.println("slot = " + slotID);
            }
            // These templates apply to public and private key objects the provider creates, such
            // as during RSA generation on the token. The private key stays on the token as
            // sensitive and not extractable, and both keys get CKA_ID 1.
            pw.println("attributes(*, CKO_PUBLIC_KEY, *) = {");
            pw.println("  CKA_ID = 1");
            pw.println("  CKA_CLASS = 2");
            pw.println("  CKA_TOKEN = true");
            pw.println("  CKA_PRIVATE = false");
            pw.println("  CKA_ENCRYPT = true");
            pw.println("  CKA_VERIFY = true");
            pw.println("  CKA_VERIFY_RECOVER = true");
            pw.println("  CKA_WRAP = true");
            pw.println("  CKA_PUBLIC_EXPONENT = 65537");
            pw.println("  CKA_MODULUS_BITS = 2048");
            pw.println("}");

            pw.println("attributes(*, CKO_PRIVATE_KEY, *) = {");
            pw.println("  CKA_ID = 1");
            pw.println("  CKA_CLASS = 3");
            pw.println("  CKA_PRIVATE = true");
            pw.println("  CKA_SENSITIVE = true");
            pw.println("  CKA_EXTRACTABLE = false");
            pw.println("  CKA_DECRYPT = true");
            pw.println("  CKA_SIGN = true");
            pw.println("  CKA_UNWRAP = true");
            pw.println("  CKA_SIGN_RECOVER = true");
            pw.println("  CKA_TOKEN = true");
            pw.println("}");
            pw.flush();
            pw.close();
            BaseUtil.printLog(LogType.INFO, baos.toString());
            // The leading -- tells SunPKCS11 that the argument is configuration text rather than a
            // file name; configure returns a new provider instance.
            provider = (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + baos.toString());
            _providerName = provider.getName();
            // The provider is registered globally, and its name is published to the shared
            // context.
            Security.addProvider(provider);
            EtugramContext.setProviderName(_providerName);

        }
        return provider;
    }

    /**
     * A slot counts only when C_GetTokenInfo succeeds for it. Slots that throw PKCS11Exception are
     * left out, so an empty or wholly failing list gives an empty set.
     */
    private Set<Long> getUsedSlotSet(long[] slotNrs) {
        Set<Long> set = new HashSet<Long>();
        for (int i = 0; i < slotNrs.length; i++) {
            long slotID = slotNrs[i];
            try {
                this.pkcs11.C_GetTokenInfo(slotID);
                set.add(new Long(slotID));
            } catch (PKCS11Exception e) {
                /* OK, can't use this slot */

            }
        }
        return set;
    }

    /**
     * Uses the first slot reported with a token present, so indexing slotNrs[0] throws when there
     * is none. A SlotHome already cached for that slot is returned with the callback handler it
     * was first created with.
     */
    public SlotHome getFirstSlot(CallbackHandler callbackHandler) throws Exception {
        long[] slotNrs = pkcs11.C_GetSlotList(true);
        SlotHome existing = mSlot.get(slotNrs[0]);
        if (existing != null) {
            if (existing.callbackHandler != callbackHandler) {
            }
            return existing;
        }
        AuthProvider provider = getProvider(slotNrs[0]);
        SlotHome newSlot = new SlotHome(callbackHandler, provider);
        mSlot.put(slotNrs[0], newSlot);
        return newSlot;
    }

    /**
     * Caches like getFirstSlot but for a given ID. A new SlotHome gets this slot's provider, and
     * its constructor registers that provider with Security again.
     */
    public SlotHome getSlot(Long slotID, CallbackHandler callbackHandler) throws Exception {
        SlotHome existing = mSlot.get(slotID);
        if (existing != null) {
            if (existing.callbackHandler != callbackHandler) {
            }
            return existing;
        }
        AuthProvider provider = getProvider(slotID);
        SlotHome newSlot = new SlotHome(callbackHandler, provider);
        mSlot.put(slotID, newSlot);
        BaseUtil.printLog(LogType.INFO, "SlotHome created");
        return newSlot;
    }

}
