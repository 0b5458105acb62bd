/*
 * Feeds an already generated PDF file to the Android print framework. onLayout answers with a
 * document description carrying the title. onWrite then copies the file's bytes unchanged into the
 * descriptor the framework supplies, whatever pages were asked for.
 */
package com.quamelor.moteur;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfPrintAdapter extends PrintDocumentAdapter
{
private String title;
private File file ;



public PdfPrintAdapter(File file, String title)
	{
	this.file = file ;
	this.title = title;
	}



@Override
public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
	{
	if (cancellationSignal.isCanceled())
		{
		callback.onLayoutCancelled();
		return;
		}

	PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(title)
		.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
		.build();

	// Passing true marks the layout as changed, so the framework goes on to call onWrite.
	callback.onLayoutFinished(pdi, true);

}


@Override
public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
	{
	InputStream in = null;
	OutputStream out = null;

	try
		{
		in = new FileInputStream(file);
		out = new FileOutputStream(destination.getFileDescriptor());

		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) > 0)
			{
			out.write(buffer, 0, read);
			}

		// Reports all pages written, since the whole file is copied regardless of the pages
		// argument.
		callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

		}
	catch (FileNotFoundException ee)
		{
		// Both failure paths pass the exception message to the framework, which then treats the
		// write as failed.
		callback.onWriteFailed(ee.getMessage());
		}
	catch (Exception e)
		{
		callback.onWriteFailed(e.getMessage());
		}
	finally
		{
			try
			{
			if (in != null) in.close();
			if (out != null) out.close();
			}
			catch(IOException ex)
			{
			ex.printStackTrace() ;
			}
		}
	}
}
