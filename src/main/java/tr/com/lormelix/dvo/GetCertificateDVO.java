/*
 * Plain holder for one certificate request or result. It carries identity and login values (tc,
 * userName, pass, pin), the slot as both a String and a long, the certificate dates, serial and
 * text, a phone number, the hard token serial, a card file path and an organization name. All
 * fields are package-private, so classes in this package can read and write them without the
 * getters.
 */
package tr.com.lormelix.dvo;

public class GetCertificateDVO {

	String tc;
	/**
	 * Kept as a String, separate from slotLongNumber; nothing in this class keeps the two in step.
	 */
	String slotNo;
	String userName;
	String pass;
	String pin;

	/**
	 * Start and finish dates are stored as plain text, and this class enforces no format on them.
	 */
	String certStartDate;
	String certFinishDate;
	String certSerialNumber;

	String phoneNumber;
	String hardTokenSN;
	String certificate;
	
	String cardFilePath;
	/**
	 * Defaults to 0 when the no-arg constructor is used and no setter follows.
	 */
	long slotLongNumber;
	
	String organizationName;

	public GetCertificateDVO() {
		super();
	}

	/**
	 * Takes fourteen arguments in field order; thirteen are Strings and slotLongNumber is the only
	 * long. Swapping two String arguments still compiles and silently stores values in the wrong
	 * fields, so check call sites against this order.
	 */
	public GetCertificateDVO(String tc, String slotNo, String userName, String pass, String pin, String certStartDate, String certFinishDate,
			String certSerialNumber, String phoneNumber, String hardTokenSN, String certificate, String cardFilePath,long slotLongNumber,String organizationName) {
		super();
		this.tc = tc;
		this.slotNo = slotNo;
		this.userName = userName;
		this.pass = pass;
		this.pin = pin;
		this.certStartDate = certStartDate;
		this.certFinishDate = certFinishDate;
		this.certSerialNumber = certSerialNumber;
		this.phoneNumber = phoneNumber;
		this.hardTokenSN = hardTokenSN;
		this.certificate = certificate;
		this.cardFilePath = cardFilePath;
		this.slotLongNumber = slotLongNumber;
		this.organizationName = organizationName;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public long getSlotLongNumber() {
		return slotLongNumber;
	}

	public void setSlotLongNumber(long slotLongNumber) {
		this.slotLongNumber = slotLongNumber;
	}

	public String getCardFilePath() {
		return cardFilePath;
	}

	public void setCardFilePath(String cardFilePath) {
		this.cardFilePath = cardFilePath;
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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	public String getCertStartDate() {
		return certStartDate;
	}

	public void setCertStartDate(String certStartDate) {
		this.certStartDate = certStartDate;
	}

	public String getCertFinishDate() {
		return certFinishDate;
	}

	public void setCertFinishDate(String certFinishDate) {
		this.certFinishDate = certFinishDate;
	}

	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public String getSlotNo() {
		return slotNo;
	}

	public void setSlotNo(String slotNo) {
		this.slotNo = slotNo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	/**
	 * Lists all fourteen fields in declaration order.
	 */
	@Override
	public String toString() {
		return "GetCertificateDVO [tc=" + tc + ", slotNo=" + slotNo + ", userName=" + userName + ", pass=" + pass + ", pin=" + pin
				+ ", certStartDate=" + certStartDate + ", certFinishDate=" + certFinishDate + ", certSerialNumber=" + certSerialNumber
				+ ", phoneNumber=" + phoneNumber + ", hardTokenSN=" + hardTokenSN + ", certificate=" + certificate + ", cardFilePath="
				+ cardFilePath + ", slotLongNumber=" + slotLongNumber + ", organizationName=" + organizationName + "]";
	}

}
