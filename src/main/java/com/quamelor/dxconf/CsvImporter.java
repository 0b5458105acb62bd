/*
 * Imports articles or clients from a delimited text file into the app database. importFile reads
 * the separator setting, then passes every parsed line through beginLine, readField for each
 * field, and finishLine. The first line is a header whose recognized column names are stored by
 * 1-based position, and later lines become records keyed by those names. endDocument then either
 * inserts the collected records, skipping rows already present, or writes a failure row to the LOG
 * table, and finally clears the shared parsing state. The steps share lineNumber, columnNames,
 * currentRecord, records, resultCode and nonEmptyFieldCount, so the calls must follow that order.
 */
package com.quamelor.dxconf;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.quamelor.moteur.AppSettings;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ReportFormatter;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds the state of one import at a time in its fields; each importFile call sets fileName and
 * fileType, and beginDocument resets the rest.
 */
public class CsvImporter {
	
	/**
	 * Shared singletons: storage gives file checks, string resources and debug logging, database
	 * runs the SQL, settings gives the tax regime, and formatter supplies parseHundredths for unit
	 * prices.
	 */
	FileStorage storage = FileStorage.getInstance();
	DatabaseManager database = DatabaseManager.getInstance();
	AppSettings settings = AppSettings.getInstance();
	ReportFormatter formatter = ReportFormatter.getInstance();
	
	// 11 = articles, 12 = clients
	private int fileType = 12;
	// 55 = ok, 62 = invalid header line, 64 = incomplete line
	private int resultCode = 55;
	// 34 = comma, 35 = semicolon, anything else = tab
	private int separatorCode;
	/**
	 * Count of non-empty fields on the current data line, reset by beginLine; finishLine keeps a
	 * line only when the count is above a per-type threshold.
	 */
	private int nonEmptyFieldCount = 0;

	private int lineNumber = 0;
	/**
	 * Header map from 1-based column position, as a string, to the recognized column name, for
	 * example "1" to "lib-art"; unrecognized headers get no entry, so their data is ignored.
	 */
	private HashMap<String, String> columnNames;
	/**
	 * Fields of the line being parsed, keyed by column name; beginLine replaces it for every line.
	 */
	private HashMap<String, String> currentRecord;
	/**
	 * Accepted data lines waiting for import in endDocument.
	 */
	private ArrayList<HashMap<String, String>> records;

	/**
	 * Used only to label log rows.
	 */
	private String fileName = "";
	
	/**
	 * Inserts each collected article into AR unless an article with the same reference already
	 * exists, then logs the counts before and after and the number added; it always returns 55.
	 * Family ids are resolved, and created if needed, before the duplicate check, so a skipped
	 * article can still add a family.
	 */
	private int importArticles() {
		int stockBefore = 0;
		int stockAfter = 0;
		int articleCount = 0;
		int taxFlag = 0;
		int articleType = 0;
		int familyId = 0;
		int index = 0;
		HashMap<String, String> record = null;
		String articleLabel = "";
		String unitPriceText = "";
		int unitPrice = 0;
		String unitCode = "";
		String articleReference = "";
		String typeField = "";
		String importField = "";
		String familyName = "";
		String insertQuery = "";
		String countQuery = "";
		String logFile = "";
		String escapedError = "";
		
		
		// Row count before the import, stored in the log so it can be compared with the count
		// after.
		database.openDatabase();
		countQuery = String.format("SELECT COUNT(*) FROM AR");
		stockBefore = database.queryInt(countQuery, false, false);
		
		articleCount = 0;
		// ARTAX is 1 unless the tax regime setting is exactly 1.
		taxFlag = settings.getTaxRegime() != 1 ? 1 : 0;
		
		
		for (index = 0; index < records.size(); index++) {
			record = records.get(index);
			articleLabel = record.get("lib-art");
			unitPriceText = record.get("pu-art");
			
			// An empty price is stored as 0 instead of being parsed.
			unitPrice = 0;
			if (!"".equals(unitPriceText)) {
				unitPrice = formatter.parseHundredths(unitPriceText);
			}
			
			unitCode = record.get("un-art");
			articleReference = record.get("ref-art");
			// typ-art wins over imp-art. A typ-art of "2" gives type 1 and any other value gives
			// 0; only when typ-art is absent does imp-art "1" give 1. Example: typ-art "3" yields
			// 0 even if imp-art is "1".
			articleType = 0;
			
			typeField = record.get("typ-art");
			if (typeField != null) {
				if ("1".equals(typeField)) {
					articleType = 0;
				}
				if ("2".equals(typeField)) {
					articleType = 1;
				}
			}
			
			if (typeField == null) {
				importField = record.get("imp-art");
				if (importField != null) {
					if ("0".equals(importField)) {
						articleType = 0;
					}
					if ("1".equals(importField)) {
						articleType = 1;
					}
				}
			}
			
			// fam-art is preferred; lib-far is the fallback column name for the family label.
			familyName = record.get("fam-art");
			if (familyName == null) {
				familyName = record.get("lib-far");
			}
			
			familyId = resolveArticleFamily(familyName);
			
			storage.logDebug("OOO", String.format("--------------------"));
			
			storage.logDebug("OOO", String.format("libellé:%s", articleLabel));
			storage.logDebug("OOO", String.format("--------------------"));
			
			
			// This formatted query is only written to the debug log; the lookup below binds the
			// reference as a parameter.
			countQuery = String.format("SELECT ARID FROM AR WHERE ARRE=\"%s\"",articleReference);
			storage.logDebug("%s",countQuery);
			Cursor c = database.database.rawQuery("SELECT ARID FROM AR WHERE ARRE=?", new String[]{String.valueOf(articleReference)});
			// An existing reference skips the row, so a reference repeated in the file is inserted
			// once, on its first occurrence.
			if (c != null && c.getCount() > 0) {
				storage.logDebug("CSV", String.format("EXISTE DEJA"));
				
				
				c.close();
			} else {
				c.close();
				// ARVAL is fixed at 1, and ARIN takes the article type computed above.
				insertQuery = String.format(
											"INSERT INTO AR (ARLI,ARPU,ARUN,ARRE,ARIN,FARID, ARTAX, ARVAL) VALUES (\t\"%s\",%d,\"%s\",\"%s\",%d,%d,%d,1)",
											 database.escapeText(articleLabel),
											 unitPrice,
											 database.escapeText(unitCode),
											 database.escapeText(articleReference),
											 articleType,
											 familyId,
											 taxFlag
											 );
				
				database.executeSql(insertQuery, false, false);
				
				
				articleCount++;
			}
			
		}
		
		
		
		// Counted after the loop so that the log row holds both totals and the number inserted.
		countQuery = String.format("SELECT COUNT(*) FROM AR");
		stockAfter = database.queryInt(countQuery, false, false);
		// Log label combining the file name with the separator, for example "art.csv (;)".
		logFile = String.format("%s (%s)", fileName, separatorName(separatorCode));
		// A successful import logs an empty error text.
		escapedError = database.escapeText("");
		writeLog(55, escapedError, logFile, stockBefore, stockAfter, articleCount, fileType);
		database.closeDatabase();
		
		return 55;
	}
	
	/**
	 * Inserts each collected client into CL unless a client with the same last and first name
	 * exists. Coded columns are mapped to numbers and alternative column names are accepted. It
	 * logs the counts and returns 55.
	 */
	private int importClients() {
		int stockBefore = 0;
		int stockAfter = 0;
		int clientCount = 0;
		int clientType = 0;
		int familyId = 0;
		int index = 0;
		HashMap<String, String> record = null;
		String lastName = "";
		String firstName = "";
		String fullName = "";
		String fullNameParts[] = null;
		String registrationField = "";
		int registrationType = 0;
		String civilityField = "";
		int civilityType = 0;
		int civilityCode = 0;
		String companyName = "";
		String typeField = "";
		String proField = "";
		String address1 = "";
		String address2 = "";
		String address3 = "";
		String postalCode = "";
		String cityName = "";
		String countryName = "";
		String phoneField = "";
		String mobileField = "";
		String vatNumber = "";
		String emailField = "";
		String countQuery = "";
		String logFile = "";
		String escapedError = "";
		String insertQuery = "";
		String familyName = "";
		
		database.openDatabase();
		countQuery = String.format("SELECT COUNT(*) FROM CL");
		stockBefore = database.queryInt(countQuery, false, false);

		clientCount = 0;
		
		for (index = 0; index < records.size(); index++) {
			record = records.get(index);
			// When both nom-cli and pre-cli are missing, nopre-cli is split on single spaces.
			// "Martin Paul" gives last name Martin and first name Paul. A single word becomes the
			// last name with first name " ", and words after the second are dropped.
			lastName = record.get("nom-cli");
			firstName = record.get("pre-cli");
			if (!(lastName != null || firstName != null)) {
				fullName = record.get("nopre-cli");
				if (fullName != null) {
					fullNameParts = fullName.split(" ");
					if (fullNameParts.length < 2) {
						firstName = " ";
						lastName = fullName;
					} else {
						lastName = fullNameParts[0];
						firstName = fullNameParts[1];
					}
				}
			}
			// reg-cli is preferred over cre-cli. Values "1" to "6" keep their number; anything
			// else, including a missing column, gives 1.
			registrationField = record.get("reg-cli");
			if (registrationField == null) {
				registrationField = record.get("cre-cli");
			}
			
			registrationType = 1;
			if ("1".equals(registrationField)) {
				registrationType = 1;
			}
			if ("2".equals(registrationField)) {
				registrationType = 2;
			}
			if ("3".equals(registrationField)) {
				registrationType = 3;
			}
			if ("4".equals(registrationField)) {
				registrationType = 4;
			}
			if ("5".equals(registrationField)) {
				registrationType = 5;
			}
			if ("6".equals(registrationField)) {
				registrationType = 6;
			}
			
			// Civility "2" maps to 1 and "3" maps to 2; "1", other values or a missing column give
			// 0.
			civilityField = record.get("civ-cli");
			civilityType = 0;
			if ("1".equals(civilityField)) {
				civilityType = 0;
			}
			if ("2".equals(civilityField)) {
				civilityType = 1;
			}
			if ("3".equals(civilityField)) {
				civilityType = 2;
			}
			
			civilityCode = civilityType;
			
			
			companyName = record.get("soc-cli");
			if (companyName == null) {
				companyName = record.get("so-cli");
			}
			
			// Client type defaults to 1, and typ-cli "2" gives 0. Only when there is no typ-cli
			// column is pp-cli read, where "0" gives 0.
			typeField = record.get("typ-cli");
			clientType = 1;
			if (typeField != null) {
				if ("1".equals(typeField)) {
					clientType = 1;
				}
				if ("2".equals(typeField)) {
					clientType = 0;
				}
			}
			
			if (typeField == null) {
				proField = record.get("pp-cli");
				if (proField != null) {
					if ("0".equals(proField)) {
						clientType = 0;
					}
				}
			}
			
			// Each pair below prefers the long column name and falls back to the short one.
			address1 = record.get("adr1-cli");
			if (address1 == null) {
				address1 = record.get("ad-cli");
			}
			
			address2 = record.get("adr2-cli");
			address3 = record.get("adr3-cli");
			postalCode = record.get("cp-cli");
			cityName = record.get("vil-cli");
			if (cityName == null) {
				cityName = record.get("vi-cli");
			}
			countryName = record.get("pay-cli");
			if (countryName == null) {
				countryName = record.get("pa-cli");
			}
			
			emailField = record.get("ema-cli");
			if (emailField == null) {
				emailField = record.get("em-cli");
			}
			phoneField = record.get("tel-cli");
			if (phoneField == null) {
				phoneField = record.get("t1-cli");
			}
			mobileField = record.get("mob-cli");
			if (mobileField == null) {
				mobileField = record.get("t2-cli");
			}
			vatNumber = record.get("tva-cli");
			familyName = record.get("fam-cli");
			if (familyName == null) {
				familyName = record.get("lib-fcl");
			}
			
			familyId = resolveClientFamily(familyName);
			
			
			// Logged only; the duplicate lookup below binds both names as parameters.
			countQuery = String.format("SELECT CLID FROM CL WHERE CLNO=\"%s\" AND CLPRE=\"%s\"",lastName,firstName);
			storage.logDebug("CSV", String.format("%s",countQuery));
			Cursor c = database.database.rawQuery("SELECT CLID FROM CL WHERE CLNO=? AND CLPRE=?", new String[]{String.valueOf(lastName), String.valueOf(firstName)});
			// A matching pair of last and first name skips the row, whatever the other fields
			// hold.
			if (c != null && c.getCount() > 0) {
				
				storage.logDebug("CSV", String.format("EXISTE DEJA"));
				c.close();
				
				
				
			} else {
				c.close();
				
				storage.logDebug("CSV", String.format("N'EXISTE PAS"));
				
				// Extra address lines are joined into one value with newlines, and only for
				// inserted rows. Example: adr1 "A", adr2 "B" and an empty adr3 give "A", a
				// newline, then "B".
				if (address2 != null && !"".equals(address2)) {
					address1 = address1 + "\n" + address2;
				}
				
				if (address3 != null && !"".equals(address3)) {
					address1 = address1 + "\n" + address3;
				}
				
				// CLVAL is fixed at 1; CLCRE gets the registration type and CLCIV gets the
				// civility code.
				insertQuery = String.format(
											"INSERT INTO CL (CLNO,CLPRE,CLSO,CLPP,CLAD,CLCP,CLVI,CLPA,CLEM,CLT1,CLT2,FCLID,CLIDTVA,CLVAL,CLCRE,CLCIV) VALUES (\t\"%s\",\"%s\",\"%s\",%d,\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",%d,\"%s\",1,%d,%d)",
											 database.escapeText(lastName),
											 database.escapeText(firstName),
											 database.escapeText(companyName),
											 clientType,
											 database.escapeText(address1),
											 database.escapeText(postalCode),
											 database.escapeText(cityName),
											 database.escapeText(countryName), database.escapeText(emailField), database.escapeText(phoneField), database.escapeText(mobileField), familyId,  database.escapeText(vatNumber),registrationType,civilityCode);
				
				
				database.executeSql(insertQuery, false, false);
				
				clientCount++;
				
				
			}
		}
		countQuery = String.format("SELECT COUNT(*) FROM CL");
		stockAfter = database.queryInt(countQuery, false, false);
		
		
		logFile = String.format("%s (%s)", fileName, separatorName(separatorCode));
		
		escapedError = database.escapeText("");
		writeLog(55, escapedError, logFile, stockBefore, stockAfter, clientCount, fileType);
		
		
		database.closeDatabase();
		
		return 55;
	}

	/**
	 * Appends one LOG row. The caller passes an error text that is already escaped, while the file
	 * label is escaped here. The timestamp is the current time as formatted by
	 * database.formatDate, and the database must already be open.
	 */
	private void writeLog(int result, String escapedError, String logFile,
			int stockBefore, int stockAfter, int addedCount, int logType) {
		Date date = Calendar.getInstance().getTime();
		String timestamp = database.formatDate(date);
		
		String logQuery = String.format("INSERT INTO LOG (LGTYP,LGERR,LGRES,LGFI,LGNBAV,LGNBAP,LGDAT,LGNBAJO) VALUES (%d,\"%s\",%d,\"%s\",%d,%d,\"%s\",%d)",
										logType,
										escapedError,
										result,
										database.escapeText(logFile),
										stockBefore,
										stockAfter,
										timestamp,
										addedCount
										);
		database.executeSql(logQuery, false, false);
	}
	
	/**
	 * Called once per file before the first line. It clears the header map and the records and
	 * sets the result back to 55, so an earlier failure does not carry over.
	 */
	private void beginDocument()
	{
		storage.logDebug("CSV", "parserDidBeginDocument");
		
		lineNumber = 0;
		columnNames = new HashMap<String, String>();
		records = new ArrayList<HashMap<String, String>>();
		resultCode = 55;
		
		
	}
	
	/**
	 * Runs after the last line. A result still at 55 means the header and every data line passed,
	 * so the records are imported. Otherwise nothing is inserted and only a log row with the error
	 * message and zero counts is written. In both cases the shared state is then cleared and the
	 * result returned.
	 */
	private int endDocument()
	{
		storage.logDebug("CSV", "parserDidEndDocument");
		int result = resultCode;
		
		
		if (result == 55)
		{
			// A fileType other than 11 or 12 imports nothing and returns 55.
			if (fileType == 11)
			{
				result = importArticles();
			}
			
			if (fileType == 12)
			{
				result = importClients();
			}
		}
		else
		{
			database.openDatabase();
			String message = errorMessage(result);
			String escapedError = database.escapeText(message);
			
			String logFile = String.format("%s (%s)", fileName, separatorName(separatorCode));
			writeLog(result, escapedError, logFile, 0, 0, 0, fileType);
			
			database.closeDatabase();
		}
		
		
		
		// Cleared even on failure so that the next importFile starts empty.
		resetState();
		
		storage.logDebug("CSV","CSV terminé");
		
		return result;
		
	}
	
	
	
	/**
	 * nopre-cli counts as both a last-name and a first-name column, so one combined-name column
	 * satisfies both header checks.
	 */
	private boolean isLastNameField(String column)
	{
		return "nom-cli".equals(column) || "nopre-cli".equals(column);
	}

	private boolean isFirstNameField(String column)
	{
		return "pre-cli".equals(column) || "nopre-cli".equals(column);
	}

	private boolean isAddressField(String column)
	{
		return "adr1-cli".equals(column) || "ad-cli".equals(column);
	}

	private boolean isPostalCodeField(String column)
	{
		return "cp-cli".equals(column);
	}

	private boolean isCityField(String column)
	{
		return "vil-cli".equals(column) || "vi-cli".equals(column);
	}

	/**
	 * The required client columns are last name, first name, address, postal code and city, in any
	 * of their accepted spellings. An empty value in one of them on a data line fails the whole
	 * import with 64.
	 */
	private boolean isRequiredClientField(String column)
	{
		boolean isRequired;
		
		isRequired = false;
		if (isLastNameField(column))
		{
			isRequired = true;
		}
		if (isFirstNameField(column) == true)
		{
			isRequired = true;
		}
		if (isAddressField(column))
		{
			isRequired = true;
		}
		if (isPostalCodeField(column))
		{
			isRequired = true;
		}
		if (isCityField(column))
		{
			isRequired = true;
		}
		return isRequired;
	}
	
	private boolean isArticleTypeField(String column)
	{
		return "typ-art".equals(column) || "imp-art".equals(column);
	}

	private boolean isEmailField(String column)
	{
		return "ema-cli".equals(column) || "em-cli".equals(column);
	}

	private boolean isPhoneField(String column)
	{
		return "tel-cli".equals(column) || "t1-cli".equals(column);
	}
	
	private boolean isMobileField(String column)
	{
		return "mob-cli".equals(column) || "t2-cli".equals(column);
	}
	
	private boolean isCountryField(String column)
	{
		return "pay-cli".equals(column) || "pa-cli".equals(column);
	}
	
	private boolean isCompanyField(String column)
	{
		return "soc-cli".equals(column) || "so-cli".equals(column);
	}
	
	private boolean isClientTypeField(String column)
	{
		return "typ-cli".equals(column) || "pp-cli".equals(column);
	}
	
	private boolean isClientFamilyField(String column)
	{
		return "fam-cli".equals(column) || "lib-fcl".equals(column);
	}

	private boolean isArticleFamilyField(String column)
	{
		return "fam-art".equals(column) || "lib-far".equals(column);
	}

	private boolean isRegistrationField(String column)
	{
		return "reg-cli".equals(column) || "cre-cli".equals(column);
	}
	
	
	
	
	/**
	 * Article columns that must be non-empty on each data line: lib-art, pu-art and ref-art.
	 */
	private boolean isArticleField(String column)
	{
		boolean isValid;
		
		isValid = false;
		if ("lib-art".equals(column) || "pu-art".equals(column) || "ref-art".equals(column))
		{
			isValid = true;
		}
		return isValid;
	}
	
	// Returns the id of the article family, creating it when missing; 1 for a missing or empty name
	private int resolveArticleFamily(String familyName)
	{
		int result;
		int familyId;
		
		
		// A missing or empty name maps to family 1 without touching FAR.
		if (familyName == null || "".equals(familyName))
		{
			result = 1;
		}
		else
		{
			// Looks up the family by exact label; when none exists, it inserts one and reads the
			// new id with LAST_INSERT_ROWID.
			Cursor c = database.database.rawQuery("SELECT FARID FROM FAR WHERE FARLI=?", new String[]{String.valueOf(familyName)});
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// The id is read from the first matching row; later rows with the same label are
				// ignored.
				familyId = database.getIntOrZero(c, 0);
		    	c.close();
			} else {
				c.close();
				String insertQuery = String.format("INSERT INTO FAR (FARLI) VALUES (\"%s\")", database.escapeText(familyName));
				database.executeSql(insertQuery, false, false);
				String countQuery = String.format("SELECT LAST_INSERT_ROWID();");
				familyId = database.queryInt(countQuery, false, false);
			}
			result = familyId;
		}
		return result;
	}
	
	
	// Returns the id of the client family, creating it when missing; 1 for a missing or empty name
	private int resolveClientFamily(String familyName)
	{
		int result;
		int familyId;
		
		
		// A missing or empty name maps to family 1 without touching FCL.
		if (familyName == null || "".equals(familyName))
		{
			result = 1;
		}
		else
		{
			// Same lookup-or-create steps as resolveArticleFamily, run against FCL.
			Cursor c = database.database.rawQuery("SELECT FCLID FROM FCL WHERE FCLLI=?", new String[]{String.valueOf(familyName)});
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				familyId = database.getIntOrZero(c, 0);
		    	c.close();
			} else {
				c.close();
				String insertQuery = String.format("INSERT INTO FCL (FCLLI) VALUES (\"%s\")", database.escapeText(familyName));
				database.executeSql(insertQuery, false, false);
				String countQuery = String.format("SELECT LAST_INSERT_ROWID();");
				familyId = database.queryInt(countQuery, false, false);
			}
			result = familyId;
		}
		return result;
	}
	
	/**
	 * Starts a line with a fresh record map and a zero count of non-empty fields.
	 */
	private void beginLine(int line)
	{
		lineNumber = line;
		
		currentRecord = new HashMap<String, String>();
		nonEmptyFieldCount = 0;
		
		
		
	}
	
	private void finishLine(int line) {
		boolean hasLibelle;
		boolean hasPu;
		boolean hasRef;
		
		storage.logDebug("CSV", String.format("Parser fin ligne %d >> ok %d", line,nonEmptyFieldCount));
		
		// Only names kept by readField reach columnNames, so a required name with a typo counts as
		// missing.
		if (line == 1) {
			
			// The header line must name all required columns
			if (fileType == 11) {
				hasLibelle = false;
				hasPu = false;
				hasRef = false;
				for (String key : columnNames.keySet()) {
					String column = columnNames.get(key);
					
					if ("lib-art".equals(column)) {
						hasLibelle = true;
					}
					
					if ("pu-art".equals(column)) {
						hasPu = true;
					}
					
					if ("ref-art".equals(column)) {
						hasRef = true;
					}
				}
				if (!(hasLibelle && hasPu && hasRef)) {
					storage.logDebug("CSV", ("Pas bon"));
					resultCode = 62;
				}
			}
			
			if (fileType == 12) {
				hasLibelle = false;
				boolean hasPre = false;
				boolean hasAdr = false;
				boolean hasCp = false;
				boolean hasVil = false;
				
				
				for (String key : columnNames.keySet()) {
					String column = columnNames.get(key);
					
					storage.logDebug("CHECK", column);
					
					if (isLastNameField(column)) {
						hasLibelle = true;
					}
					
					if (isFirstNameField(column) == true) {
						hasPre = true;
					}
					
					if (isAddressField(column) == true) {
						hasAdr = true;
					}
					
					if (isPostalCodeField(column)) {
						hasCp = true;
					}
					
					if (isCityField(column)) {
						hasVil = true;
					}
				}
				if (!hasLibelle || !hasPre || !hasAdr || !hasCp || !hasVil) {
					storage.logDebug("CSV", "Pas bon");
					resultCode = 62;
				}
			}
		} else {
		
			if (records != null && currentRecord != null)
			{
				
				// Article lines need at least 3 non-empty fields and client lines at least 5.
				// Shorter lines are dropped without changing the result code, though readField may
				// already have set 64 for them.
				if (fileType == 11 && nonEmptyFieldCount > 2) {
					records.add(currentRecord);
				}
				
				if (fileType == 12 && nonEmptyFieldCount > 4) {
					records.add(currentRecord);
					
					storage.logDebug("UUU", currentRecord.toString());
				}
			}
		}
		

	}
	
	/**
	 * Handles one field. On the header line it records recognized names by 1-based position. On
	 * data lines it counts non-empty values, stores each value under its header name, and sets 64
	 * when a required column is empty.
	 */
	private void readField(String field, int column)
	{
    	
		boolean valid;
		if (this.lineNumber == 1) {
			
			storage.logDebug("GAG", String.format("%s >> %d",field,column));
    		
			valid = false;
			
			// Empty header cells and names not listed for the current file type are skipped.
			if (fileType == 11 && !"".equals(field)) {
				if ("lib-art".equals(field)) {
					valid = true;
				}
				
				if ("pu-art".equals(field)) {
					valid = true;
				}
				
				if ("un-art".equals(field)) {
					valid = true;
				}
				
				if ("ref-art".equals(field)) {
					valid = true;
				}
				
				if (isArticleTypeField(field)) {
					valid = true;
				}
				
				if (isArticleFamilyField(field)) {
					valid = true;
				}
				
				
			}
			
			
			
			if (fileType == 12 && !"".equals(field)) {
				
				if (isLastNameField(field)) {
					valid = true;
				}
				
				if (isFirstNameField(field)) {
					valid = true;
				}
				
				if (isCompanyField(field)) {
					valid = true;
				}
				
				
				if (isClientTypeField(field)) {
					valid = true;
				}
				
				if (isAddressField(field)) {
					valid = true;
				}
				
				if ("adr2-cli".equals(field)) {
					valid = true;
				}
				
				if ("adr3-cli".equals(field)) {
					valid = true;
				}
				
				if (isPostalCodeField(field)) {
					valid = true;
				}
				
				if (isCityField(field)) {
					valid = true;
				}
				
				if (isCountryField(field)) {
					valid = true;
				}
				
				if (isEmailField(field)) {
					valid = true;
				}
				
				if (isPhoneField(field)) {
					valid = true;
				}
				
				if (isMobileField(field)) {
					valid = true;
				}
				
				if (isClientFamilyField(field)) {
					valid = true;
				}
				
				if ("tva-cli".equals(field)) {
					valid = true;
				}
				
				if ("civ-cli".equals(field)) {
					valid = true;
				}
				
				if (isRegistrationField(field)) {
					valid = true;
				}
			}
			
			if (valid) {
				storage.logDebug("FREAK", String.format("%s >> %d",field,column));
				// Position 0 is stored under key "1"; data lines look up the same 1-based key.
				String key = String.format("%d",column + 1);
	    		columnNames.put(key,field);
			}
			
    	} else {
    		storage.logDebug("JJJ", String.format("didReadField %s %d", field, column));
    		int columnNumber = column + 1;
    		
    		// Fields in unnamed columns still count toward the threshold in finishLine.
    		if (!"".equals(field)) {
    			nonEmptyFieldCount++;
    		}
    		
    		String requestedColumn = String.format("%d",columnNumber);
    		boolean hasColumnName = columnNames.get(requestedColumn) != null;
    		if (columnNames != null && hasColumnName)
    		{
    			String name = columnNames.get(requestedColumn);
    			if (currentRecord != null)
    			{
    				valid = true;
    				// Empty required values are not stored and set 64, which persists for the rest
    				// of the file; other empty values are stored as empty strings.
    				if (fileType == 11 && "".equals(field) && isArticleField(name)) {
						valid = false;
					}
    				if (fileType == 12 && "".equals(field) && isRequiredClientField(name)) {
						valid = false;
					}

    				if (valid) {
        				currentRecord.put(name, field);
        			}
            		else
            		{
            			this.resultCode = 64;
            		}
    				
    				storage.logDebug("CSV", String.format("%s at %s", field, name));
				}
    		}
    	}
	}
	
	/**
	 * Clears the line number, header map and records; resultCode, fileName and separatorCode keep
	 * their values until the next import sets them.
	 */
	private void resetState()
	{
		this.lineNumber = 0;
		
		if (columnNames != null)
		{
			columnNames.clear();
		}
		
		if (records != null)
		{
			records.clear();
		}
	}

	
	/**
	 * Maps 62 and 64 to localized string resources; any other code gives an empty message.
	 */
	private String errorMessage(int code)
	{
		String message;
		
		message = "";
		if (code == 62)
		{
			message = storage.getStringResource("IMP_li1inval");
		}
		else if (code == 64)
		{
			message = storage.getStringResource("IMP_liincomp");
		}
		
		return message;
	}
	
	/**
	 * 35 selects ';', 34 selects ',', and every other value selects tab, including the 33 used
	 * when no setting is stored.
	 */
	private char separatorChar(int separator)
	{
		char result;
		
		result = '\t';
		if (separator == 35)
		{
			result = ';';
		}
		
		if (separator == 34)
		{
			result = ',';
		}
		return result;
		
	}
	
	/**
	 * Same mapping as separatorChar, but as text for the log label.
	 */
	private String separatorName(int separator)
	{
		String result = "tab";
		if (separator == 35)
		{
			result = ";";
		}
		if (separator == 34)
		{
			result = ",";
		}
		return result;
		
	}
	
    @SuppressLint("all")
	public int importFile(String fileName, int fileType)
    {
    	
    	this.fileName = fileName;
    	this.fileType = fileType;
    	
		int result;
		String separatorQuery;
		int separator;
		char separatorChar;
		File file;
		FileReader fileReader;
    	
    	if (!storage.fileExists(fileName)) {
			result = 59;
		} else {
	    	
			database.openDatabase();
			// The separator setting is a PA row; an unset value reads as 0 and is replaced by 33,
			// which separatorChar turns into tab.
			separatorQuery = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1216);
			separator = database.queryInt(separatorQuery, false, false);
			if (separator == 0) {
				separator = 33;
			}
			database.closeDatabase();
			separatorChar = separatorChar(separator);
			// Kept for the log label written later in endDocument.
			this.separatorCode = separator;
	    

			try
			{
				file = new File(fileName);
				// opencsv handles quoting and the chosen separator, giving one String array per
				// line.
				com.opencsv.CSVParserBuilder parserBuilder = new com.opencsv.CSVParserBuilder();
				parserBuilder.withSeparator(separatorChar);
				com.opencsv.CSVParser csvParser = parserBuilder.build();
				fileReader = new FileReader(file.getAbsolutePath());
				com.opencsv.CSVReaderBuilder readerBuilder = new com.opencsv.CSVReaderBuilder(fileReader);
				readerBuilder.withCSVParser(csvParser);
				com.opencsv.CSVReader csvReader = readerBuilder.build();
				
				beginDocument();
				// Local counter, separate from the field of the same name, which beginLine
				// updates.
				int lineNumber = 0;
				
				for (;;)
				{
					String[] nextLine;
					// A null here marks the end of the file.
					nextLine = csvReader.readNext();
					
					if (nextLine == null) break;
					
					lineNumber++;
					beginLine(lineNumber);
					
					for (int index = 0; index < nextLine.length; index++) {
						String field = nextLine[index];
						
						readField(field, index);
						
					}
					
					
					finishLine(lineNumber);
				}
				// Closed before endDocument, since the records are already in memory.
				fileReader.close();
				
				result = endDocument();
			
			}
			catch (Exception e)
	    	{
				e.printStackTrace();
				// a file that cannot be read through is a failure (IMP_encod), not a success
				result = 60;
	    	}
		}
		
    	
    	return result;
    }

	
}
