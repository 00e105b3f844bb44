/*
 * Turns the builder's encoded data into a chain of PDF417 barcodes, printed, saved as a PDF, or
 * saved as one PNG per barcode. The constructor drops the 8-byte header from NfcDataBuilder's data
 * and keeps "50" plus its Base64 text as the payload. Every output path splits that text into
 * 256-character chunks, each prefixed with order number, chunk total and two random letters.
 * printToPdf, exportBarcodesAsPng and onLayout each set the shared count fields that
 * drawBarcodePage reads. onLayout must run before onWrite, which uses the document, page size and
 * page count that onLayout sets.
 */
package com.zebra.ses.nfcwriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class BarcodePrintAdapter extends PrintDocumentAdapter
{
	private final String logTag = "NFCWriter-PrintApt";
	private PrintedPdfDocument pdfDocument;
	private Context            context;
	private String             payload;
	private NfcDataBuilder     dataBuilder;
	private int 			   chunkCount;
	private int 			   barcodesPerPage;
	private int 			   pageCount;
	private int 			   mediaHeight;
	private int 			   mediaWidth;
	/**
	 * Each prefix is drawn once per process as an ASCII code from 65 to 90, an uppercase letter,
	 * so every barcode made by any instance in this process carries the same pair.
	 */
	private static int 		   randomPrefixA = ((int)(Math.random() * 26)) + 65;
	private static int 		   randomPrefixB = ((int)(Math.random() * 26)) + 65;
	/**
	 * Fixed page size in points, used only by printToPdf; its width of 595 exceeds 250, so
	 * drawBarcodePage takes the wide layout there.
	 */
	private final int 		   paperWidth    = 595;
	private final int 		   paperHeight   = 842;

	public BarcodePrintAdapter(Context applicationContext)
	{
		super();
		dataBuilder = ApplicationEx.getDataBuilder();
		context = applicationContext;

		// data must already be built or loaded and hold at least the 8 header bytes, or the array
		// size below is negative. The payload is fixed here, so later changes to the builder's
		// data do not reach this adapter.
		byte[] data = dataBuilder.getData();
		byte[] profileBytes = new byte[data.length - 8];

		System.arraycopy(data, 8, profileBytes, 0, data.length - 8); // remove the header

		// NfcDataBuilder.loadEncodedData accepts exactly this form: it checks for "50", decodes
		// the rest and rebuilds the header.
		payload = "50" + Base64.encodeToString(profileBytes, Base64.NO_WRAP);
	}

	/**
	 * Draws page index: slot i holds chunk g = i + barcodesPerPage * index, the payload text from
	 * g * 256 up to 256 characters on. With 7 per page, page 1 slot 2 is chunk 9, characters 2304
	 * to 2559. chunkCount, barcodesPerPage and mediaWidth must be set first.
	 */
	private void drawBarcodePage(int index, PdfDocument.Page page)
	{
		Canvas canvas = page.getCanvas();

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(false);
		paint.setTextSize(10);

		for (int i = 0; i < barcodesPerPage; i++)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			stream.write((byte) (i + (barcodesPerPage * index)) + 1);   // Order-No
			stream.write((byte) chunkCount);                      	 	// Total Number of chunks
			stream.write((byte) randomPrefixA);                         // Random Prefix A
			stream.write((byte) randomPrefixB);                         // Random Prefix B

			int end = (i + (barcodesPerPage * index)) * 256 + 256;

			if (end > payload.length())
				end = payload.length();

			// Ends the last page once the chunks run out, leaving its other slots blank; for
			// example 10 chunks at 7 per page leave 4 empty slots on page 1.
			if ((i + (barcodesPerPage * index)) * 256 >= payload.length())
				break;

			String chunk = payload.substring((i + (barcodesPerPage * index)) * 256, end);

			try
			{
				MultiFormatWriter writer = new MultiFormatWriter();
				// The four header bytes become leading characters of the barcode text, ahead of
				// the chunk.
				String data = new String(stream.toByteArray(), StandardCharsets.UTF_8) + chunk;

				// Wide media stack barcodes in 108-point rows, narrow media in 250-point strips
				// turned on end. This row size must match the divisor onLayout used for
				// barcodesPerPage, or rows run past the page.
				if (mediaWidth > 250)
				{
					BitMatrix matrix = writer.encode(data, BarcodeFormat.PDF_417, 216, 72);

					Bitmap barcode = new BarcodeEncoder().createBitmap(matrix);
					int top = i * 108;
					// The bitmap is scaled into a 250 by 108 box at the slot's top, whatever size
					// the encoder produced; the label sits 100 points down, inside the box.
					canvas.drawBitmap(barcode, new Rect(0, 0, barcode.getWidth() - 1, barcode.getHeight() - 1), new Rect(0, top, 250, top + 108), null);
					canvas.drawText("Barcode :" + String.valueOf((i + (barcodesPerPage * index)) + 1) + " / " + String.valueOf(chunkCount), 15, top + 100, paint);
				}
				else
				{
					// Taller-than-wide encoding, drawn into a 108 by 250 strip with its label at
					// the strip's bottom edge.
					BitMatrix matrix = writer.encode(data, BarcodeFormat.PDF_417, 72, 216);

					Bitmap barcode = new BarcodeEncoder().createBitmap(matrix);
					int top = i * 250;
					canvas.drawBitmap(barcode, new Rect(0, 0, barcode.getWidth() - 1, barcode.getHeight() - 1), new Rect(0, top, 108, top + 250), null);
					canvas.drawText("Barcode :" + String.valueOf((i + (barcodesPerPage * index)) + 1) + " / " + String.valueOf(chunkCount), 15, top + 250, paint);
				}
			} catch (WriterException e)
			{
				// A chunk that fails to encode leaves its slot empty while the loop goes on.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Page numbers are zero-based and both ends of a range inclusive, so PageRange.ALL_PAGES,
	 * ending at Integer.MAX_VALUE, matches every page; an empty array matches none.
	 */
	private boolean isPageInRange(PageRange[] ranges, int page)
	{
		for (PageRange range: ranges)
		{
			if ((range.getStart() <= page) && (range.getEnd() >= page))
				return true;
		}

		return false;
	}

	/**
	 * Writes every page to a PDF file at filePath, using the fixed page size and seven barcodes
	 * per page instead of print attributes; returns false for a missing path or on any exception.
	 */
	public boolean printToPdf(String filePath)
	{
		if ((filePath == null) || filePath.isEmpty())
			return false;

		try
		{
			PdfDocument document = new PdfDocument();

			// Ceiling division: a 600-character payload gives 2 full chunks plus 1 partial, so 3.
			chunkCount = payload.length() / 256;

			if (payload.length() % 256 != 0)
				chunkCount++;

			barcodesPerPage = 7;
			mediaWidth = paperWidth;

			if (barcodesPerPage == 0)
			{
				Toast.makeText(context, "Page to small to print barcodes", Toast.LENGTH_LONG).show();
				return false;
			}

			// With 7 per page, 15 chunks give 2 full pages and one more, so 3 pages.
			pageCount = chunkCount / barcodesPerPage;

			if (chunkCount % barcodesPerPage != 0)
				pageCount++;

			for (int i = 0; i < pageCount; i++)
			{
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(paperWidth, paperHeight, i).create();

				PdfDocument.Page page = document.startPage(pageInfo);
				drawBarcodePage(i, page);
				document.finishPage(page);
			}

			FileOutputStream fileOutputStream = new FileOutputStream(filePath);
			document.writeTo(fileOutputStream);
			document.close();
			fileOutputStream.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Writes one PNG per chunk, named filePath plus " (n).png" with n counted from 1, so
	 * "/sdcard/profile" yields "/sdcard/profile (1).png" onward. Always uses the wide 216 by 72
	 * encoding. Returns false at the first failing file; files already written remain.
	 */
	public boolean exportBarcodesAsPng(String filePath)
	{
		if ((filePath == null) || filePath.isEmpty())
			return false;

		chunkCount = payload.length() / 256;

		if (payload.length() % 256 != 0)
			chunkCount++;

		for (int i = 0; i < chunkCount; i++)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			stream.write((byte) i + 1);     // Order-No
			stream.write((byte) chunkCount);   // Total Number of chunks
			stream.write((byte) randomPrefixA);   // Random Prefix A
			stream.write((byte) randomPrefixB);   // Random Prefix B

			int end = i * 256 + 256;

			if (end > payload.length())
				end = payload.length();

			String chunk = payload.substring(i * 256, end);
			String data = new String(stream.toByteArray(), StandardCharsets.UTF_8) + chunk;

			try
			{
				File file = new File(filePath + " (" + String.valueOf(i + 1) + ").png");
				Log.i(logTag, "Creating File :" + file.getAbsolutePath());

				file.createNewFile();
				file.setReadable(true, false);
				file.setWritable(true, false);
				FileOutputStream fileOutputStream = new FileOutputStream(file);

				BitMatrix matrix = new MultiFormatWriter().encode(data, BarcodeFormat.PDF_417,  216, 72);
				Bitmap barcode = new BarcodeEncoder().createBitmap(matrix);

				barcode.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
	{
		// A new document for each layout pass; onWrite closes and clears it, so each write needs a
		// layout first.
		pdfDocument = new PrintedPdfDocument(context, newAttributes);

		// Dividing by 1000 first truncates to whole inches before converting to 72-point units:
		// 11690 mils gives 11 inches, so 792 points, and 8270 mils gives 576. Such a page then
		// fits 792 / 108 = 7 barcodes.
		mediaHeight = (newAttributes.getMediaSize().getHeightMils() / 1000) * 72;
		mediaWidth = (newAttributes.getMediaSize().getWidthMils() / 1000) * 72;

		if (cancellationSignal.isCanceled())
		{
			callback.onLayoutCancelled();
			return;
		}

		chunkCount = payload.length() / 256;

		if (payload.length() % 256 != 0)
			chunkCount++;

		// each barcode row takes 108 points of page height, or 250 on narrow media, where
		// drawBarcodePage turns the barcodes
		barcodesPerPage = mediaHeight / (mediaWidth > 250 ? 108 : 250);

		// Media shorter than one row, such as 200 points high on narrow media, give zero and
		// cancel the layout.
		if (barcodesPerPage == 0)
		{
			Toast.makeText(context, "Page to small to print barcodes", Toast.LENGTH_LONG).show();
			callback.onLayoutCancelled();
			return;
		}

		pageCount = chunkCount / barcodesPerPage;

		if (chunkCount % barcodesPerPage != 0)
			pageCount++;

		// The page count reported here and the pages onWrite draws both come from pageCount, so
		// they agree.
		PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build();

		// true marks the layout as changed, so the framework asks for a new write after every
		// layout.
		callback.onLayoutFinished(info, true);
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
	{
		// Only requested pages are drawn, but each keeps its own index so drawBarcodePage picks
		// the matching chunks.
		for (int i = 0; i < pageCount; i++)
		{
			if (!isPageInRange(pages, i))
				continue;

			// Pages use the media size in points from onLayout, not the fixed size printToPdf
			// uses.
			PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(mediaWidth, mediaHeight, i).create();

			if (pageInfo == null)
			{
				cancellationSignal.cancel();
				return;
			}

			PdfDocument.Page page = pdfDocument.startPage(pageInfo);

			if (cancellationSignal.isCanceled())
			{
				callback.onWriteCancelled();
				pdfDocument.close();
				pdfDocument = null;
				return;
			}

			drawBarcodePage(i, page);
			pdfDocument.finishPage(page);
		}

		try
		{
			// The finally block closes the document on success and failure alike, before
			// onWriteFinished is reported.
			pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
		} catch (Exception e)
		{
			callback.onWriteFailed(e.toString());
			return;
		}
		finally
		{
			pdfDocument.close();
			pdfDocument = null;
		}

		callback.onWriteFinished(pages);
	}
}
