/*
 * Downloads a PDF into the cache directory, then renders every page to a bitmap and stacks the
 * bitmaps in a scrolling column. The download runs through FileDownloader. Its listener moves back
 * to the UI thread before touching views, and it either renders the pages or shows a failure
 * toast. A render error after a successful download also ends in the same toast.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;

/**
 * Downloads the PDF of the extra "pdf_url" and shows its pages one under the other.
 */
public class PdfViewerActivity extends Activity {
    private static final String PDF_URL_EXTRA_KEY = "pdf_url";

    /**
     * The vertical column inside the ScrollView; showPages appends one ImageView per page, in page
     * order.
     */
    private LinearLayout pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);

        // A fixed file name, so each viewing overwrites the previous download.
        final File pdfFile = new File(getCacheDir(), "viewed.pdf");
        FileDownloader.download(getIntent().getStringExtra(PDF_URL_EXTRA_KEY), pdfFile.getAbsolutePath(), new FileDownloader.SingleDownloadFinishedListener() {
            @Override
            public void onFinished(final FileDownloader.SingleFileDownloadResult singleResult) {
                // Views may only be changed on the UI thread, and the listener gives no such
                // guarantee, so both outcomes are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (singleResult.getStatus() == Status.Success) {
                            showPages(pdfFile);
                        } else {
                            showFailure();
                        }
                    }
                });
            }
        });
    }

    private void showPages(File pdfFile) {
        try {
            // Opened read-only; a file that is not a valid PDF throws IOException, which the catch
            // below turns into the failure toast.
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The bitmap takes the page's own size, so pages of different sizes keep them; a
                // 300 by 150 page gives a 300 by 150 bitmap.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // Rendering draws only the page content, so the white fill gives the page its
                // paper background instead of transparency.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();

                ImageView pageView = new ImageView(this);
                // With adjustViewBounds the view keeps the bitmap's aspect ratio when it is scaled
                // to the column width.
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                pages.addView(pageView);
            }
            renderer.close();
        } catch (IOException | SecurityException ex) {
            Logger.logDebugException("failed to show pdf", ex);
            showFailure();
        }
    }

    private void showFailure() {
        Toast.makeText(this, R.string.pdf_download_failed, Toast.LENGTH_LONG).show();
    }
}
