/*
 * Downloads an installer to the temporary directory through an install panel and blocks until
 * EtugramContext reports the installation finished. It also delegates the inserted-card check, and
 * removes a browser folder under LOCALAPPDATA.
 */
package tr.com.lormelix.blo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javafx.stage.Stage;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

import tr.com.lormelix.enums.EtugramCardConstants;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.gui.JPanelInstall;
import tr.com.lormelix.utils.BaseUtil;

/**
 * Dosya indirir
 *
 */
public class DownloadInstallBLO {
	Stage stageBekleme;
	Stage stageAskDialog;

	/**
	 * Dosyayi gecici dizine indirir ve kurulum islemi tamamlanana kadar bekler.
	 * 
	 * */
	public int downloadInstall(String downloadLink, String downloadFileName, int maxProgressSize)
			throws MalformedURLException {
		int result = 0;

		String home = System.getProperty("java.io.tmpdir");
		String filePath = home + "\\" + downloadFileName;

		JFrame frame = new JFrame("Örnek Yazılım Ltd.");

		JPanelInstall jPanelInstall = new JPanelInstall(frame, maxProgressSize, 360, 150);
		// The panel performs the download and install; this thread only waits for its completion
		// flag.
		jPanelInstall.start(downloadLink, filePath);
		String fileNameCode = EtugramCardConstants.AKIS_PROGRAM_INSTALL_NAME;
		if (filePath.contains("safe")) {
			fileNameCode = EtugramCardConstants.SAFESIG_PROGRAM_INSTALL_NAME;
		}

		// Polls every 500 ms with no timeout, so it returns only after another thread sets
		// isInstProccessCompleted. An interrupt is logged and polling continues. The method always
		// returns 0.
		while (!EtugramContext.isInstProccessCompleted) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private void showDialog() {
		JFrame frame = new JFrame("Uyarı");
		frame.setAlwaysOnTop(true);
		JOptionPane.showConfirmDialog(frame,
				"Lütfen Birazdan Açılacak Tüm  Pencereleri  Sırasıyla Onaylayarak Kurulumu Tamamlayınız.", "", JOptionPane.DEFAULT_OPTION);

	}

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

	public void controlDriversAndSmartCards() throws EtugramCardException {

		TakiliKartDurumuBLO takiliKartDurumuBLO = new TakiliKartDurumuBLO();
		takiliKartDurumuBLO.takiliKartDurumu();
	}

	public void deleteJxBrowserFolder() throws IOException {
		String appDataPath = System.getenv("LOCALAPPDATA");
		String installedFile = appDataPath + "//" + "JxBrowser";
		// The search result is not used; the folder is deleted whether or not the DLL was found.
		checkJxBrowserDll(installedFile);
		File folder = new File(installedFile);
		FileUtils.deleteDirectory(folder);
	}

	public boolean checkJxBrowserDll(String path) {
		boolean result = false;
		File directory = new File(path);
		// Searches up to five directory levels below path for a file named browsercore64.dll.
		try (Stream<Path> filesList = Files.find(directory.toPath(), 5,
				(pth, att) -> pth.getFileName().toString().equals("browsercore64.dll"));) {

			result = filesList.findAny().isPresent();

		} catch (IOException | UncheckedIOException e) {
			BaseUtil.printLog(LogType.INFO, "JxBrowser File not Found.");
		}
		return result;
	}
}
