/*
 * Plain response holder for a card-info request: an error text, the certificate and public key as
 * Base64 text, the token id, the hard token serial and a download link. It has a no-arg
 * constructor, a full constructor, and getters and setters.
 */
package tr.com.lormelix.dvo;

public class GetCardInfoResponseDVO {

	private String error;
	private String certBase64;
	private String tokenId;
	private String pubKeyBase64;
	private String hardTokenSN;
	private String downloadLink;

	public GetCardInfoResponseDVO() {
		super();
	}

	/**
	 * Takes six String arguments in field order. Because all six share one type, a swapped pair
	 * still compiles and lands in the wrong field, so check call sites against this order.
	 */
	public GetCardInfoResponseDVO(String error, String certBase64, String tokenId, String pubKeyBase64, String hardTokenSN, String downloadLink) {
		super();
		this.error = error;
		this.certBase64 = certBase64;
		this.tokenId = tokenId;
		this.pubKeyBase64 = pubKeyBase64;
		this.hardTokenSN = hardTokenSN;
		this.downloadLink = downloadLink;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getPubKeyBase64() {
		return pubKeyBase64;
	}

	public void setPubKeyBase64(String pubKeyBase64) {
		this.pubKeyBase64 = pubKeyBase64;
	}

	public String getHardTokenSN() {
		return hardTokenSN;
	}

	public void setHardTokenSN(String hardTokenSN) {
		this.hardTokenSN = hardTokenSN;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getCertBase64() {
		return certBase64;
	}

	public void setCertBase64(String certBase64) {
		this.certBase64 = certBase64;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	/**
	 * Prints all six fields in declaration order, including the full Base64 certificate and public
	 * key.
	 */
	@Override
	public String toString() {
		return "GetCardInfoResponseDVO [error=" + error + ", certBase64=" + certBase64 + ", tokenId=" + tokenId + ", pubKeyBase64="
				+ pubKeyBase64 + ", hardTokenSN=" + hardTokenSN + ", downloadLink=" + downloadLink + "]";
	}

}
