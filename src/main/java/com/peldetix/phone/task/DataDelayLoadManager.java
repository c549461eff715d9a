/*
 * Loads bitmaps on App.poolExecutor and caches them in a static map of soft references keyed by
 * path plus name. loadImage checks the name and submits a LoadImageTask. The task tries the cache,
 * then asks ImageManager up to twice, and posts LOAD_SUCCESS with the bitmap or LOAD_ERROR to the
 * caller's Handler. Loaded bitmaps are cached, and a full cache first drops half of its limit in
 * entries.
 */
package com.peldetix.phone.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.utils.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 *
 *         图片加载管理
 *
 */
public class DataDelayLoadManager implements Closeable {

	/**
	 * These result codes arrive as msg.what on the caller's Handler.
	 */
	public static int INERNET_ERROR = 0;//网络错误
	public static int LOAD_ERROR = 1;//加载错误
	public static int URL_ERROR = 2;//连接错误
	public static int LOAD_SUCCESS = 3;//加载成功

	// 图片软引用缓存集合
	private static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private static DataDelayLoadManager mInstance;
	// 默认缓存大小
	private static final int DEFAULT_CACHE_SIZE = 50;

	private int maxCacheSize = DEFAULT_CACHE_SIZE;
	
	
	public static DataDelayLoadManager getInstance(Context context){
		if(mInstance==null){
			syninit();
		}
		return mInstance;
	}

	private static synchronized void syninit(){
		if(mInstance==null){
			mInstance = new DataDelayLoadManager();
		}
	}

	/**
	 * 缓存大小返回
	 * @return
	 */
	public int getMaxCacheSize() {
		return maxCacheSize;
	}

	/**
	 * 设置缓存大小
	 * @param maxCacheSize
	 */
	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	/**
	 * 加载图片
	 *
	 * @param url
	 * @param name
	 * @param store
	 * @param kind
	 * @param handler
	 */
	public void loadImage(final String url, final String name, final boolean store,final int kind,
			final Handler handler) {
		// An empty name with a handler gets URL_ERROR at once; if submission throws, the exception
		// is printed and no message is sent.
		if (Utils.isEmpty(name) && handler != null) {
			handler.sendEmptyMessage(URL_ERROR);
		} else {
			try {
				// 线程池添加任务
				App.poolExecutor.execute(new LoadImageTask(url, name, store,
						kind, handler));
			} catch (final Exception e) {
				// 出错捕获
				e.printStackTrace();
			}
		}
	}

	/**
	 * 图片任务
	 *
	 *
	 */
	private final class LoadImageTask implements Runnable {

		private String path;
		private String name;
		private boolean isDown;
		private int storeAddres;
		private Handler handler;

		public LoadImageTask(String path, String name, boolean isDown,
				int storeAddres, Handler handler) {
			this.path = path;
			this.name = name;
			this.isDown = isDown;
			this.storeAddres = storeAddres;
			this.handler = handler;
		}

		/**
		 * 返回存储消息
		 *
		 * @param what
		 *            消息类型
		 * @param obj
		 *            图像
		 */
		private void notifyHandler(int what, Object obj) {
			if (handler == null) {
				// Without a caller handler, results go to a plain main-Looper Handler, whose
				// default handleMessage does nothing with them.
				handler = new Handler(Looper.getMainLooper());
			}
			Message msg = new Message();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg);
		}

		/**
		 * 在图片集合中查找：找到则直接返回图片，没有找到则从源中获取图片
		 */
		public void run() {
			// 设置当前线程的优先级
			Thread.currentThread().setPriority(3);
			// Example: path "img/" and name "a.png" give the key "img/a.png"; because the strings
			// are simply joined, different splits of the same text share one entry.
			String cacheName = this.path + this.name;
			// 集合中查找,是否有图片已存在
			Bitmap bmp = find(cacheName);
			if (bmp != null) {
				// 通知消息处理器
				notifyHandler(LOAD_SUCCESS, bmp);
			} else {
				bmp = ImageManager.getInstance().loadImage(this.path,
						this.name, this.isDown, this.storeAddres);
				if (bmp != null) {
					// 通知消息处理器
					notifyHandler(LOAD_SUCCESS, bmp);
					add(cacheName, bmp);
				} else {
					// 再次获取bitmap
					bmp = ImageManager.getInstance().loadImage(this.path,
							this.name, this.isDown, this.storeAddres);
					// This second load is the last try; if it also returns null, LOAD_ERROR is
					// sent with a null obj.
					if (bmp != null) {
						// 通知消息处理器
						notifyHandler(LOAD_SUCCESS, bmp);
						add(cacheName, bmp);
					} else {
						notifyHandler(LOAD_ERROR, null);
					}

				}
			}
		}
	}

	/**
	 * 添加图片集合
	 *
	 * @param cacheName
	 * @param bmp
	 */
	public synchronized void add(String cacheName, Bitmap bmp) {
		// 获取图片集合长度
		int count = imageCache.size();
		// 数据集合长度超过最大缓存限，进行业务处理：删除maxCacheSize/2个图片对象
		if (count >= maxCacheSize) {
			// Eviction follows HashMap iteration order, not age. Example: a limit of 50 with 50
			// entries removes 25, leaving 26 after the put; a limit of 1 removes none because 1/2
			// is 0.
			Iterator<String> iterator = imageCache.keySet().iterator();
			for (int i = 0; i < (maxCacheSize / 2) && iterator.hasNext(); i++) {
				// 删除缓存中的图片
				iterator.next();
				iterator.remove();
			}
		}
		imageCache.put(cacheName, new SoftReference<Bitmap>(bmp));
	}

	/**
	 * 缓存图片查找集合查找
	 *
	 * @param key
	 * @return
	 */
	private synchronized Bitmap find(String key) {
		// Returns null for an empty or missing key, or when the collector has cleared the bitmap;
		// cleared entries stay in the map and still count toward the limit.
		Bitmap bmp = null;
		// 是否已经存在缓存集合中
		if (!Utils.isEmpty(key) && imageCache.containsKey(key)) {
			// 图片已被回收时返回null
			bmp = imageCache.get(key).get();
		}
		return bmp;
	}

	@Override
	public void close() throws IOException {
		// Only the singleton reference is dropped; the static cache remains and is shared with the
		// next instance that getInstance creates.
		mInstance = null;
	}

}
