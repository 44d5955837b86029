package tr.com.lormelix.fonk.pkcs11;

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

/**
 * Loads one PKCS#11 library, registers a SunPKCS11 provider for it and hands out one SlotHome per
 * slot ID. Each SlotHome is created on first request and reused afterwards.
 */
public final class P11Module {

    /**
     * Static cache of PKCS11 modules keyed by canonical module path.
     */
    private static final Map<String, P11Module> containers = new HashMap();

    /**
     * Map items Long -> SlotHome
     */
    private Map<Long, SlotHome> mSlot = null;

    /**
     * Contains the filename + library path of the PKCS#11 library
     */
    public String modulePath = null;

    /**
     * The PKCS#11 object which is used for native calls to the P11 library
     */
    public PKCS11 pkcs11 = null;

    public CardTerminals terminals = null;

    private boolean isWaiting = false;

    private SlotChange change;

    private String _providerName = null;

    /**
     * Resolves the library path first. Only when isAddedProvider is true and the file is
     * executable does it register the provider and open the native module and the PC/SC terminal
     * list. Every exception, including the code 12 thrown below, is rewrapped as an
     * EtugramCardException with code 1 and the original message.
     */
    public P11Module(boolean isWinAltPath, String pkcs11dll, boolean isPkcsDirectPath, boolean isAddedProvider) throws EtugramCardException, IOException, Exception {

        try {
            String path = "C:\\windows\\system32\\" + pkcs11dll;
            String path64 = "C:\\windows\\SysWOW64\\" + pkcs11dll;
            if (isPkcsDirectPath) {
                path = EtugramContext.getPkcs11Path();
            } else {
                if (!isWinAltPath) {

                    // Falls back to the SysWOW64 copy only when the system32 copy is absent. If
                    // neither exists, a message is shown and the isFile check below rejects the
                    // path.
                    if (!(new File(path)).exists()) {
                        if ((new File(path64)).exists()) {
                            path = path64;
                        } else {
                            BaseUtil.printLog(LogType.ERROR, " Pkcs11 Module not found!");
                            BaseUtil.showMessage(TrayIcon.MessageType.ERROR, "Bilgisayar\u00c4\u00b1n\u00c4\u00b1zda Kurulu Ak\u00c4\u00b1ll\u00c4\u00b1 Kart Uygulamas\u00c4\u00b1 Bulunmuyor!", null);
                        }
                    }

                } else {
                    path = "D:\\windows\\system32\\" + pkcs11dll;
                }
            }
// Ensure that we work with a canonical path in order to collate on it
            File fModule = new File(path);
            try {

                // The canonical form makes different spellings of the same library collate to one
                // key.
                path = fModule.getCanonicalPath();
            } catch (IOException ex) {
                Logger.getLogger(P11Module.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
            P11Module container = containers.get(path);

            if (!fModule.isFile()) {
                throw new EtugramCardException(EtugramCardException.PKCS11MODULE_NOT_EXIST, "Module file '" + path + "' not existing");
            }
            // the module is only loaded when it has exec permission
            if (fModule.canExecute()) {

                // Reached only for an executable file. Otherwise the instance keeps mSlot,
                // modulePath and pkcs11 as null.
                mSlot = new HashMap<Long, SlotHome>();

                modulePath = path;
                if (isAddedProvider) {

                    try {
                        // Registers the provider before the wrapper is opened. Slot -1 leaves the
                        // "slot" line out of the generated config.
                        getProvider(-1L);
                    } catch (ProviderException t) {
                        // A ProviderException here is only logged, so the native module is still
                        // opened.
                        BaseUtil.printLog(LogType.ERROR, "Not Handled security java security provider caused by :" + t.getMessage());

                    }
                    this.pkcs11 = PKCS11.getInstance(modulePath, null, null, false);
                    // terminals is set only here, and waitForCard reads it on every beat.
                    this.terminals = TerminalFactory.getDefault().terminals();
                }
            }

        } catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.ERR_UNKNOWN, ex.getMessage());
        }
        BaseUtil.printLog(LogType.INFO, "P11Module Instance is created");
    }

    /**
     * Waits for a card on a Pkcs11 device. The device's slot change event is
     * polled every 3 seconds.
     *
     * @param action the event to wait for: INSERTED or REMOVED.
     * @return a List<Long> object with the slot ids on which the event has
     * occured. null is returned on failure.
     */
    public synchronized List<Long>  waitForCard(final WaitForAction action) {
        if (this.isWaiting) {
            throw new Error("only one wait permitted at a time");
        }
        final int POLLBEATMILLIS = 3000;
        this.isWaiting = true;
        try {
            // This is the baseline card count from PC/SC. A count change seen only by the terminal
            // list also ends the wait.
            int nrOfInsertedCardsBefore = this.terminals.list(CardTerminals.State.CARD_PRESENT).size();
            if (this.change == null) {
                this.change = new SlotChange(null);
            }

            for (;;) {
                this.wait(POLLBEATMILLIS);
                // Each SlotChange is diffed against the previous one's usedSlots, so the added and
                // removed lists cover only the last 3 s beat.
                this.change = new SlotChange(this.change.usedSlots);

                int nrOfInsertedCardsAfter = terminals.list(CardTerminals.State.CARD_PRESENT).size();

                if ((action == WaitForAction.INSERTED && (this.change.addedSlotIDs.size() > 0 || nrOfInsertedCardsAfter > nrOfInsertedCardsBefore))
                        || (action == WaitForAction.REMOVED && (this.change.removedSlotIDs.size() > 0 || nrOfInsertedCardsAfter < nrOfInsertedCardsBefore))) {
                    switch (action) {
                        case INSERTED:
                            // This list may be empty when only the terminal count triggered the
                            // return.
                            return this.change.addedSlotIDs;
                        case REMOVED:
                            return this.change.removedSlotIDs;
                    }
                    return null;
                } else {
                    // Moving the baseline absorbs a change in the opposite direction. For example,
                    // while waiting for INSERTED with 1 card, a removal drops the baseline to 0,
                    // and the next insertion (0 -> 1) returns.
                    nrOfInsertedCardsBefore = nrOfInsertedCardsAfter;
                }
            }
        } catch (Exception pe) {
            if (pe instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            BaseUtil.printLog(LogType.ERROR, "Waiting for the card failed caused by : " + pe);
        } finally {
            this.isWaiting = false;
        }

        // Reached only after an exception ended the loop, including an interrupted wait; the
        // interrupt is kept on the thread.
        return null;
    }

    /**
     * Returns the provider already registered under _providerName if Security still lists it and
     * it is bound to slotID. Otherwise a new SunPKCS11 for that slot is built from an in-memory
     * config.
     */
    public AuthProvider getProvider(Long slotID) {

        AuthProvider provider = (AuthProvider) Security.getProvider(_providerName);
        if (provider == null || !provider.getName().endsWith("-slot" + slotID)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            // For example, module file x.dll and slot 2 produce the line "name = x.dll-slot2".
            pw.println("name = " + new File(modulePath).getName() + "-slot" + slotID);
            pw.println("library = " + modulePath);
            if (slotID != -1) {
                pw.println("slot = " + slotID);
            }
            // Attribute templates SunPKCS11 applies to public and private key objects it creates.
            // Private keys are marked sensitive and non-extractable.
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
            provider = (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + baos.toString());
            // The name is remembered so later calls find this provider instead of building
            // another. It is also published through EtugramContext.
            _providerName = provider.getName();
            Security.addProvider(provider);
            EtugramContext.setProviderName(_providerName);

        }
        return provider;
    }

    /**
     * The {@code WaitForAction} enum type lists the actions to wait for in a
     * {@code waitForCard()} call.
     */
    public enum WaitForAction {
        INSERTED,
        REMOVED,}

    /**
     * <p>
     * Represents a change of card slot states (i.e. "card inserted" ->
     * "card removed" or "card removed" -> "card inserted").</p>
     *
     * <p>
     * Instances of this class contain the lists of added and removed card slots
     * (identified by their slot IDs).</p>
     *
     * <p>
     * If multiple changes occur between two consecutive {@code SlotChange}
     * instances the result may not exactly reflect the real sequence of events.</p>
     *
     */
    private class SlotChange {

        /**
         * List of slot IDs that correspond to added card slots (= insertion of
         * card).
         */
        final List<Long> addedSlotIDs = new LinkedList();

        /**
         * List of slot IDs that correspond to removed card slots (= removal of
         * card).
         */
        final List<Long> removedSlotIDs = new LinkedList();

        /**
         * The set of all used slots IDs at object instantiation time.
         */
        final Set<Long> usedSlots;

        /**
         * Creates a new {@code SlotChange} instance by comparing the slots
         * currently in use with {@code oldUsedSlots}. If the argument is
         * {@code null} the lists of added and removed slots will remain empty.
         *
         * @param oldUsedSlots a set of slot IDs retrieved a short time before.
         */
        SlotChange(Set oldUsedSlots) throws PKCS11Exception {
            long[] slotNrs = pkcs11.C_GetSlotList(true);
            this.usedSlots = getUsedSlotSet(slotNrs);
            if (oldUsedSlots == null) {
                return;
            }
            // Added slots come from the current slot list, removed ones from the earlier set: a slot
            // whose card is gone drops out of slotNrs.
            for (int i = 0; i < slotNrs.length; i++) {
                Long slotID = new Long(slotNrs[i]);
                if (this.usedSlots.contains(slotID) && !oldUsedSlots.contains(slotID)) {
                    this.addedSlotIDs.add(slotID);
                }
            }
            for (Object slotID : oldUsedSlots) {
                if (!this.usedSlots.contains(slotID)) {
                    this.removedSlotIDs.add((Long) slotID);
                }
            }
        }
    }

    /**
     * A slot counts as used only if C_GetTokenInfo succeeds; a PKCS11Exception just leaves it out.
     */
    private Set<Long> getUsedSlotSet(long[] slotNrs) {
        Set<Long> set = new HashSet();
        for (int i = 0; i < slotNrs.length; i++) {
            long slotID = slotNrs[i];
            try {
                pkcs11.C_GetTokenInfo(slotID);
                set.add(new Long(slotID));
            } catch (PKCS11Exception e) {
            }
        }
        return set;
    }

    /**
     * Uses the first slot with a token present, and an empty list throws
     * ArrayIndexOutOfBoundsException. If a SlotHome is already cached for that slot, the given
     * handler is not used.
     */
    public SlotHome getFirstSlot(CallbackHandler callbackHandler) throws Exception {
        long[] slotNrs = this.pkcs11.C_GetSlotList(true);
        SlotHome slot = mSlot.get(slotNrs[0]);
        if (slot != null) {

            return slot;

        }

        AuthProvider provider = getProvider(slotNrs[0]);
        SlotHome sh = new SlotHome(callbackHandler, provider);
        mSlot.put(slotNrs[0], sh);

        return sh;

    }

    /**
     * The handler passed in is used only when the SlotHome for slotID is first created.
     */
    public SlotHome getSlot(Long slotID, CallbackHandler callbackHandler) throws Exception {

        SlotHome slot = mSlot.get(slotID);
        if (slot != null) {

            return slot;

        }

        AuthProvider provider = getProvider(slotID);
        SlotHome sh = new SlotHome(callbackHandler, provider);
        mSlot.put(slotID, sh);
        BaseUtil.printLog(LogType.INFO, "SlotHome created");
        return sh;
    }

}
