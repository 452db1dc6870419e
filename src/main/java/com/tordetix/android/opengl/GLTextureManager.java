/*
 * Packs images into shared fixed-size mutable textures kept in named pools, caches font textures
 * by size, and keeps emptied textures for reuse. Callers register an image through
 * registerDynamicImage, which hands it to that pool's registerImage. That method tries the pool's
 * head texture first, then the others in ring order, then a recycled or new texture. When the
 * system GL surface view is in use, each registered image's bitmaps are also written to a cache
 * file, so that onContextChanged can re-upload them into reloaded textures. init must run before
 * any pool call, because dynamicPool stays null until then.
 */
package com.tordetix.android.opengl;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Canvas;

public class GLTextureManager {

	/**
	 * Default size of each pooled image texture; setTextureSize can change it per pool.
	 */
	public static final int IMAGE_TEXTURE_WIDTH = 1024;
	public static final int IMAGE_TEXTURE_HEIGHT = 1024;
	/**
	 * Font texture size; registerFont halves both sides for font sizes of 16 or less.
	 */
	public static final int FONT_TEXTURE_WIDTH = 1024;
	public static final int FONT_TEXTURE_HEIGHT = 1024;
	
	/**
	 * One named group of shared textures plus a record of which texture and which areas each
	 * registered file occupies.
	 */
	protected static class DynamicTexturePool {
		protected String name;
		protected List<GLMutableTexture> pool = new ArrayList<GLMutableTexture>();
		/**
		 * Index into pool of the texture that last accepted an image; -1 while the pool holds no
		 * textures.
		 */
		protected int head = -1;
		protected Map<String, GLMutableTexture> imageToTextureMap = new HashMap<String, GLMutableTexture>();
		/**
		 * Areas are kept per file so unregisterImage can release exactly the regions that were
		 * filled and onContextChanged can refill them.
		 */
		protected Map<String, int[][]> imageToAreasMap = new HashMap<String, int[][]>();
		protected int textureWidth = IMAGE_TEXTURE_WIDTH;
		protected int textureHeight = IMAGE_TEXTURE_HEIGHT;
		
		/**
		 * Registering a name that is already present first releases its old areas. Placement
		 * order, for example with three textures and head 1: try texture 1, then 2, then 0, then
		 * add a fresh texture. The texture that succeeds becomes the new head.
		 */
		public GLTexture registerImage(String fileName, GLBitmap[] bitmaps, int[][] areas) {
			if (imageToTextureMap.containsKey(fileName)) {
				unregisterImage(fileName);
			}
			GLMutableTexture ret;
			if (head != -1) {
				ret = pool.get(head);
			}
			else {
				pool.add(createMutableTexture(textureWidth, textureHeight));
				// The non-smooth setting is applied only when a texture is added, so
				// setNonSmoothPool affects later textures only.
				if (GLTextureManager.nonSmoothPools.contains(name)) {
					pool.get(pool.size() - 1).setSmoothScale(false);
				}
				head = 0;
				ret = pool.get(head);
			}
			if (ret.addImage(bitmaps, areas)) {
				imageToTextureMap.put(fileName, ret);
				imageToAreasMap.put(fileName, areas);
				if (Canvas.useSystemGLSurfaceView) {
					saveTextureToCache(fileName, bitmaps);
				}
				return ret;
			}
			else {
				// Starts just after head and wraps modulo the pool size, stopping when it reaches
				// head again; with a single texture the body never runs.
				for (int i = (head + 1) % pool.size(); i != head; i = (i + 1) % pool.size()) {
					ret = pool.get(i);
					if (ret.addImage(bitmaps, areas)) {
						imageToTextureMap.put(fileName, ret);
						imageToAreasMap.put(fileName, areas);
						head = i;
						if (Canvas.useSystemGLSurfaceView) {
							saveTextureToCache(fileName, bitmaps);
						}
						return ret;
					}
				}
				// This may hand back a recycled texture of the same size instead of allocating a
				// new one.
				ret = createMutableTexture(textureWidth, textureHeight);
				pool.add(ret);
				if (GLTextureManager.nonSmoothPools.contains(name)) {
					pool.get(pool.size() - 1).setSmoothScale(false);
				}
				if (ret.addImage(bitmaps, areas)) {
					imageToTextureMap.put(fileName, ret);
					imageToAreasMap.put(fileName, areas);
					head = pool.size() - 1;
					if (Canvas.useSystemGLSurfaceView) {
						saveTextureToCache(fileName, bitmaps);
					}
					return ret;
				}
				else {
					// Reached only when even an empty texture of the pool's size cannot hold the
					// image.
					throw new IllegalArgumentException("Image file is too large.");
				}
			}
		}
		
		/**
		 * Unknown file names are ignored. A texture left empty is moved to the shared recycled
		 * list unless it is the current head.
		 */
		public void unregisterImage(String fileName) {
			GLMutableTexture texture = imageToTextureMap.remove(fileName);
			if (texture != null) {
				int[][] areas = imageToAreasMap.remove(fileName);
				texture.releaseAreas(areas);
				if (Canvas.useSystemGLSurfaceView) {
					deleteTextureFromCache(fileName);
				}
				if (texture.isEmpty() && texture != pool.get(head)) {
					recycledTexture.add(texture);
					pool.remove(texture);
					// Removal shifts later indices, so head is reset to the first texture rather
					// than kept as a stale index.
					head = 0;
				}
			}
		}
		
		/**
		 * With destroy true, GL resources are freed through latestGL. With false, each texture is
		 * reinitialised and recycled for createMutableTexture. Either way the pool ends empty with
		 * head at -1, and its cache files are deleted.
		 */
		public void clear(boolean destroy) {
			for (int i = 0; i < pool.size(); i++) {
				if (destroy) {
					pool.get(i).destroy(latestGL);
				}
				else {
					pool.get(i).reinit();
					recycledTexture.add(pool.get(i));
				}
			}
			pool.clear();
			head = -1;
			if (Canvas.useSystemGLSurfaceView) {
				Iterator<String> fileItor = imageToTextureMap.keySet().iterator();
				while (fileItor.hasNext()) {
					deleteTextureFromCache(fileItor.next());
				}
			}
			imageToTextureMap.clear();
			imageToAreasMap.clear();
		}
		
		/**
		 * Reloads every texture first, then re-uploads each file's cached bitmaps into the same
		 * areas. Files whose cache cannot be read are skipped and stay blank.
		 */
		public void onContextChanged(GL10 gl) {
			for (int i = 0; i < pool.size(); i++) {
				pool.get(i).reload();
			}
			Iterator<String> fileItor = imageToTextureMap.keySet().iterator();
			while (fileItor.hasNext()) {
				String fileName = fileItor.next();
				GLBitmap[] bmps = loadTextureFromCache(fileName);
				if (bmps != null) {
					int[][] pos = imageToAreasMap.get(fileName);
					GLMutableTexture texture = imageToTextureMap.get(fileName);
					texture.reloadImages(bmps, pos);
					texture.bind(gl);
				}
			}
		}
		
		/**
		 * Binds every texture in the pool, in pool order.
		 */
		public void applyAll(GL10 gl) {
			for (int i = 0; i < pool.size(); i++) {
				pool.get(i).bind(gl);
			}
		}
	}
	
	/**
	 * Last GL handle seen by update or onContextChanged; the destroy calls use it and it may be
	 * null.
	 */
	protected static GL10 latestGL;
	
	/**
	 * Null until init runs; clear replaces it with a new empty map.
	 */
	protected static Map<String, DynamicTexturePool> dynamicPool;
	
	protected static Set<String> nonSmoothPools = new HashSet<String>();
	
	/**
	 * Keyed only by font size, so a later call with another typeface but the same size returns the
	 * cached texture.
	 */
	protected static Map<Integer, GLFontTexture> fontTextureCache = new HashMap<Integer, GLFontTexture>();
	
	/**
	 * Textures emptied or cleared from pools, shared across all pools and reused by exact width
	 * and height.
	 */
	protected static List<GLMutableTexture> recycledTexture = new ArrayList<GLMutableTexture>();

	protected static File cacheDir;
	
	/**
	 * Only read here, by getReport.
	 */
	public static int textureCounter = 0;
	public static float fontScale = 1f;
	
	/**
	 * Must run before any pool method. Cache files go in the app's private files directory.
	 */
	public static void init(Context context) {
		dynamicPool = new HashMap<String, GLTextureManager.DynamicTexturePool>();
		cacheDir = context.getFilesDir();
	}
	
	/**
	 * Records gl even when it is null; binding happens only for a non-null handle.
	 */
	public static void update(GL10 gl) {
		latestGL = gl;
		if (gl != null) {
			Iterator<DynamicTexturePool> itor = dynamicPool.values().iterator();
			while (itor.hasNext()) {
				DynamicTexturePool p = itor.next();
				p.applyAll(gl);
			}
		}
	}
	
	/**
	 * First-fit search by exact size. A reused texture is taken out of the recycled list, so it
	 * cannot be handed out twice.
	 */
	protected static GLMutableTexture createMutableTexture(int width, int height) {
		for (int i = 0; i < recycledTexture.size(); i++) {
			GLMutableTexture t = recycledTexture.get(i);
			if (t.getWidth() == width && t.getHeight() == height) {
				recycledTexture.remove(i);
				return t;
			}
		}
		return new GLMutableTexture(width, height);
	}
	
	/**
	 * Frees every pool, font texture and recycled texture using latestGL, then starts over with an
	 * empty pool map.
	 */
	public static void clear() {
		Iterator<DynamicTexturePool> itor = dynamicPool.values().iterator();
		while (itor.hasNext()) {
			itor.next().clear(true);
		}
		dynamicPool = new HashMap<String, GLTextureManager.DynamicTexturePool>();
		
		Iterator<GLFontTexture> itor2 = fontTextureCache.values().iterator();
		while (itor2.hasNext()) {
			itor2.next().destroy(latestGL);
		}
		fontTextureCache.clear();
		
		for (GLMutableTexture t : recycledTexture) {
			t.destroy(latestGL);
		}
		recycledTexture.clear();
	}
	
	/**
	 * Pools keep their images and are refilled from the cache. Font textures are destroyed with a
	 * null GL and dropped, so registerFont rebuilds them. Recycled textures are simply forgotten.
	 */
	public static void onContextChanged(GL10 gl) {
		latestGL = gl;
		Iterator<DynamicTexturePool> itor = dynamicPool.values().iterator();
		while (itor.hasNext()) {
			DynamicTexturePool p = itor.next();
			p.onContextChanged(gl);
		}
		
		Iterator<GLFontTexture> itor2 = fontTextureCache.values().iterator();
		while (itor2.hasNext()) {
			itor2.next().destroy(null);
		}
		fontTextureCache.clear();
		
		recycledTexture.clear();
	}
	
	/**
	 * Creates the pool if it is missing. The new size applies only to textures created afterwards.
	 */
	public static void setTextureSize(String poolName, int width, int height) {
		DynamicTexturePool pool = dynamicPool.get(poolName);
		if (pool == null) {
			pool = new DynamicTexturePool();
			pool.name = poolName;
			dynamicPool.put(poolName, pool);
		}
		pool.textureWidth = width;
		pool.textureHeight = height;
	}
	
	/**
	 * Creates the named pool on first use. May throw IllegalArgumentException when the image
	 * cannot fit a texture.
	 */
	public static GLTexture registerDynamicImage(String poolName, String fileName, GLBitmap[] bitmaps, int[][] areas) {
		DynamicTexturePool pool = dynamicPool.get(poolName);
		if (pool == null) {
			pool = new DynamicTexturePool();
			pool.name = poolName;
			dynamicPool.put(poolName, pool);
		}
		return pool.registerImage(fileName, bitmaps, areas);
	}
	
	public static boolean isRegisteredImage(String poolName, String fileName) {
		DynamicTexturePool pool = dynamicPool.get(poolName);
		return pool == null ? false : pool.imageToTextureMap.containsKey(fileName);
	}
	
	public static GLTexture getRegisteredTexture(String poolName, String fileName) {
		DynamicTexturePool pool = dynamicPool.get(poolName);
		return pool == null ? null : pool.imageToTextureMap.get(fileName);
	}
	
	public static int[][] getRegisteredPos(String poolName, String fileName) {
		DynamicTexturePool pool = dynamicPool.get(poolName);
		return pool == null ? null : pool.imageToAreasMap.get(fileName);
	}
	
	public static void unregisterDynamicImage(String poolName, String fileName) {
		DynamicTexturePool pool = dynamicPool.get(poolName);
		if (pool != null) {
			pool.unregisterImage(fileName);
		}
	}
	
	/**
	 * Passing false adds the pool name to nonSmoothPools; passing true removes it.
	 */
	public static void setNonSmoothPool(String pool, boolean smooth) {
		if (smooth) {
			nonSmoothPools.remove(pool);
		}
		else {
			nonSmoothPools.add(pool);
		}
	}
	
	/**
	 * Keeps the textures for reuse instead of destroying them.
	 */
	public static void clearDynamicPool(String poolName) {
		DynamicTexturePool pool = dynamicPool.get(poolName);
		if (pool != null) {
			pool.clear(false);
		}
	}
	
	/**
	 * Example: a font size of 16 gets a 512x512 texture, while 17 gets 1024x1024. fontScale is
	 * read only when the texture is first created.
	 */
	public static GLFontTexture registerFont(Typeface face, int fontSize) {
		GLFontTexture t;
		if (fontTextureCache.containsKey(fontSize)) {
			t = fontTextureCache.get(fontSize);
		}
		else {
			int w = FONT_TEXTURE_WIDTH, h = FONT_TEXTURE_HEIGHT;
			if (fontSize <= 16) {
				w /= 2;
				h /= 2;
			}
			t = new GLFontTexture(face, fontSize, w, h, fontScale);
			fontTextureCache.put(fontSize, t);
		}
		return t;
	}
	
	/**
	 * The file holds an int count followed by each bitmap's own saved form, written as fileName
	 * plus ".cache". Write errors are printed and otherwise ignored.
	 */
	protected static void saveTextureToCache(String fileName, GLBitmap[] bmps) {
		File file = new File(cacheDir, fileName + ".cache");
		try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 8192))) {
			dos.writeInt(bmps.length);
			for (int i = 0; i < bmps.length; i++) {
				bmps[i].save(dos);
			}
			dos.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected static void deleteTextureFromCache(String fileName) {
		File file = new File(cacheDir, fileName + ".cache");
		file.delete();
	}
	
	/**
	 * Reads the format written by saveTextureToCache and returns null on any failure, including a
	 * missing file.
	 */
	protected static GLBitmap[] loadTextureFromCache(String fileName) {
		File file = new File(cacheDir, fileName + ".cache");
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 8192))) {
			int count = dis.readInt();
			GLBitmap[] bitmaps = new GLBitmap[count];
			for (int i = 0; i < count; i++) {
				bitmaps[i] = GLBitmap.load(dis);
			}
			return bitmaps;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Counts of pools, font textures, the texture counter and recycled textures, plus the native
	 * heap size in bytes.
	 */
	public static String getReport() {
		return "p: " + dynamicPool.size() + ", f: " + fontTextureCache.size()
			 + ", t: " + textureCounter + ", c:" + recycledTexture.size() + ", m: " + Debug.getNativeHeapAllocatedSize();
	}
}
