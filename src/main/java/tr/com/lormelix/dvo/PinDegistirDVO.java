/*
 * Carries the inputs and outcome of a PIN or PUK change for one token slot: old and new values,
 * the device file path, the slot number, which password kind is meant, a nullable Boolean result,
 * plus a certificate and a token serial that only setters fill. The two constructors fill
 * different subsets, so which fields are null depends on the constructor used.
 */
package tr.com.lormelix.dvo;

public class PinDegistirDVO {

	public static enum PasswordType {
		PIN, PUK
	}

	String newPin;
	String oldPin;
	String oldPuk;
	String newPuk;
	String deviceFilePath;
	/**
	 * Primitive, so it is 0 rather than null when left unset.
	 */
	int slotNo;
	PinDegistirDVO.PasswordType passwordType;
	/**
	 * The Boolean wrapper allows three states: true, false, or null when no result has been
	 * recorded.
	 */
	Boolean sonuc;
	String certificate;
	
	String hardTokenSN;
	
	
	public PinDegistirDVO() {
		super();
	}

	/**
	 * Sets both PIN and both PUK values but leaves passwordType, certificate and hardTokenSN null.
	 */
	public PinDegistirDVO(int slotNo, String oldPin, String newPin,
			String oldPuk, String newPuk, String deviceFilePath,
			Boolean sonuc) {
		super();
		this.slotNo = slotNo;
		this.newPin = newPin;
		this.oldPin = oldPin;
		this.newPuk = newPuk;
		this.oldPuk = oldPuk;
		this.deviceFilePath = deviceFilePath;
		this.sonuc = sonuc;
	}

	/**
	 * Stores the two given values in oldPin and newPin whatever passwordType is, and leaves the
	 * PUK fields null.
	 */
	public PinDegistirDVO(int slotNo, String oldPin, String newPin,
			PasswordType passwordType, String deviceFilePath, Boolean sonuc) {
		super();
		this.passwordType = passwordType;
		this.slotNo = slotNo;
		this.newPin = newPin;
		this.oldPin = oldPin;
		this.deviceFilePath = deviceFilePath;
		this.sonuc = sonuc;
	}

	
	
	public String getHardTokenSN() {
		return hardTokenSN;
	}

	public void setHardTokenSN(String hardTokenSN) {
		this.hardTokenSN = hardTokenSN;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getNewPin() {
		return newPin;
	}

	public void setNewPin(String newPin) {
		this.newPin = newPin;
	}

	public String getOldPin() {
		return oldPin;
	}

	public void setOldPin(String oldPin) {
		this.oldPin = oldPin;
	}

	public String getOldPuk() {
		return oldPuk;
	}

	public void setOldPuk(String oldPuk) {
		this.oldPuk = oldPuk;
	}

	public String getNewPuk() {
		return newPuk;
	}

	public void setNewPuk(String newPuk) {
		this.newPuk = newPuk;
	}

	public PinDegistirDVO.PasswordType getPasswordType() {
		return this.passwordType;
	}

	public void setPasswordType(PinDegistirDVO.PasswordType passwordType) {
		this.passwordType = passwordType;
	}

	public int getSlotNo() {
		return this.slotNo;
	}

	public void setSlotNo(int slotNo) {
		this.slotNo = slotNo;
	}

	/**
	 * Reads the same newPin field as getNewPin.
	 */
	public String getnewPin() {
		return newPin;
	}

	public String getDeviceFilePath() {
		return deviceFilePath;
	}

	public void setDeviceFilePath(String deviceFilePath) {
		this.deviceFilePath = deviceFilePath;
	}

	public Boolean getSonuc() {
		return sonuc;
	}

	public void setSonuc(Boolean sonuc) {
		this.sonuc = sonuc;
	}

	/**
	 * Omits certificate and hardTokenSN.
	 */
	@Override
	public String toString() {
		return new StringBuilder("PinDegistirDVO [newPin=")
				.append(newPin).append(", oldPin=").append(oldPin)
				.append(", oldPuk=").append(oldPuk).append(", newPuk=")
				.append(newPuk).append(", deviceFilePath=")
				.append(deviceFilePath).append(", slotNo=").append(slotNo)
				.append(", passwordType=").append(passwordType)
				.append(", sonuc=").append(sonuc).append("]").toString();
	}

}
