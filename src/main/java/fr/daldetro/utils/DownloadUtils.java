package fr.daldetro.utils;

import android.content.Context;
import android.util.Log;

import fr.daldetro.agenda2.HttpClientUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Utility class with file download features.
 */
public class DownloadUtils
{
    private static final int BUFFER = 2048;

    /**
     * Download the content of a URL into a temporary file.
     * 
     * @param URL
     *            The URL to download.
     * @param context
     *            The context whose files directory holds the temporary file.
     * @return The temporary file (left empty when the server answers 204).
     * @throws IOException
     *             Fouled up.
     */
    public static File DownloadFromUrl (String URL, Context context) throws IOException
    {
        BufferedInputStream in;
        // The temp file is made in the files directory before the request is sent, so it exists
        // even when the server answers 204 and is then returned empty.
        File f = File.createTempFile("download", ".tmp", context.getFilesDir());

        long start = System.currentTimeMillis();

        Log.d("DownloadUtils", "download begining");
        Log.d("DownloadUtils", "download url:" + URL);
        Log.d("DownloadUtils", "downloaded file name:" + f.getPath());

        HttpClient dhc = HttpClientUtils.newDefaultHttpClient();

        HttpGet hg = new HttpGet(URL);
        HttpResponse hResp = dhc.execute(hg);

        // Only 204 skips the copy; any other status, an error page included, has its body written
        // to the file.
        if (hResp.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT)
        {

            InputStream content = hResp.getEntity().getContent();
            in = new BufferedInputStream(content);
            FileOutputStream fop = new FileOutputStream(f);
            BufferedOutputStream out = new BufferedOutputStream(fop, BUFFER);

            byte data[] = new byte[BUFFER];
            int count;
            // read may return fewer than BUFFER bytes, so only count bytes are written and a short
            // last read copies no stale data.
            while ((count = in.read(data, 0, BUFFER)) != -1)
            {
                out.write(data, 0, count);
            }

            out.flush();
            out.close();
            fop.close();
            in.close();
            content.close();
            // Integer division of milliseconds, so 1999 ms logs as "1s." and anything under a
            // second as "0s.".
            Log.d("DownloadUtils", "Download ready in " + ((System.currentTimeMillis() - start) / 1000) + "s.");

        }

        return f;
    }

}
