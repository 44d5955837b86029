/*
 * Holds the outcome of a card import: three separate result strings for the import and the PUK and
 * PIN changes, an error text, the sendPuk value and a token id. It is filled either all at once
 * through the six-argument constructor or field by field after the no-argument constructor, and
 * nothing checks that the fields agree with each other.
 */
package tr.com.lormelix.dvo;

public class ImportToCardResponseDVO {

	String sonucImport;
	String sonucChangePuk;
	String sonucChangePin;
	String error;
	String sendPuk;
	String tokenId;
	
	
	
	

	/**
	 * Arguments are taken in field declaration order, and all six are strings, so two swapped
	 * arguments still compile.
	 */
	public ImportToCardResponseDVO(String sonucImport, String sonucChangePuk,
			String sonucChangePin, String error, String sendPuk, String tokenId) {
		super();
		this.sonucImport = sonucImport;
		this.sonucChangePuk = sonucChangePuk;
		this.sonucChangePin = sonucChangePin;
		this.error = error;
		this.sendPuk = sendPuk;
		this.tokenId = tokenId;
	}

	

	public String getTokenId() {
		return tokenId;
	}



	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}



	/**
	 * All six fields stay null until set.
	 */
	public ImportToCardResponseDVO() {
		super();
	}


	public String getSendPuk() {
		return sendPuk;
	}

	public void setSendPuk(String sendPuk) {
		this.sendPuk = sendPuk;
	}




	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getSonucImport() {
		return sonucImport;
	}
	public void setSonucImport(String sonucImport) {
		this.sonucImport = sonucImport;
	}
	public String getSonucChangePuk() {
		return sonucChangePuk;
	}
	public void setSonucChangePuk(String sonucChangePuk) {
		this.sonucChangePuk = sonucChangePuk;
	}
	public String getSonucChangePin() {
		return sonucChangePin;
	}
	public void setSonucChangePin(String sonucChangePin) {
		this.sonucChangePin = sonucChangePin;
	}
	@Override
	public String toString() {
		return new StringBuilder("ImportToCardResponseDVO [sonucImport=")
				.append(sonucImport).append(", sonucChangePuk=")
				.append(sonucChangePuk).append(", sonucChangePin=")
				.append(sonucChangePin).append(", error=").append(error)
				.append(", sendPuk=").append(sendPuk).append(", tokenId=")
				.append(tokenId).append("]").toString();
	}
	
	

}
