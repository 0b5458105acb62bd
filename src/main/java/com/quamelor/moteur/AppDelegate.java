/*
 * Application subclass that prepares storage and data when the process starts. onCreate runs
 * initDatabases, which sets up file storage and its directory, initialises app settings, opens or
 * creates the database, loads the PDF settings, ensures the resource directory and copies fonts.
 * It also holds a current menu id that starts at 122.
 */
package com.quamelor.moteur;

import android.app.Application;

public class AppDelegate extends Application {
	
	// Variables globales
	private int currentMenu = 122;
	
	public boolean initDatabases() {		
		
		FileStorage fileStorage = FileStorage.getInstance();
		
		ReportFormatter reportFormatter = ReportFormatter.getInstance();
							
		fileStorage.init(this);
		
		fileStorage.ensureAdetDir();
		
		AppSettings.getInstance().init(this);
		
		//ouvrir et creer si besoin la base de donnees
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		databaseManager.attachContext(this);
		int ret = databaseManager.initDatabase();
		// Any code other than 1000 is only logged; startup goes on and initDatabases still returns
		// true.
		if (ret != 1000) {
			fileStorage.logDebug("SQL", "probleme SQL base PRINC");

		}
	
		//initialiser les parametres du PDF
		reportFormatter.loadSettings();

		fileStorage.ensureRscDir();
		fileStorage.copyFonts();

		return true;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();	
		initDatabases();
	}


	public int getCurrentMenu() {
		return currentMenu;
	}


	public void setCurrentMenu(int currentMenu) {
		this.currentMenu = currentMenu;
	}
	
}
