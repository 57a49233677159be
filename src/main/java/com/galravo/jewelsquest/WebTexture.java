/*
 * Gives out a placeholder region at once and replaces it with a picture for the given id, which a
 * background thread fetches. The thread first looks for a cached jpg in external and then local
 * storage. If none exists, it downloads the picture at the requested size, reading the base
 * address from the jewelsquest.graph system property when set, and saves it to external storage if
 * available or else local storage. In both cases the Texture is built in a runnable posted to the
 * render thread, because it needs the GL context. getTexture() returns the placeholder until that
 * runnable has run.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebTexture {
	private final String url;
	private TextureRegion texture;

	public WebTexture(String id, TextureRegion tempTexture) {
		url = id;
		texture = tempTexture;
		// Without a size, the picture is requested at 60 by 60.
		downloadTextureAsync(60, 60);
	}

	public WebTexture(String id, TextureRegion tempTexture, int width, int height) {
		url = id;
		texture = tempTexture;
		downloadTextureAsync(width, height);
	}

	private void downloadTextureAsync(final int width, final int height) {
		new Thread(new Runnable() {
			public void run() {
				downloadTextureBytes(width, height);
			}
		}).start();
	}

	private void downloadTextureBytes(final int width, final int height) {
		// The same cache name is used for the lookup here and for the download target below, so a
		// picture downloaded once is loaded from disk on later runs.
		final String path = "JewelsQuest/facebook/fb" + url + ".jpg";

		FileHandle file = Gdx.files.external(path);
		if (!file.exists())
			file = Gdx.files.local("fb" + url + ".jpg");

		if (file.exists()) {
			final FileHandle existingFile = file;

			// UI-threaded action
			Gdx.app.postRunnable(new Runnable() {
				public void run() {
					try {
						// Checked again on the render thread because the file may have gone since
						// it was found. An unreadable image leaves the placeholder in place.
						if (existingFile.exists()) {
							Texture tmpTexture = new Texture(existingFile);
							tmpTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
							texture = new TextureRegion(tmpTexture);
							// Flipped vertically so it draws the same way as the flipped atlas
							// regions.
							texture.flip(false, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("jewelsquest.graph", "https://graph.facebook.com/") + url
						+ "/picture?width=" + width + "&height=" + height).openConnection();

				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setUseCaches(true);
				conn.connect();

				InputStream in = conn.getInputStream();

				final FileHandle targetFile;

				if (Gdx.files.isExternalStorageAvailable()) {
					targetFile = Gdx.files.external(path);
				} else {
					targetFile = Gdx.files.local("fb" + url + ".jpg");
				}

				BufferedOutputStream bos = new BufferedOutputStream(targetFile.write(false));
				BufferedInputStream bis = new BufferedInputStream(in);
				byte[] buffer = new byte[16384];
				int len;
				// Copies the response in 16 KB chunks until read returns no more bytes, then
				// flushes before closing so the whole file is on disk before the texture is built.
				while ((len = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, len);
				}
				bos.flush();
				bos.close();
				bis.close();

				Gdx.app.postRunnable(new Runnable() {
					public void run() {
						try {
							if (targetFile.exists()) {
								Texture tmpTexture = new Texture(targetFile);
								tmpTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
								texture = new TextureRegion(tmpTexture);
								texture.flip(false, true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				System.out.println("Image Error:" + e.getMessage());
				e.printStackTrace();
				// Neither file existed before this download, so whichever was begun is a broken
				// picture that a later run would load instead of downloading it again.
				Gdx.files.external(path).delete();
				file.delete();
			}
		}
	}

	public TextureRegion getTexture() {
		return texture;
	}

}
