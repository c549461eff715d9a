/*
 * Loads bitmaps from one of three sources: a named file in a folder the caller gives, a disk cache
 * for each store code, or an HTTP(S) URL. A cache miss falls back to the network only when
 * PeldetixData.getNetState() is true, and the downloaded image is then written into the cache as
 * JPEG. Store codes 1 to 3 pick one of three BaseActivity folders for cache reads, writes and
 * clearing. I/O and memory failures are printed or ignored and end in a null bitmap.
 */
package com.peldetix.phone.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peldetix.phone.activity.BaseActivity;
import com.peldetix.phone.data.PeldetixData;
import com.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageManager {
	/**
	 * Single instance created on first use; getInstance tests it without a lock, and syninit tests
	 * it again while holding the class lock so that only one instance is built.
	 */
	public static ImageManager mInstance;

	private ImageManager() {
	}

	/**
	 * 获取ImageManager对象
	 * 
	 * @return ImageManager 图片管理对象
	 */
	public static ImageManager getInstance() {
		if (mInstance == null) {
			syninit();
		}
		return mInstance;
	}

	private static synchronized void syninit() {
		if (mInstance == null) {
			mInstance = new ImageManager();
		}
	}

	/**
	 * The cache file name depends only on String.hashCode, so "abc" gives "96354.jpg", a negative
	 * hash gives a leading minus sign, and strings with equal hash codes share one file. Returns
	 * null when Utils.isEmpty reports the name as empty.
	 */
	public static String getEncodeFileName(String imgName) {
		return Utils.isEmpty(imgName) ? null : ( imgName.hashCode() + ".jpg");
	}
	
	/**
	 * 加载并返回图片<br>
	 * 
	 * @param localPath    本地目录<br>
	 * @param imgUrl       图片地址<br>
	 * @param isDown       是否读取本地已下载图片<br>
	 * @param storeAddres  缓存目录类型 <br>
	 * 
	 * @return Bitmap 图片信息<br>
	 */
    public Bitmap loadImage(String localPath, String imgUrl, boolean isDown,int storeAddres) {
        Bitmap imgData;
        imgData = loadByte(localPath,imgUrl,isDown,storeAddres);
        if (imgData == null ) { 
            imgData = null;
        } else if (imgData != null) {
            imgData.setDensity(91);
        }
        return imgData;
    }
	/**
	 * 获取图片<br>
	 * 
	 * @param localPath    本地目录<br>
	 * @param imgUrl       图片地址<br>
	 * @param isDown       是否读取本地已下载图片<br>
	 * @param storeAddres  缓存目录类型 <br>
	 * 
	 * @return Bitmap 图片<br>
	 */
	public Bitmap loadByte(String localPath,String imgUrl, boolean isDown,int storeAddres) {
		Bitmap imgData = null;
		String cacheKey = getEncodeFileName(imgUrl);
		// With isDown set, the URL string itself is the file name looked up in localPath rather
		// than the hashed key, and the network is never tried.
		if (isDown) {
			imgData = loadByteByLocal(localPath,imgUrl);
		} else {
			imgData = loadByteByCache(cacheKey,storeAddres);
			// The network is tried only after a cache miss while the net state is true, and its
			// result is stored so that the next call with the same URL and store code is read from
			// disk.
			if (imgData == null&&PeldetixData.getNetState()) {
				imgData = loadByteByNet(imgUrl);
				if (imgData != null) {
					storageImg(cacheKey,storeAddres,imgData);
				}
			}
		}
		return imgData;
	}

	private void storageImg(String cacheKey,int addr,Bitmap bmp){
		String path = null;
		// The 1, 2 and 3 mapping to NEWSIMGDIR, PAPERIMGDIR and ATLASIMGDIR is repeated in
		// loadByteByCache, hasCached and deleteCached, and all four must stay in step.
		switch(addr){
		case 1:
			path = BaseActivity.NEWSIMGDIR;
			break;
		case 2:
			path = BaseActivity.PAPERIMGDIR;
			break;
		case 3:
			path = BaseActivity.ATLASIMGDIR;
			break;
		}
		File dir = new File(path);
		File cacheName = new File(dir.getAbsolutePath(),cacheKey);
		BufferedOutputStream bos = null;
		try {
		bos = new BufferedOutputStream(new FileOutputStream(cacheName));
		// The decoded bitmap is re-encoded as JPEG at quality 80, so the cached file is not the
		// downloaded bytes; write errors are only printed.
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.close(bos);
		}
	}
	
	private Bitmap loadByteByLocal(String localPath,String fileName) {
		Bitmap imgData = null;
		// The folder listing is scanned for an exact name match before opening, so a missing file
		// gives null without an exception.
		boolean hasLocal = hasLocal(localPath,fileName);
		if (hasLocal) {
			InputStream is = null;
			try {
				File imgKey = new File(localPath, fileName);
				is = new FileInputStream(imgKey);
				imgData = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} catch (OutOfMemoryError e) {
				return null;
			} finally {
				Utils.close(is);
			}
		}
		return imgData;
	}

	private Bitmap loadByteByCache(String cache,int storeAddres) {
		Bitmap imgData = null;
		// 先去网络缓存目录中找图片，如果有，直接返回
		boolean hasCache = hasCached(cache,storeAddres);
		InputStream is = null;
		try {
			// hasCached has already created the store folder if it was missing, so a later
			// storageImg write has a directory to go into.
			if (hasCache) {
				String fileDir = null;
				switch(storeAddres){
				case 1:
					fileDir = BaseActivity.NEWSIMGDIR;
					break;
				case 2:
					fileDir = BaseActivity.PAPERIMGDIR;
					break;
				case 3:
					fileDir = BaseActivity.ATLASIMGDIR;
					break;
				}
				File imgKey = new File(fileDir, cache);
				is = new FileInputStream(imgKey);
				imgData = BitmapFactory.decodeStream(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
		} finally {
			Utils.close(is);
		}
		return imgData;
	}

	private Bitmap loadByteByNet(String stringURL) {
		Bitmap imgData = null;
		InputStream is = null;
		try {
			// Only http and https strings are fetched; any other string returns null without a
			// connection, and a null URL ends in the caught exception and null.
			if (stringURL.startsWith("http://") || stringURL.startsWith("https://")) {
				URL url = new URL(stringURL);
				URLConnection conn = url.openConnection();
				conn.connect();
				is = conn.getInputStream();
				imgData = BitmapFactory.decodeStream(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
		} finally {
			Utils.close(is);
		}
		return imgData;
	}

	private boolean hasLocal(String path,String imgUrl) {
		boolean bHas = false;
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				return bHas;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().equals(imgUrl)) {
					bHas = true;
					break;
				}
			}
		}
		return bHas;
	}

	private boolean hasCached(String cacheKey,int storeAddres) {
			boolean bHas = false;
			String path = null;
			switch(storeAddres){
			case 1:
				path = BaseActivity.NEWSIMGDIR;
				break;
			case 2:
				path = BaseActivity.PAPERIMGDIR;
				break;
			case 3:
				path = BaseActivity.ATLASIMGDIR;
				break;
			}
			File file = new File(path);
			// Every cache lookup creates the folder as a side effect.
			if(!file.exists()){
				file.mkdirs();
			}
			if (file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null || files.length == 0) {
					return bHas;
				}
				for (int i = 0; i < files.length; i++) {
					if (files[i].getName().equals(cacheKey)) {
						bHas = true;
						break;
					}
				}
			}
		return bHas;
	}
	public static void deleteCached(int storeAddres) {
			String path = null;
			switch(storeAddres){
			case 1:
				path = BaseActivity.NEWSIMGDIR;
				break;
			case 2:
				path = BaseActivity.PAPERIMGDIR;
				break;
			case 3:
				path = BaseActivity.ATLASIMGDIR;
				break;
			}
			File file = new File(path);
			// listFiles gives null for a missing folder, which the checks below handle; only
			// direct entries are removed, and File.delete leaves a non-empty subfolder in place.
			File[] files = file.listFiles();
			if (file.exists()) {
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
			}
		
	}
}
