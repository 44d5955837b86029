/*
 * Carries the five string values of a card import request, all nullable, set either through the
 * full constructor or through the no-argument constructor followed by setters; toString prints
 * every field in declaration order.
 */
package tr.com.lormelix.dvo;

public class ImportToCardRequestDVO {
	
	String cert;
	String pin;
	String newPuk;
	String pukEncoded;
	String sendPuk;
	
	
	
	
	
	
	/**
	 * Leaves every field null until the setters run.
	 */
	public ImportToCardRequestDVO() {
		super();
	}

	public ImportToCardRequestDVO(String cert, String pin, String newPuk,
			String pukEncoded, String sendPuk) {
		super();
		this.cert = cert;
		this.pin = pin;
		this.newPuk = newPuk;
		this.pukEncoded = pukEncoded;
		this.sendPuk = sendPuk;
	}

	public String getSendPuk() {
		return sendPuk;
	}

	public void setSendPuk(String sendPuk) {
		this.sendPuk = sendPuk;
	}

	public String getPukEncoded() {
		return pukEncoded;
	}

	public void setPukEncoded(String pukEncoded) {
		this.pukEncoded = pukEncoded;
	}

	public String getCert() {
		return cert;
	}
	public void setCert(String cert) {
		this.cert = cert;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public String getNewPuk() {
		return newPuk;
	}
	public void setNewPuk(String newPuk) {
		this.newPuk = newPuk;
	}

	/**
	 * A null field appears as the text null, because StringBuilder.append writes that for a null
	 * String.
	 */
	@Override
	public String toString() {
		return new StringBuilder("ImportToCardRequestDVO [cert=")
				.append(cert).append(", pin=").append(pin).append(", newPuk=")
				.append(newPuk).append(", pukEncoded=").append(pukEncoded)
				.append(", sendPuk=").append(sendPuk).append("]").toString();
	}

}
