package com.midero.uclass.httputil;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Streams a URL's response body into a local file. IO and URL errors are printed and rethrown; a
 * file left partly written by a failed transfer is deleted.
 */
public class HttpFileDownloadTask
{

	OutputStream output = null;

	public void download(String urlString, String filename) throws IOException
	{
		try
		{
			URL url = new URL(urlString);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// The filename must contain "/". Otherwise lastIndexOf gives -1, and substring throws
			// an exception that is not caught here.
			String path = filename.substring(0, filename.lastIndexOf("/"));
			File file = new File(filename);

			InputStream input = conn.getInputStream();

			if (file.exists())
			{
				Log.e("homework", "file exists");
			} else
			{
				Log.e("homework", "file not exists" + filename);
				// mkdir creates only the last directory level, so the parent of path must already
				// exist.
				new File(path).mkdir();
				file.createNewFile();
			}
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len = 0;
			while ((len = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			throw e;
		} catch (IOException e)
		{
			e.printStackTrace();
			new File(filename).delete();
			throw e;
		} finally
		{
			try
			{
				// the stream is never opened when the request fails early
				if (output != null)
				{
					output.close();
				}
				// Printed whenever closing does not throw, including after a download error.
				System.out.println("success");
			} catch (IOException e)
			{
				System.out.println("fail");
				e.printStackTrace();
			}

		}

	}

}
