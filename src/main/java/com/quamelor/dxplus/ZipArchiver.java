/*
 * Packs the data database into a single-entry zip after stamping the device name and current date
 * into it, unpacks zip archives into a folder while refusing entries that resolve outside it, and
 * packs a list of files under chosen entry names. Results are int codes: 0 on success, 1 from the
 * zip methods and 2 from unzip on failure.
 */
package com.quamelor.dxplus;

import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ReportFormatter;
import com.quamelor.moteur.StringPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {

	FileStorage storage = FileStorage.getInstance();
	DatabaseManager database = DatabaseManager.getInstance();
	ReportFormatter formatter = ReportFormatter.getInstance();

	public ZipArchiver() {
		ArrayList<String> requiredDirectories = new ArrayList<String>();
	}

	/**
	 * PA rows 61 and 60 receive the device name and the date, and the database is closed before
	 * zipFile reads its file; returns zipFile's 0 or 1.
	 */
	public int createBackup() {
		File dbFile = new File(storage.getDataDbPath());
		String zipName = storage.getDf6Path();
		// Any earlier archive at the target path is removed first.
		storage.deleteFile(zipName);
		String dev = formatter.deviceName();
		database.openDatabase();
		// double the quotes so the device name cannot break out of the SQL literal
		String safeDev = dev == null ? null : dev.replace("\"", "\"\"");
		// A quote in the name is doubled, so Tab"1 is stored as Tab""1; a null name is formatted
		// as the text null.
		String sql = String.format("UPDATE PA SET PAT=\"%s\" WHERE PAID=%d", safeDev, 61);
		database.executeSql(sql, false, false);
		Date now = Calendar.getInstance().getTime();
		sql = String.format("UPDATE PA SET PAT=\"%s\" WHERE PAID=%d", database.formatDate(now), 60);
		database.executeSql(sql, false, false);
		database.closeDatabase();
		storage.logDebug("SQL", zipName);
		storage.logDebug("SQL", dev);
		return zipFile(dbFile, zipName);

	}

	/**
	 * Returns 0 after every entry is written and 2 on any IOException, including an entry that
	 * resolves outside outputFolder; files extracted before the failure stay on disk.
	 */
	public int unzip(String zipFile, String outputFolder) {
		byte[] buffer = new byte[1024];
		try (FileInputStream fis = new FileInputStream(zipFile); ZipInputStream zis = new ZipInputStream(fis)) {
			ZipEntry ze = zis.getNextEntry();
			File baseDir = new File(outputFolder + File.separator);
			while (ze != null) {
				String fileName = ze.getName();
				File newFile = new File(outputFolder + File.separator + fileName);
				// An entry named ../x resolves above outputFolder and stops the whole extraction.
				if (!isInsideFolder(baseDir, newFile)) {
					zis.close();
					fis.close();
					throw new IOException("Entry outside of target folder: " + fileName);
				}
				storage.logDebug("SQL", "Unzipping to " + newFile.getAbsolutePath());
				// A folder entry only makes its folder; a file entry gets its folders made first.
				newFile.getParentFile().mkdirs();
				if (ze.isDirectory()) {
					newFile.mkdirs();
				} else {
					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						// read returns -1 at the end of the current entry, which ends the copy.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
				}
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return 2;
		}
		return 0;
	}

	/**
	 * Canonical paths resolve .. and links before the prefix test.
	 */
	private static boolean isInsideFolder(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator keeps a base of /out from accepting /outside/x.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	public int zipFiles(ArrayList<StringPair> fileAndPaths, String zipName) {
		try (FileOutputStream fos = new FileOutputStream(zipName); ZipOutputStream zos = new ZipOutputStream(fos)) {
			// Each pair becomes one entry named getValue holding the bytes of getKey. A
			// repeated entry name makes putNextEntry throw, which returns 1.
			for (StringPair pair : fileAndPaths) {
				String path = pair.getKey();
				String fileName = pair.getValue();
				File fileToZip = new File(path);
				zos.putNextEntry(new ZipEntry(fileName));
				try (FileInputStream fis = new FileInputStream(fileToZip)) {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
					zos.closeEntry();
				}
			}
			zos.close();
			fos.close();
			// 0 only if the archive exists after the streams close.
			return storage.fileExists(zipName) ? 0 : 1;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after an IOException, such as a missing source file.
		return 1;
	}

	/**
	 * Writes one entry named after dbFile's own name, without its folders, and returns 0 if the
	 * archive then exists, 1 otherwise or on IOException.
	 */
	public int zipFile(File dbFile, String outputZipPath) {
		try {
			FileOutputStream fos = new FileOutputStream(outputZipPath);
			ZipOutputStream zos = new ZipOutputStream(fos);
			File fileToZip = dbFile;
			zos.putNextEntry(new ZipEntry(fileToZip.getName()));
			FileInputStream fis = new FileInputStream(fileToZip);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fis.read(buffer)) > 0) {
				zos.write(buffer, 0, len);
			}
			zos.closeEntry();
			zos.close();
			fis.close();
			fos.close();
			return storage.fileExists(outputZipPath) ? 0 : 1;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 1;
	}
}
