/*
 * Extracts a zip archive, given as a file or a stream, into a target directory, creating that
 * directory and any entry parent folders as needed. The file variant opens a stream, hands it to
 * the stream variant and closes it afterward. Each entry's canonical path is checked to stay
 * inside the target before anything is written. Read or write failures are printed and rethrown.
 */
package com.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	public static void upZipFile(File zipFile, String folderPath)
			throws IOException {

		InputStream is = null;
		// A null file is silently ignored. A missing file becomes a FileNotFoundException carrying
		// its absolute path.
		if (null != zipFile) {
			try {
				is = new FileInputStream(zipFile);
			} catch (FileNotFoundException e) {
				throw new FileNotFoundException(LogUtils.formatError(zipFile.getAbsolutePath(), "file not found," +
						"can't unZip from it."));
			}
			try {
				unZipStream(is, folderPath);
			} finally {
				Utils.close(is);
			}
		}
	}

	public static void unZipStream(InputStream zipStream, String folderPath)
			throws IOException {

		// A null stream is a no-op, while a null folder path throws NullPointerException.
		if (zipStream == null) {
			return;
		}

		if (folderPath == null) {
			throw new NullPointerException("dirPath is null,can't unZip to it.");
		}

		File desDir = new File(folderPath);
		// Creation is attempted only when the path is missing. An existing plain file passes this
		// check and is rejected just below.
		if (!desDir.exists() && !desDir.mkdirs()) {
			throw new IOException(LogUtils.formatError(desDir.getAbsolutePath(), "dir file create failed,please" +
					" check your limits of authority for write."));
		}

		if (!desDir.isDirectory()) {
			throw new RuntimeException(LogUtils.formatError(desDir.getAbsolutePath(), "target file is a file,can't " +
					"unZip to it."));
		}

		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			String desDirPath = desDir.getCanonicalPath();
			zis = new ZipInputStream(zipStream);

			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				File file = new File(folderPath + File.separator + ze.getName());
				String filePath = file.getCanonicalPath();
				// Rejects entries resolving outside the target. With target /data/out, entry ../x
				// resolves to /data/x, which lacks the prefix /data/out/, so an IOException stops
				// extraction. The added separator also keeps a sibling such as /data/outer from
				// matching.
				if (!filePath.equals(desDirPath)
						&& !filePath.startsWith(desDirPath.endsWith(File.separator)
								? desDirPath : desDirPath + File.separator)) {
					throw new IOException(LogUtils.formatError(ze.getName(), "entry is outside of the target dir," +
							"can't unZip it."));
				}
				if (ze.isDirectory()) {
					file.mkdirs();
				} else {
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					// An existing file at this path is overwritten. Data is copied in 2048-byte
					// chunks and the file is closed before the next entry. The close in finally
					// covers an entry that fails mid-write.
					fout = new FileOutputStream(file);
					byte[] buffer = new byte[2048];
					int numread = 0;
					while ((numread = zis.read(buffer, 0, buffer.length)) > 0) {
						fout.write(buffer, 0, numread);
					}
					fout.close();
				}
			}
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			Utils.close(fout);
			Utils.close(zis);
		}

	}

}
