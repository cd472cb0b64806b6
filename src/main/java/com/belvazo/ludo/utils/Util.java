/*
 * Holds static helpers for the game. They read the wlan0 hardware address, measure text, draw
 * rounded rectangles and dotted arcs with a ShapeRenderer, and fetch a picture over HTTP into a
 * Sprite. The helpers that take a Batch end it, draw shapes and begin it again, so they must be
 * called while the batch is begun. Downloads hand back a Sprite, or null on failure, through
 * DownloadListener inside Gdx.app.postRunnable. downloadSprite2 also crops the picture to a circle
 * with clip.
 */
package com.belvazo.ludo.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Net.HttpMethods;
import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class Util {

	/**
	 * Every getStringWidth call shares this layout, so each call overwrites the one before.
	 */
	static GlyphLayout layout = new GlyphLayout();
	
	public static String getMacAddr() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				// Only the interface named wlan0 is read. If there is none, or the lookup throws,
				// the fixed fallback string at the end is returned.
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				// A wlan0 with no hardware address gives an empty string, not the fallback.
				if (macBytes == null) {
					return "";
				}

				StringBuilder macBuilder = new StringBuilder();

				for (byte b : macBytes) {
					// Each byte becomes two upper-case hex digits and a colon. For example, bytes
					// 0A and 1B give "0A:1B:" before the trailing colon is removed.
					macBuilder.append(String.format("%02X:", b));
				}

				if (macBuilder.length() > 0) {
					macBuilder.deleteCharAt(macBuilder.length() - 1);
				}

				return macBuilder.toString();
			}
		} catch (Exception ex) {
		}
		return "02:00:00:00:00:00";
	}

	public static void roundedRect(ShapeRenderer sr, float x, float y, float width, float height, float radius) {
	    // Fills the inner rectangle and the four edge strips, then the four corner
	    // quarter-circles. The shapes fit together only when radius is at most half the width and
	    // half the height. The ShapeRenderer must already be begun.
	    sr.rect(x + radius, y + radius, width - 2*radius, height - 2*radius);
	    sr.rect(x + radius, y, width - 2*radius, radius);
	    sr.rect(x + width - radius, y + radius, radius, height - 2*radius);
	    sr.rect(x + radius, y + height - radius, width - 2*radius, radius);
	    sr.rect(x, y + radius, radius, height - 2*radius);

	    // Each arc starts at the angle facing out of its corner: bottom-left 180, bottom-right
	    // 270, top-right 0 and top-left 90, each spanning 90 degrees.
	    sr.arc(x + radius, y + radius, radius, 180f, 90f);
	    sr.arc(x + width - radius, y + radius, radius, 270f, 90f);
	    sr.arc(x + width - radius, y + height - radius, radius, 0f, 90f);
	    sr.arc(x + radius, y + height - radius, radius, 90f, 90f);
	}
	
	public static float getStringWidth(BitmapFont font, String str) {
		layout.setText(font, str);
		return layout.width;
	}
	
	public static void roundedRect(Batch batch, ShapeRenderer sr, ShapeType shapeType, float x, float y, float width, float height, float radius) {
		// Ends the batch so that the shape pass runs outside its begin and end, then reopens it
		// for the caller.
		batch.end();
		sr.begin(shapeType);
	    
	    roundedRect(sr, x, y, width, height, radius);
	    
	    
	    sr.end();

		batch.begin();
	}

	
	/**
	 * Gets the downloaded Sprite, or null when the download fails, from inside a posted runnable.
	 */
	public static interface DownloadListener {

		void onDownloaded(Sprite sprite);
		
	}
	
	private static void downloadSprite(final String url, final DownloadListener downloadListener) {
		new Thread(new Runnable() {

			// Counts the redirects followed. It lives on the Runnable, so recursive download calls
			// share it.
			public int attemptCount;

			// called with an existing buffer and url string
			private int download(byte[] buffer, String url) {
				// Returns the number of bytes read into buffer. Exceptions, error statuses and
				// exhausted redirects all return 0, which run treats as no image.
				int total, count, responseCode;
				InputStream input = null;

				try {
					HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(false);
					conn.setUseCaches(true);
					conn.connect();

					responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) { 
						input = conn.getInputStream();

						total = 0;
						// Reads until end of stream. total is the number of bytes filled. An image that
						// does not fit the buffer yields 0.
						while ((count = input.read(buffer, total, buffer.length - total)) > 0) {
							total = total + count;                                                                               
						} 

						return count == -1 ? total : 0;

					} else { 
						if ((responseCode < 300) || (responseCode >= 400)) { 
							System.out.println("response code :" + responseCode);
						} else { 
							// (responseCode >= 300)  && (responseCode < 400)
							if (attemptCount >= 3) { 
								// After three redirects the count still rises, but the method
								// falls through to return 0.
								attemptCount++;
							} else {
								// Get the new URL and call download again with the old buffer.. 
								attemptCount++;
								// Follows the Location header with the same buffer. attemptCount
								// limits this to three redirects.
								return download(buffer, new URL(conn.getURL(), conn.getHeaderField("Location")).toString()); 
							}
						}  
					}

				} catch (Exception e) {
				} finally { 
					StreamUtils.closeQuietly(input);
				}

				return 0;
			}

			@Override
			public void run() {
				// The buffer has a fixed size of 200 KiB, so larger images count as failures.
				byte[] bytes = new byte[200 * 1024];
				int numBytes = download(bytes, url);
				if(numBytes != 0) {
					// The image bytes are decoded on this download thread. Only Texture creation,
					// which needs the GL context, is posted to the render thread.
					final Pixmap pixmap = new Pixmap(bytes, 0, numBytes);
					Gdx.app.postRunnable(new Runnable() {
						
						@Override
						public void run() {
							Texture texture = new Texture(pixmap);
							pixmap.dispose();
							if(downloadListener != null) {
								downloadListener.onDownloaded(new Sprite(texture));
							}
						}
					});
				}
				else {
					if(downloadListener != null) {
						Gdx.app.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								downloadListener.onDownloaded(null);
							}
						});
					}
				}
				
			}
		}).start();
		
	}
	
	/**
	 * A 3xx response recurses on the location header. Other non-200 statuses report null, as a
	 * failure does.
	 */
	public static void downloadSprite2(String url, final DownloadListener downloadListener) {
		Net.HttpRequest httpRequest = new Net.HttpRequest(HttpMethods.GET);
		httpRequest.setUrl(url);
		httpRequest.setFollowRedirects(true);
		
		Gdx.net.sendHttpRequest(httpRequest, new HttpResponseListener() {
			
			@Override
			public void handleHttpResponse(HttpResponse httpResponse) {
				int statusCode = httpResponse.getStatus().getStatusCode();
				if(statusCode == HttpStatus.SC_OK) {
					byte[] result = httpResponse.getResult();
					// The Pixmap is decoded in the response callback, and building the Texture is
					// deferred to postRunnable.
					final Pixmap pixmap = new Pixmap(result, 0, result.length);
					Gdx.app.postRunnable(new Runnable() {
						
						@Override
						public void run() {
							if(downloadListener != null) {
								// Crops the downloaded image to a circle, then frees the uncropped one.
								Texture texture = new Texture(pixmap);
								downloadListener.onDownloaded(clip(new Sprite(texture)));
								// clip copies the pixels into a new texture, so the uncropped
								// texture can be disposed once the listener returns.
								texture.dispose();
							}
							// Runs whether or not a listener is set, so the decoded Pixmap is
							// always freed.
							pixmap.dispose();
						}
					});
				}
				else if (statusCode >= 300 && statusCode < 400 ) {
					Util.downloadSprite2(httpResponse.getHeader("location"), downloadListener);
					System.out.println(httpResponse.getHeader("location"));
				}
				else {
					failed(new Exception("Picture status " + statusCode));
				}
			}
			
			@Override
			public void failed(Throwable t) {
				// A failure or a cancellation posts a null Sprite, so the listener runs through
				// postRunnable as it does on success.
				System.out.println(t.getMessage());
				if(downloadListener != null) {
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							downloadListener.onDownloaded(null);
						}
					});
				}
			}
			
			@Override
			public void cancelled() {
				if(downloadListener != null) {
					Gdx.app.postRunnable(new Runnable() {
						
						@Override
						public void run() {
							downloadListener.onDownloaded(null);
						}
					});
				}
			}
		});
	}
	
	// cuts a centered circle out of the sprite's region
	public static Sprite clip(Sprite sprite) {

	    // Reads the sprite's texture pixels back as a Pixmap, preparing the texture data first if
	    // it is not ready.
	    TextureData textureData = sprite.getTexture().getTextureData();
	    if(!textureData.isPrepared()) {
	        textureData.prepare();
	    }
	    Pixmap original = textureData.consumePixmap();
	    
	    int startX = sprite.getRegionX();
	    int startY = sprite.getRegionY();
	    int width = sprite.getRegionWidth();
	    int height = sprite.getRegionHeight();
	    
	    int xOffset = 0;
	    int yOffset = 0;
	    // The circle's diameter is the shorter side, centred by offsetting along the longer side.
	    // A 200 by 100 region gets xOffset 50, radius 50 and a 100 by 100 result.
	    int radius = width / 2;
	    if(width > height) {
	    	xOffset = (width - height) / 2;
	    	radius = height / 2;
	    }
	    else if(height > width) {
	    	yOffset = (height - width) / 2;
	    	radius = width / 2;
	    }
	    
	    
	    Pixmap pixmap = new Pixmap(radius * 2, radius * 2, Format.RGBA8888);
	    Blending blending = pixmap.getBlending();
	    // Blending is off, so the transparent pixels written outside the circle replace what is
	    // there instead of mixing with it. The old mode is restored afterwards.
	    pixmap.setBlending(Blending.None);
	    for(int y = 0; y < height; y++) {
	        for(int x = 0; x < width; x++) {
	            double dist_x = radius - x;
	            double dist_y = radius - y;
	            double dist = Math.sqrt(dist_x * dist_x + dist_y * dist_y);
	            // Pixels closer to the centre than radius are copied from the source region. All
	            // others are set to 0, which is fully transparent.
	            if(dist < radius) {
	            	pixmap.drawPixel(x, y, original.getPixel(xOffset + startX + x, yOffset + startY + y));
	            }
	            else {
	            	pixmap.drawPixel(x, y, 0);
	            }
	        }
	    }
	    
	    pixmap.setBlending(blending);
	    Texture texture = new Texture(pixmap);
	    pixmap.dispose();
	    return new Sprite(texture);
	}
	

	  public static void drawCircle(Batch batch, ShapeRenderer sr, Camera camera, float x, float y, float radius, int startAngle, int endAngle) {
		  // Pauses the batch as roundedRect does, and also turns on alpha blending and the
		  // camera's projection for the green dots.
		  batch.end();
		Gdx.gl.glEnable(GL20.GL_BLEND);
	    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	    sr.setProjectionMatrix(camera.combined);
	    sr.setAutoShapeType(true);
	    sr.begin(ShapeType.Filled);
	    sr.setColor(Color.GREEN);
	    // Places a 4-unit dot at each whole degree from startAngle to endAngle inclusive. For
	    // example, 0 to 90 gives 91 dots, so the arc looks solid.
	    for (int i = startAngle; i <= endAngle; i++) {
	      double t = Math.toRadians(i);
	      sr.circle((float) (x + radius * Math.cos(t)), (float) (y + radius * Math.sin(t)), 4 );
	    }
	    sr.end();
	    batch.begin();
	  }
	
}
