/*
 * Checks that the smart-card middleware for the detected card type is present on a Windows
 * machine, and if it is not, downloads its installer and runs it through an install panel.
 * takiliKartDurumu is the entry point: it resolves an unknown card type, then for every type but
 * ETOKEN runs checkSystemInstall and then fixAkisConflict. checkSystemInstall stores OS bitness,
 * JVM bitness, MAC address and OS name in the shared EtugramContext, picks an installer from
 * bitness and card type, and probes the Program Files folders through the two private lookups.
 * downloadInstall blocks its caller until EtugramContext reports the install process complete.
 * fixAkisConflict replaces the system akisp11.dll with a bundled copy when a SafeSign card meets
 * an AKIS installation.
 */
package tr.com.lormelix.blo;

import java.awt.TrayIcon;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;

import tr.com.lormelix.enums.CardType;
import tr.com.lormelix.enums.EtugramCardConstants;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.gui.JPanelInstall;
import tr.com.lormelix.utils.BaseUtil;
import tr.com.lormelix.utils.SecurityUtil;

public class TakiliKartDurumuBLO {

	/**
	 * Builds the target path from the JVM temp directory and a backslash, hands the link and path
	 * to the install panel, then polls the shared completion flag every 500 ms. maxProgressSize
	 * goes to the panel unchanged, and the result is always 0. The flag is not reset here, so if
	 * it is still true from an earlier install the wait ends at once.
	 */
	public int downloadInstall(String downloadLink, String downloadFileName, int maxProgressSize) throws EtugramCardException {

		String home = System.getProperty("java.io.tmpdir");
		String filePath = home + "\\" + downloadFileName;

		JFrame frame = new JFrame("Ornek Kart Kurulum");
		JPanelInstall installPanel = new JPanelInstall(frame, maxProgressSize, 360, 150);
		installPanel.start(downloadLink, filePath);

		String fileNameCode = EtugramCardConstants.AKIS_PROGRAM_INSTALL_NAME;
		if (filePath.contains("safe")) {
			fileNameCode = EtugramCardConstants.SAFESIG_PROGRAM_INSTALL_NAME;
		}
		// wait until the install panel reports completion
		while (!EtugramContext.isInstProccessCompleted) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Fills EtugramContext with machine facts, then chooses an installer by three tests in order:
	 * OS bitness (os.arch containing 64), JVM bitness and card type. Only the AKIS and SAFESIGN
	 * card types lead to a download, and only when the program folder lookup misses. Example: on
	 * 64-bit Windows with a 32-bit JVM and a SAFESIGN card, the 64-bit SafeSign installer is
	 * fetched only if neither the x86 nor the native Program Files folder holds it.
	 */
	public void checkSystemInstall() throws EtugramCardException {

		BaseUtil.printLog(LogType.INFO, "CardType  : " + EtugramContext.getCardTypeName());
		String downloadLink = null;
		String downloadFileName = null;
		EtugramContext.setMacArch(getOSInfo());
		BaseUtil.printLog(LogType.INFO, "Mac Arch:" + EtugramContext.getMacArch());
		EtugramContext.setJavaArch(String.valueOf(getJavaInfo()));
		BaseUtil.printLog(LogType.INFO, "Java Arch:" + EtugramContext.getJavaArch());
		EtugramContext.setMacID(BaseUtil.getMacAddress());
		BaseUtil.printLog(LogType.INFO, "Mac ID:" + EtugramContext.getMacID());
		EtugramContext.setMacOS(System.getProperty("os.name"));
		BaseUtil.printLog(LogType.INFO, "OS Name:" + EtugramContext.getMacOS());

		// Any os.arch value containing 64, such as amd64, takes this branch. getOSInfo has already
		// reported amd64 for a 32-bit JVM on 64-bit Windows.
		if (EtugramContext.getMacArch().contains("64")) {
			if (getJavaInfo() == 64) {
				if (EtugramContext.getCardType() == CardType.AKIS) {
					if (!isInstalledPFiles(EtugramCardConstants.AKIS_PROGRAM_INSTALL_NAME)) {
						downloadLink = "https://downloads.example/Portals/6/downloads/AKIS_Yonetici_x64_(2.4).msi";
						downloadFileName = "12122ss312312121212sAKIS_Yonetici_x64.msi";
						BaseUtil.printLog(LogType.INFO, "İndirilen driver: AKIS_Yonetici_x64.msi");

						downloadInstall(downloadLink, downloadFileName, 15800);
					}
				} else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
					if (!isInstalledPFiles(EtugramCardConstants.SAFESIG_PROGRAM_INSTALL_NAME)) {
						downloadLink = "https://downloads.example/Portals/6/downloads/safesign64.exe";
						downloadFileName = "safesign641322222222222122ftt3f22s3312g222a21.exe";
						BaseUtil.printLog(LogType.INFO, "İndirilen driver: safesign64.exe");

						downloadInstall(downloadLink, downloadFileName, 10300);
					}
				}
			} // java 64
			else {
				// A 32-bit JVM on a 64-bit OS: AKIS presence is checked only under the
				// ProgramFiles(x86) folder.
				if (EtugramContext.getCardType() == CardType.AKIS) {
					if (!isInstalledPFilesX86(EtugramCardConstants.AKIS_PROGRAM_INSTALL_NAME)) {
						downloadLink = "https://downloads.example/Portals/6/downloads/AKIS_Yonetici_x86_(1.44).msi";
						downloadFileName = "AKIS_Yonetici_x86.msi";
						BaseUtil.printLog(LogType.INFO, "İndirilen driver: AKIS_Yonetici_x86.msi");

						downloadInstall(downloadLink, downloadFileName, 10000);
					}
				} else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
					if (!isInstalledPFilesX86(EtugramCardConstants.SAFESIG_PROGRAM_INSTALL_NAME)) {
						// SafeSign counts as installed if it is found in either Program Files
						// folder; a download happens only when both lookups miss.
						if (!isInstalledPFiles(EtugramCardConstants.SAFESIG_PROGRAM_INSTALL_NAME)) {
							downloadLink = "https://downloads.example/Portals/6/downloads/safesign64.exe";
							downloadFileName = "safesign64.exe";
							BaseUtil.printLog(LogType.INFO, "İndirilen driver: safesign64.exe");

							downloadInstall(downloadLink, downloadFileName, 10300);
						}
					}
				}
			}
		} // mac 64
		else {
			// On an OS that is not 64-bit, both card types are checked only through
			// isInstalledPFiles.
			if (EtugramContext.getCardType() == CardType.AKIS) {
				if (!isInstalledPFiles(EtugramCardConstants.AKIS_PROGRAM_INSTALL_NAME)) {
					downloadLink = "https://downloads.example/Portals/6/downloads/AKIS_Yonetici_x86_(1.44).msi";
					downloadFileName = "AKIS_Yonetici_x86.msi";
					BaseUtil.printLog(LogType.INFO, "İndirilen driver: AKIS_Yonetici_x86.msi");
					downloadInstall(downloadLink, downloadFileName, 10000);
				}
			} else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
				if (!isInstalledPFiles(EtugramCardConstants.SAFESIG_PROGRAM_INSTALL_NAME)) {
					downloadLink = "https://downloads.example/Portals/6/downloads/safesign32.exe";
					downloadFileName = "safesign32.exe";
					BaseUtil.printLog(LogType.INFO, "İndirilen driver: safesign32.exe");

					downloadInstall(downloadLink, downloadFileName, 70000);
				}
			}
		}
	}

	/**
	 * Runs only for a SAFESIGN card type when AKIS is found in either Program Files folder. The
	 * system DLL and the bundled resource are judged equal by byte length alone. If the system
	 * file is missing, isEqualsDll stays false and the replacement runs. Any exception is caught
	 * and logged, so the method never throws.
	 */
	public void fixAkisConflict() {

		try {
			// card type 0 with AKIS installed: replace the system akisp11.dll with the bundled one
			if (EtugramContext.getCardType() == CardType.SAFESIGN) {

				if (isInstalledPFiles(EtugramCardConstants.AKIS_PROGRAM_INSTALL_NAME) || isInstalledPFilesX86(EtugramCardConstants.AKIS_PROGRAM_INSTALL_NAME)) {

					File akisFile = new File("C:\\Windows\\System32\\akisp11.dll");
					boolean isEqualsDll = false;
					if (akisFile.exists()) {
						byte[] akisResByte = BaseUtil
								.getByteArrayFromInputStream(this.getClass().getResourceAsStream("/tr/ebg/wrapper/akisp11.dll"));

						isEqualsDll = akisFile.length() == akisResByte.length;

						BaseUtil.printLog(LogType.INFO, "System   akisp11.dll length : " + akisFile.length());
						BaseUtil.printLog(LogType.INFO, "Resource akisp11.dll length : " + akisResByte.length);
					}

					if (!isEqualsDll) {
						BaseUtil.printLog(LogType.INFO, "Akis Conflict will be Fixed.");

						// The always-on-top frame serves only as the parent for the notice that
						// asks the user to approve the window that opens next.
						JFrame frame = new JFrame("Uyarı");
						frame.setAlwaysOnTop(true);
						BaseUtil.showMessage(TrayIcon.MessageType.INFO, "Lütfen Birazdan Açılacak Pencere Onay Vererek  Kuruluma Devam Ediniz.",
								frame);
						// The batch script and the DLL are copied out of the classpath into temp
						// files so cmd gets real file paths. The DLL's temp path is passed to the
						// script as its argument.
						Path tempAkisBatFile = Files.createTempFile("akiscopy", ".bat");
						FileUtils.copyURLToFile(this.getClass().getResource("/tr/ebg/wrapper/akiscopy.bat"),
								tempAkisBatFile.toFile());
						BaseUtil.printLog(LogType.INFO, "Copied akispcopy.bat to " + tempAkisBatFile);

						Path tempAkisFile = Files.createTempFile("akisp11", ".dll");
						FileUtils.copyURLToFile(this.getClass().getResource("/tr/ebg/wrapper/akisp11.dll"),
								tempAkisFile.toFile());
						BaseUtil.printLog(LogType.INFO, "akisp11.dll to " + tempAkisFile);

						Process p = Runtime.getRuntime().exec(new String[] { "cmd", "/c", tempAkisBatFile.toString(), tempAkisFile.toString() });
						// waitFor blocks until the script ends, so the lines below are logged only
						// after the copy attempt has finished.
						p.waitFor();
						BaseUtil.printLog(LogType.INFO, "akiscopy.bat is executed.");
						BaseUtil.printLog(LogType.INFO, "fixed akisp11.dll is copied to system folder  as success.");
					}

				} // akis file
			}
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, "fixed akip11.dll can'not be copied! caused by:" + ex.getMessage());
		}

	}

	/**
	 * An UNKNOWN card type triggers SecurityUtil.findCardTypes before the ETOKEN test, so the test
	 * reads the context after detection. ETOKEN skips both the install check and the DLL fix.
	 */
	public void takiliKartDurumu() throws EtugramCardException {

		if (EtugramContext.getCardType() == CardType.UNKNOWN) {
			SecurityUtil.findCardTypes();
		}

		if (EtugramContext.getCardType() != CardType.ETOKEN) {

			checkSystemInstall();
			fixAkisConflict();

		}

	}

	/**
	 * Returns os.arch, but reports amd64 whenever the ProgramFiles(x86) environment variable
	 * exists, which Windows defines only on 64-bit systems. This way a 32-bit JVM, whose os.arch
	 * is x86, still counts as running on a 64-bit OS.
	 */
	public String getOSInfo() {
		String dataModel = System.getProperty("os.arch");
		if (System.getenv("ProgramFiles(x86)") != null)
			dataModel = "amd64";
		System.out.println("Operation System Data Model : " + dataModel);
		return dataModel;
	}

	/**
	 * Returns the JVM data model, for example 32 or 64, parsed from sun.arch.data.model.
	 * Integer.parseInt throws NumberFormatException if the property is absent.
	 */
	public int getJavaInfo() {
		String dataModel = System.getProperty("sun.arch.data.model");
		System.out.println("Java Data Model : " + dataModel);
		return Integer.parseInt(dataModel);
	}

	/**
	 * Looks for installedName under the native Program Files folder. A 32-bit process on 64-bit
	 * Windows may see ProgramFiles as the x86 folder, so any value containing 86 has (x86) removed
	 * and is trimmed: C:\Program Files (x86) becomes C:\Program Files. Logs the absolute path
	 * either way and returns whether the file exists.
	 */
	private boolean isInstalledPFiles(String installedName) {
		String progFiles = System.getenv("ProgramFiles");
		if (progFiles.contains("86")) {
			progFiles = progFiles.replace("(x86)", "");
			progFiles = progFiles.trim();
		}

		File file = new File(progFiles + "//" + installedName);
		if (file.exists()) {
			BaseUtil.printLog(LogType.INFO, file.getAbsolutePath());
			return true;
		} else {
			BaseUtil.printLog(LogType.INFO, file.getAbsolutePath() + "  not found ");
			return false;
		}
	}

	/**
	 * Same lookup, but against ProgramFiles(x86) and with no adjustment of the folder name.
	 */
	private boolean isInstalledPFilesX86(String installedName) {
		String progFiles = System.getenv("ProgramFiles(x86)");
		File file = new File(progFiles + "//" + installedName);
		if (file.exists()) {
			BaseUtil.printLog(LogType.INFO, file.getAbsolutePath());
			return true;
		} else {
			BaseUtil.printLog(LogType.INFO, file.getAbsolutePath() + "  not found ");
			return false;
		}
	}

}
