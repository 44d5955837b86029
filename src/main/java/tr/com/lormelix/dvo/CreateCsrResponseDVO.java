/*
 * Plain response holder for a CSR request: the CSR text, hard token serial, token id, an error
 * text and a forgetPass flag. Values are set through the full constructor or the setters.
 */
package tr.com.lormelix.dvo;

public class CreateCsrResponseDVO {
	String csr;
	String hardTokenSN;
	String tokenId;
	String error;
	/**
	 * Stays false unless it is set, as with the no-arg constructor.
	 */
	boolean forgetPass;

	public CreateCsrResponseDVO() {
		super();
	}

	/**
	 * The arguments follow field order. Four of them are Strings, so a swapped pair still compiles
	 * and lands in the wrong field.
	 */
	public CreateCsrResponseDVO(String csr, String hardTokenSN, String tokenId, String error, boolean forgetPass) {
		super();
		this.csr = csr;
		this.hardTokenSN = hardTokenSN;
		this.tokenId = tokenId;
		this.error = error;
		this.forgetPass = forgetPass;
	}

	public boolean isForgetPass() {
		return forgetPass;
	}

	public void setForgetPass(boolean forgetPass) {
		this.forgetPass = forgetPass;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getCsr() {
		return csr;
	}

	public void setCsr(String csr) {
		this.csr = csr;
	}

	public String getHardTokenSN() {
		return hardTokenSN;
	}

	public void setHardTokenSN(String hardTokenSN) {
		this.hardTokenSN = hardTokenSN;
	}

	/**
	 * Prints all five fields in declaration order.
	 */
	@Override
	public String toString() {
		return "CreateCsrResponseDVO [csr=" + csr + ", hardTokenSN=" + hardTokenSN + ", tokenId=" + tokenId + ", error=" + error
				+ ", forgetPass=" + forgetPass + "]";
	}

}
