/*
 * Plain holder for a certificate record: hard token serial, caKey, tc and the Base64 certificate
 * text. It has a no-arg constructor, a full constructor, and getters and setters. The fields are
 * package-private, so classes in this package can read them directly.
 */
package tr.com.lormelix.dvo;

public class CertificateInfoDVO {

	String hardTokenSN;
	String caKey;
	String tc;
	String certBase64;

	public CertificateInfoDVO() {
		super();
	}

	public CertificateInfoDVO(String hardTokenSN, String caKey, String tc, String certBase64) {
		super();
		this.hardTokenSN = hardTokenSN;
		this.caKey = caKey;
		this.tc = tc;
		this.certBase64 = certBase64;
	}

	public String getHardTokenSN() {
		return hardTokenSN;
	}

	public void setHardTokenSN(String hardTokenSN) {
		this.hardTokenSN = hardTokenSN;
	}

	public String getCaKey() {
		return caKey;
	}

	public void setCaKey(String caKey) {
		this.caKey = caKey;
	}

	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public String getCertBase64() {
		return certBase64;
	}

	public void setCertBase64(String certBase64) {
		this.certBase64 = certBase64;
	}

	/**
	 * Prints all four fields, including the whole Base64 certificate.
	 */
	@Override
	public String toString() {
		return "CertificateInfoDVO [hardTokenSN=" + hardTokenSN + ", caKey=" + caKey + ", tc=" + tc + ", certBase64=" + certBase64 + "]";
	}

}
