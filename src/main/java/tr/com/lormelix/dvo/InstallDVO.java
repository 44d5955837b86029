/*
 * Pairs an install identifier with a boolean result; the no-argument constructor leaves the id
 * null and the result false, the Java default.
 */
package tr.com.lormelix.dvo;

public class InstallDVO {
	private String installID;
	private boolean result;

	public InstallDVO() {

	}

	public InstallDVO(String installID, boolean result) {
		this.installID = installID;
		this.result = result;
	}

	public String getInstallID() {
		return installID;
	}

	public void setInstallID(String installID) {
		this.installID = installID;
	}

	/**
	 * The is prefix for a primitive boolean makes the bean property name result.
	 */
	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return new StringBuilder("InstallDVO [installID=")
				.append(installID)
				.append(", result=")
				.append(result)
				.append("]")
				.toString();
	}

}
