/*
 * Holds per-token state for work through the IAIK PKCS#11 wrapper. The constructor supplies the
 * slot number, the card configuration lists, file paths and the init PIN and PUK. The open
 * Session, the Module and the login flags are set later through setters. Selected X.509
 * certificates are kept in a map keyed by tc, and logoutCard tears down the session and module and
 * clears the login state.
 */
package tr.com.lormelix.dvo;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;

public class GenerateIaikTokenDVO {
	private int slotNo = 0;
	private List<String> tcFromCardConfig;
	List<String> atrFromCardConfig;
	private String cardDeviceFilePath;
	private String toolFilePath;
	private Session session;
	private boolean isSessionOpen = false;
	private boolean isSmartCardLogin = false;
	private Module pkcs11Module = null;
	private String initPin;
	private String initPuk;

	/**
	 * Not set by the constructor; it stays 0 until setSlotLongNumber is called.
	 */
	private long slotLongNumber;

	/**
	 * Keyed by tc. getSelectedCertList returns this map itself, so changes a caller makes show up
	 * here.
	 */
	private HashMap<String, X509Certificate> selectedCertList = new HashMap<String, X509Certificate>();

	public GenerateIaikTokenDVO(int slotNo, List<String> tcFromCardConfig, String cardDeviceFilePath, String toolFilePath,
			List<String> atrFromCardConfig, String initPin, String initPuk) {
		super();
		this.initPuk = initPuk;
		this.initPin = initPin;
		this.toolFilePath = toolFilePath;
		this.slotNo = slotNo;
		this.tcFromCardConfig = tcFromCardConfig;
		this.atrFromCardConfig = atrFromCardConfig;
		this.cardDeviceFilePath = cardDeviceFilePath;
	}

	/**
	 * Each step runs only if the previous one succeeded: if logout throws, the session stays open
	 * and the flags, map and module are left as they were. The map is replaced rather than
	 * cleared, so a map fetched earlier through getSelectedCertList keeps its entries.
	 */
	public void logoutCard() throws Throwable {
		// the session is logged out and closed while the module is still initialized
		session.logout();
		session.closeSession();
		isSessionOpen = false;
		pkcs11Module.finalize();
		selectedCertList = new HashMap<String, X509Certificate>();
		isSmartCardLogin = false;
	}

	public long getSlotLongNumber() {
		return slotLongNumber;
	}

	public void setSlotLongNumber(long slotLongNumber) {
		this.slotLongNumber = slotLongNumber;
	}

	public List<String> getAtrFromCardConfig() {
		return atrFromCardConfig;
	}

	public void setAtrFromCardConfig(List<String> atrFromCardConfig) {
		this.atrFromCardConfig = atrFromCardConfig;
	}

	public boolean isSessionOpen() {
		return isSessionOpen;
	}

	public void setSessionOpen(boolean isSessionOpen) {
		this.isSessionOpen = isSessionOpen;
	}

	public int getSlotNo() {
		return slotNo;
	}

	public void setSlotNo(int slotNo) {
		this.slotNo = slotNo;
	}

	public List<String> getTcFromCardConfig() {
		return tcFromCardConfig;
	}

	public void setTcFromCardConfig(List<String> tcFromCardConfig) {
		this.tcFromCardConfig = tcFromCardConfig;
	}

	public String getCardDeviceFilePath() {
		return cardDeviceFilePath;
	}

	public void setCardDeviceFilePath(String cardDeviceFilePath) {
		this.cardDeviceFilePath = cardDeviceFilePath;
	}

	public Module getPkcs11Module() {
		return pkcs11Module;
	}

	public void setPkcs11Module(Module pkcs11Module) {
		this.pkcs11Module = pkcs11Module;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public boolean isSmartCardLogin() {
		return isSmartCardLogin;
	}

	public HashMap<String, X509Certificate> getSelectedCertList() {
		return selectedCertList;
	}

	public void setSelectedCertList(HashMap<String, X509Certificate> selectedCertList) {
		this.selectedCertList = selectedCertList;
	}

	public void setSmartCardLogin(boolean isSmartCardLogin) {
		this.isSmartCardLogin = isSmartCardLogin;
	}

	/**
	 * Returns null when no certificate is stored for tc.
	 */
	public X509Certificate getSelectedCert(String tc) {
		return selectedCertList.get(tc);
	}

	/**
	 * A second put for the same tc replaces the earlier certificate.
	 */
	public void addSelectedCert(String tc, X509Certificate selectedCert) {
		selectedCertList.put(tc, selectedCert);
	}

	public String getToolFilePath() {
		return toolFilePath;
	}

	public void setToolFilePath(String toolFilePath) {
		this.toolFilePath = toolFilePath;
	}

	public String getInitPin() {
		return initPin;
	}

	public void setInitPin(String initPin) {
		this.initPin = initPin;
	}

	public String getInitPuk() {
		return initPuk;
	}

	public void setInitPuk(String initPuk) {
		this.initPuk = initPuk;
	}

}
