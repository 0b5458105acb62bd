/*
 * Builds and prepares the app's file paths and formats values for display, through one shared
 * object from getInstance. init must run first: it stores the Context and the internal files root.
 * The data dir (ste01) with its imgdir, pdfdir and zipdir, plus adet and rscdir, are all built
 * from that root. The external dux-facti folder is resolved on each call. Fonts are copied from
 * assets into rscdir, document and report names come from the format helpers, and dates print
 * through Joda-Time in a locale taken from languageCode. It also keeps simple flags, shows toasts,
 * plays a sound and draws an angled caption on a chart.
 */
package com.quamelor.moteur;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.quamelor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

public class FileStorage
{
private static FileStorage instance;
private Context context;
/**
 * Both are set only by init, and getRscDir returns rscDir as is, so it is null before init.
 */
private String filesDir, rscDir;
private String text;
private boolean ready, enabled;
private boolean debugMode;
private int soundMode, level, pageIndex, displayTextSize;
/**
 * Set to 1499 by the constructor and never reassigned in this class, which selects the ste01
 * folder in getDataDir.
 */
private int storageVersion;
/**
 * Public, starting at 55; the date helpers and getStringResource read it on every call, so a
 * change applies at once.
 */
public int languageCode;


private FileStorage()
	{
	pageIndex = 0;
	level = 0;
	ready = false;
	text = "";
	debugMode = false;
	enabled = false;
	soundMode = 0;
	displayTextSize = 11;
	storageVersion = 1499;
	languageCode = 55;
	}


/**
 * Gives filesDir/ste01 for storageVersion 1499 and "" for any other value.
 */
private String getDataDir()
	{
	if (storageVersion == 1499)
		{
		return new File(filesDir, "ste01/").getAbsolutePath();
		}
	return "";
	}


/**
 * Copies the asset with the same name into destDir, skipping it when the target exists unless
 * alwaysCopy is set. On any failure it shows a long toast naming the file and prints the trace
 * instead of throwing.
 */
private void copyAsset(String filename, String destDir, boolean alwaysCopy)
	{
	File destFile = new File(destDir, filename);
	String destPath = destFile.getAbsolutePath();

	if (alwaysCopy || !fileExists(destPath))
		{
		AssetManager assetManager = context.getAssets();
		try (InputStream in = assetManager.open(filename);
			OutputStream out = new FileOutputStream(destFile))
			{
			// Copies in 1 KB chunks until read reports no more bytes.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0)
				{
				out.write(buffer, 0, read);
				}
			out.flush();
			}
		catch (Exception ex) // PLantage.
			{
			Toast.makeText(context, "File-Copy Error: " + filename, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
			}
		}
	}


/**
 * mkdir creates only the last path element, so the parent must already exist; its boolean result
 * is ignored.
 */
private void ensureDir(String dirName)
	{
	File dir = new File(dirName);
	if (!dir.exists()) dir.mkdir();
	}


/**
 * Maps languageCode 62, 78, 85, 92 and 101 to ISO language codes. Any other value, including the
 * default 55, gives "", which the date helpers turn into the default locale.
 */
private String getLanguageCode()
	{
	switch (languageCode)
		{
		case 62: 
			return "fr" ;
		case 78: 
			return "en" ;
		case 85: 
			return "es" ;
		case 92: 
			return "de" ;
		case 101: 
			return "it" ;
		}
		
	return "" ;
	}


// -----------------------------------------------------------------------------------------------------------------
// D T A - D A S H B O A R D   
// -----------------------------------------------------------------------------------------------------------------

private String getBasAImagePath()
{
return new File(getImgDir(),"imgDASHbasA.png").toString() ;
}

private String getBasCImagePath()
{
return new File(getImgDir(),"imgDASHbasC.png").toString() ;
}

private String getHautImagePath()
{
return new File(getImgDir(),"imgDASHhaut.png").toString() ;
}


/**
 * Each call makes its own MediaPlayer and releases it when playback completes, so overlapping
 * sounds each free their own player.
 */
private void playSound(int soundId)
	{
	MediaPlayer mp = MediaPlayer.create(context, soundId);
	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
		@Override
		public void onCompletion(MediaPlayer mp)
			{
			mp.release();
			}
		});
	mp.start();
	}


// -----------------------------------------------------------------------------------------------------------------
	
	
	
	public static FileStorage getInstance()
		{
		if (instance == null) instance = new FileStorage();
		
		return instance;
		}

		
	/**
	 * On Android 10 (API 29) and later this uses the app-specific external files folder; earlier
	 * it uses the shared external storage root. Either way it creates one dux-facti folder level
	 * there via ensureDir and returns its absolute path.
	 */
	public String getExternalDir() // provides the dux dir.
		{
		String rootDir ;
		
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.Q)
		{
				rootDir = context.getExternalFilesDir(null).getAbsolutePath() ;
		}
		else
		{
				rootDir = android.os.Environment.getExternalStorageDirectory().toString() ;
		}
	
		File dir = new File(rootDir, "dux-facti");
			
		ensureDir(dir.toString()) ;
		
		return dir.getAbsolutePath() ;
		}

			
	public String getExternalFile(String filename)
		{
		String rootDir = getExternalDir() ;
		
		return new File(rootDir,filename).getAbsolutePath() ;
		}
	
	
	/**
	 * Type 2 gives the basC image and 3 gives basA; any other value falls back to the haut image.
	 */
	public String getImageByType(int dashboardType)
	{
		switch (dashboardType)
		{
		case 2 :
			return getBasCImagePath() ;
		case 3 :
			return getBasAImagePath() ;
		}

		return getHautImagePath() ;
	}

	
	
	public String getText2()
		{
		return text ;
		}


	/**
	 * Only the first call, made while context is null, has any effect: it captures getFilesDir and
	 * sets rscDir to filesDir/rscdir. Later calls, even with another Context, are ignored.
	 */
	public void init(Context ctx)
		{
		if (context == null)
			{
			context = ctx;
			filesDir = context.getFilesDir().getAbsolutePath();
			String internalExternal;

		
			internalExternal = getDataDir();
			new File(filesDir, internalExternal).getAbsolutePath();
			internalExternal = getAdetDir();
			new File(filesDir, internalExternal).getAbsolutePath();
	
			internalExternal = "rscdir";
			rscDir = new File(filesDir, internalExternal).getAbsolutePath();
			internalExternal = "tmpdir";
			new File(filesDir, internalExternal).getAbsolutePath();
			internalExternal = "pubdir"; 
			new File(filesDir, internalExternal).getAbsolutePath();
			}
		}

	public boolean isReady()
		{
		return ready;
		}

	/**
	 * Copies twelve bundled fonts into rscdir only where missing, so existing copies are kept.
	 * rscdir must already exist (ensureRscDir), because a failed open only raises the error toast.
	 */
	public void copyFonts()
		{
		copyAsset("Amble-Bold.ttf", getRscDir(), false);
		copyAsset("Amble-Regular.ttf", getRscDir(), false);
		copyAsset("Comfortaa-Bold.ttf", getRscDir(), false);
		copyAsset("Comfortaa-Regular.ttf", getRscDir(), false);
		copyAsset("Fundamental Brigade Schwer.ttf", getRscDir(), false);
		copyAsset("Fundamental Brigade.ttf", getRscDir(), false);
		copyAsset("Aero Matics Regular.ttf", getRscDir(), false);
		copyAsset("Aero Matics Bold.ttf", getRscDir(), false);
		copyAsset("Philosopher-Bold.ttf", getRscDir(), false);
		copyAsset("Philosopher-Regular.ttf", getRscDir(), false);
		copyAsset("goodfish bd.ttf", getRscDir(), false);
		copyAsset("goodfish rg.ttf", getRscDir(), false);
		}

	public int getLevel()
		{
		return level;
		}


	public String getAdetZipPath()
		{
		return new File(getAdetDir(),"adet.zip").toString() ;
		}


	public String getLogoPath()
		{
		return new File(getImgDir(),"xImageLogo.png").toString() ;
		}


	/**
	 * Joins the name from buildRapFileName to the image folder, not to getRapDir.
	 */
	public String getRapFile(String docName, int categoryId, int signatureType, int pageNumber)
		{
		String filename = buildRapFileName(docName, categoryId, signatureType, pageNumber);

		return new File(getImgDir(), filename).toString();
		}


	/**
	 * Same file name as getDataDbPath, but under adet rather than the data dir.
	 */
	public String getDbPath()
		{
		return new File(getAdetDir(), "quameLor.db").toString();
		}


	public String getDataDbPath()
		{
		return new File(getDataDir(), "quameLor.db").toString();
		}
		
		
	/**
	 * For example, document 3 gives pdfdir/xDoc_3.pdf under the data dir.
	 */
	public String getPdfPath(int docId)
		{
		String path = new File(getDataDir(), "pdfdir/").getAbsolutePath() ;
		String filename = String.format("%s_%d.pdf", "xDoc", docId);
		return new File(path,filename).toString() ;
		}

		
	public String getDocImagePath(int docId, int pageIndex)
		{
		return new File(getImgDir(), getDocImageName(docId, pageIndex)).toString();
		}


	/**
	 * Both live in the external dux-facti folder, which getExternalFile creates when needed.
	 */
	public String getCameraPhotoPath()
		{
		return getExternalFile( "cameraPhoto.jpg") ;
		}

		
	public String getDf6Path()
		{
		return getExternalFile( "quameLor.df6") ;
		}


	public String getZipFile(String filename)
		{
		return new File(getZipDir(), filename).toString();
		}


	public void logDebug(String classe, String message)
		{
		}



	/**
	 * Silent while soundMode is 0. level does not change which sound plays.
	 */
	public void playAlert(int level)
		{
		if (getSoundMode() == 0)
			{
			return;
			}
			
		playSound(R.raw.he_bizniss) ;
		}

	public int getDisplayTextSize()
		{
		return displayTextSize;
		}

	/**
	 * Builds report page image names. signatureType 0, 1 and 2 give _fac, _reg and _tax; other
	 * values give nothing. categoryId 6012 to 6015 give _t1 to _t4, 6016 gives nothing, and other
	 * ids are zero-padded to two digits. Example: docName A12, category 6013, signature 1, page 2
	 * gives xRap_reg_A12_t2_2.jpg; category 5, signature 0, page 1 gives xRap_fac_A12_05_1.jpg.
	 */
	public String buildRapFileName(String docName, int categoryId, int signatureType, int pageNumber)
		{
		String codeTypeSignature = signatureType == 0 ? "_fac" : "";
		String nameTypeSignature = "";
		String codePageNumber;
		if (signatureType == 1) codeTypeSignature = "_reg";
		if (signatureType == 2) codeTypeSignature = "_tax";
		switch (categoryId)
			{
			case 6012: { nameTypeSignature = "_t1" ;	} break ;
			case 6013: { nameTypeSignature = "_t2" ; } break ;
			case 6014: { nameTypeSignature = "_t3" ; } break ;
			case 6015: { nameTypeSignature = "_t4" ; } break ;
			case 6016: break ;

			// Ids of three or more digits keep every digit (123 gives _123), and a negative id
			// keeps its sign (-3 gives _-3).
			default: { nameTypeSignature = String.format("_%02d", categoryId) ; }
			}


		codePageNumber = String.format("_%d.jpg", pageNumber);

		return String.format("xRap%s_%s%s%s", codeTypeSignature, docName, nameTypeSignature, codePageNumber);
		}
		

	/**
	 * Sits directly under filesDir rather than under the data dir, so it does not depend on
	 * storageVersion.
	 */
	public String getAdetDir()
		{
		return new File(filesDir, "adet/").getAbsolutePath();
		}

		
	public String getImgDir()
		{
		return new File(getDataDir(), "imgdir/").getAbsolutePath() ;
		}


	public String getRapDir()
		{
		return new File(getDataDir(), "rapdir/").getAbsolutePath();
		}



	public String getRscDir()
		{
		return rscDir;
		}

	public String getZipDir()
		{
		return new File(getDataDir(), "zipdir/").getAbsolutePath();
		}


	/**
	 * Returns "" for null. Otherwise it prints the date in Joda's short style for the language
	 * from getLanguageCode, or in the default locale when that language is "".
	 */
	public String formatDateShort(Date d)
		{
		String str;
		if (d != null)
			{
			org.joda.time.DateTime dateTime = new org.joda.time.DateTime(d);

			str = getLanguageCode();

			Locale loc = !"".equals(str) ? new Locale(str) : null;

			str = org.joda.time.format.DateTimeFormat.shortDate().withLocale(loc).print(dateTime);
			}
		else
			{
			str = "";
			}
		return str;
		}


	public void setEnabled(boolean value)
		{
		enabled = value;
		}


	/**
	 * Same steps as formatDateShort, using Joda's long style.
	 */
	public String formatDateLong(Date d)
		{
		String str;
		if (d != null)
			{
			org.joda.time.DateTime dateTime = new org.joda.time.DateTime(d);

			str = getLanguageCode();

			Locale loc = !"".equals(str) ? new Locale(str) : null;

			str = org.joda.time.format.DateTimeFormat.longDate().withLocale(loc).print(dateTime);
			}
		else
			{
			str = "";
			}
		return str;
		}


	public void setText(String value)
		{
		text = value;
		}


	/**
	 * Same steps as formatDateShort, using Joda's full style.
	 */
	public String formatDateFull(Date d)
		{
		String str;
		if (d != null)
			{
			org.joda.time.DateTime dateTime = new org.joda.time.DateTime(d);

			str = getLanguageCode();

			Locale loc = !"".equals(str) ? new Locale(str) : null;

			str = org.joda.time.format.DateTimeFormat.fullDate().withLocale(loc).print(dateTime);
			}
		else
			{
			str = "";
			}
		return str;
		}


	public void setReady(boolean value)
		{ ready = value ; }


	/**
	 * Looks a string resource up by name only while languageCode is 55; any other code returns a
	 * fixed marker text. An unknown name makes getIdentifier return 0, getText then throws, and
	 * the method prints the trace and returns "".
	 */
	public String getStringResource(String name)
		{
		if (languageCode == 55)
		{
			int res;
		
			try
			    {
				res = context.getResources().getIdentifier(name, "string", context.getPackageName());
			
				return (String) context.getResources().getText(res);
			    }
			    catch (Exception e)
			    {
			    e.printStackTrace() ;
			    }
		
			return "" ;
		}
		else
		{
		return "gros PROBLEM" ;
		}
		}


	public void setLevel(int value)
		{
		level = value;
		}


	public void setDisplayTextSize(int sz)
		{
		displayTextSize = sz;
		}

		
	public void setSoundMode(int value)
		{
		soundMode = value;
		}


	public void setDebugMode(boolean value)
		{
		debugMode = value;
		}


	public int getSoundMode()
		{
		return soundMode;
		}
		
		
	public void deleteFile(String filename)
		{
		File file = new File(filename) ;
		if(file.exists()) file.delete() ;	
		}


	public boolean isDebugMode()
		{
		return debugMode;
		}


	/**
	 * The store's price of the pro version; the billing stand-in has none, so it is empty.
	 */
	public String getPriceText()
		{
		return "";
		}
		

	/**
	 * Builds export archive names. signatureType 1 gives _fac and 3 gives _dev; other values give
	 * nothing. With usePdf, exportMode 1 to 4 give _t1 to _t4 and other modes nothing; without it,
	 * the mode is zero-padded to two digits. The extension is .zip either way. Example: F7, mode
	 * 2, signature 3, usePdf gives export_dev_F7_t2.zip; mode 12, signature 1, no usePdf gives
	 * export_fac_F7_12.zip.
	 */
	public String buildExportName(String docName, int exportMode, int signatureType, boolean usePdf) 
		{
		String codeTypeSignature = signatureType == 1 ? "_fac" : "" ;
		String nameTypeSignature = "" ;
		
		if (signatureType == 3) codeTypeSignature = "_dev" ;
		
		if (usePdf)
			{
			switch(exportMode)
				{
				case 1: { nameTypeSignature = "_t1" ; }break ;
				case 2: { nameTypeSignature = "_t2" ; }break ;
				case 3: { nameTypeSignature = "_t3" ; }break ;
				case 4: { nameTypeSignature = "_t4" ; }break ;
				}
			}
		else
			{
			nameTypeSignature = String.format("_%02d", exportMode) ;
			}
		
		
		
		String extension ;
		
		extension = usePdf?".zip":".zip";
		
		return String.format("export%s_%s%s%s", codeTypeSignature, docName, nameTypeSignature, extension);
		}



	public boolean isEnabled()
		{
		return enabled;
		}
		
		
	public void showShortToast(String message)
		{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show() ;		
		}


	public void showLongToast(String message)
		{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show() ;		
		}
		
		
	public Context getContext()
		{
		return context;
		}


	/**
	 * Centres a measured caption on the hypotenuse of a right triangle and rotates it to that
	 * slope. The triangle's width is paceX2 minus paceX1 and its height is paceY minus 40. Debug
	 * mode skips it. Example: paceX1 0, paceX2 300, paceY 440 give 300 by 400, so the hypotenuse
	 * is 500. A 100-pixel text leaves 200 on each side at about 53.13 degrees, so it starts 120
	 * across and 160 down from (paceX1, yBoundary). Exceptions are printed, not thrown.
	 */
	public void computeTrianglePlacement(int yBoundary, int paceY, float paceX1, float paceX2, PdfCommandRenderer chart)
		{
		if (isDebugMode()) return;

		// Fractions are truncated before squaring, and the squares are summed as int.
		int paceX = (int) (paceX2 - paceX1);
		int paceY2 = paceY - 40;
		int pythagore = paceX * paceX + paceY2 * paceY2;


		try
			{
			int imageHeight = (int) Math.sqrt(pythagore);
		
			logDebug("PYT", String.format("gd triangle larg:%d haut:%d hyp:%d", paceX, paceY2, imageHeight));
						
			String immVoiceMessage = getStringResource("GENE_vdemo");
			int neededSpace = chart.measureTextWidth(immVoiceMessage, immVoiceMessage.length());
		
			logDebug("PYT", String.format("esp requis:%d", neededSpace));
		
		
			float angle = (float) Math.toDegrees(Math.asin(paceY2 / (imageHeight * 1.0f)));
		
			// Half of the hypotenuse length left after the text, which is the distance from the
			// triangle's corner to the text's start; it is negative when the text is longer than
			// the hypotenuse.
			int pt1h = (imageHeight - neededSpace) / 2;
			// Splits that distance into vertical (sine) and horizontal components to get the start
			// point's offset.
			int triangleHeight = (int) (Math.sin(Math.toRadians(angle)) * pt1h * 1.0);
			int triangleWidth = (int) Math.sqrt(pt1h * pt1h - triangleHeight * triangleHeight);
		
			logDebug("PYT", String.format("pt triangle larg:%d haut:%d hyp:%d", triangleWidth, triangleHeight, pt1h));
		
			DrawCommand textCmd = new DrawCommand(20, (int) paceX1 + triangleWidth, yBoundary + triangleHeight, immVoiceMessage, angle);
		
			chart.render(textCmd);
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		}



	/**
	 * Copies an existing file into the external dux-facti folder under the name destination and
	 * returns the new absolute path. A missing source returns "" and touches nothing. A failed
	 * copy is only printed, and the path is still returned.
	 */
	public String importFile(String filename, String destination)
		{
		if (!fileExists(filename)) return "";

		File destFile = new File(getExternalFile(destination));

		
		try (InputStream in = new FileInputStream(filename);
			OutputStream out = new FileOutputStream(destFile))
			{
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0)
				{
				out.write(buffer, 0, read);
				}
			out.flush();
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}

		return destFile.getAbsolutePath();
		}


	public void ensureDataDir()
		{
		ensureDir(getDataDir());
		}

	public void ensureAdetDir()
		{
		ensureDir(getAdetDir());
		}


	/**
	 * rscDir is null until init, so init must run before this.
	 */
	public void ensureRscDir()
		{
		ensureDir(rscDir);
		}
		
		
	/**
	 * Creates one folder level under the data dir; ensureDataDir must run first when the data dir
	 * may not exist, since mkdir makes no parents.
	 */
	public void ensureSubDir(String dirName)
		{
		ensureDir(new File(getDataDir(), dirName).getAbsolutePath());
		}


	/**
	 * Tests existence only, so a directory with that name also counts.
	 */
	public boolean fileExists(String filename)
		{
		File file = new File(filename);
		if (file.exists())
			{
			return true;
			}

		return false;
		}

	/**
	 * Example: document 3, page 1 gives xDoc_3_1.jpg.
	 */
	public String getDocImageName(int docId, int pageIndex)
		{
		return String.format("%s_%d_%d.jpg", "xDoc", docId, pageIndex);
		}
		
		
	public int getPageIndex()
		{
		return pageIndex;
		}
}
