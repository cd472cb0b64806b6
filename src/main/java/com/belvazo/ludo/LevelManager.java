/*
 * Downloads a zip archive over HTTP with libGDX's Net module and unpacks it into a folder under
 * local storage, reporting that folder or null through a DownloadListener. downloadFile calls
 * itself again with the location header on a 3xx status and extracts a 200 body entry by entry. It
 * reports null on every other status, on request failure or cancellation, and on any exception
 * during extraction. loadAtlasFor is the public entry point and forwards a null result as
 * AtlasLoaderListener.onLoaded(null). The instance is a lazily created singleton.
 */
package com.belvazo.ludo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import com.badlogic.gdx.net.HttpStatus;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LevelManager {
    /**
     * Created on the first getInstance call; the synchronized getter stops two threads from each
     * creating an instance.
     */
    private static LevelManager mInstance;

    private LevelManager() {
    }

    public synchronized static LevelManager getInstance() {
        if (mInstance == null) {
            mInstance = new LevelManager();
        }
        return mInstance;
    }

    public void loadAtlasFor(String catName, final AtlasLoaderListener listener) {
        String url = null;
        // url is null here, so downloadFile takes its null branch and the callback below receives
        // null.
        downloadFile(url, new DownloadListener() {
            @Override
            public void onDownloaded(File file) {
                // Only a null file is forwarded; a non-null folder produces no onLoaded call.
                if (file == null && listener != null) {
                    listener.onLoaded(null);
                }

            }

        });


    }

    /**
     * Reports the extracted location or null. Statuses other than 200 and 3xx report null.
     */
    private void downloadFile(String url, final DownloadListener listener) {
        // A null url reports null without any request; a redirect whose response has no location
        // header also ends here, because that header value is passed back in.
        if (url != null) {
            // Archive entries are extracted under this path.
            final File levelDir = new File(Gdx.files.getLocalStoragePath(), getLevelName(url));
            // dataAvailable returns false, so this branch is not taken and the archive is fetched
            // and extracted again.
            if (levelDir.exists() && dataAvailable(levelDir)) {
                if (listener != null) {
                    listener.onDownloaded(levelDir);
                }
            } else {
                Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
                httpRequest.setUrl(url);
                // The backend may follow redirects itself; the 3xx branch below handles any
                // redirect that still reaches the listener.
                httpRequest.setFollowRedirects(true);
                // libGDX runs this response listener on a background thread, so the
                // DownloadListener is called off the render thread.
                Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                    @Override
                    public void handleHttpResponse(Net.HttpResponse httpResponse) {
                        int code = httpResponse.getStatus().getStatusCode();
                        if (code == HttpStatus.SC_OK) {
                            InputStream stream = httpResponse.getResultAsStream();
                            // try-with-resources closes the zip stream, and with it the response
                            // stream, whether extraction succeeds or throws.
                            try (ZipInputStream zin = new ZipInputStream(stream)) {
                                ZipEntry ze = null;
                                while ((ze = zin.getNextEntry()) != null) {
                                    // File collapses the doubled slash when it normalizes the
                                    // path, so an entry named a/b.png becomes levelDir/a/b.png.
                                    File entry = new File(levelDir.getPath() + "//" + ze.getName());
                                    // An entry that would land outside the folder, such as
                                    // "../name", fails the whole archive.
                                    if (!entry.getCanonicalPath().startsWith(levelDir.getCanonicalPath() + File.separator)) {
                                        // Comparing against the folder path plus a separator also
                                        // rejects a sibling such as levelDir2 that only shares the
                                        // prefix; the exception reaches the catch below, so
                                        // entries already written stay on disk and the listener
                                        // gets null.
                                        throw new IOException("Entry outside the folder: " + ze.getName());
                                    }
                                    if (ze.isDirectory()) {
                                        // Directory entries only create folders; file entries
                                        // create their parent first because an archive need not
                                        // list a directory before its files.
                                        dirChecker(entry.getPath());
                                    } else {
                                        dirChecker(entry.getParent());
                                        try (FileOutputStream fout = new FileOutputStream(entry)) {
                                            // Copies one byte per read call until -1 marks the end
                                            // of the current entry.
                                            for (int c = zin.read(); c != -1; c = zin.read()) {
                                                fout.write(c);
                                            }
                                        }

                                        zin.closeEntry();
                                    }

                                }
                                // Reached only after every entry is written; an archive with no
                                // entries still reports levelDir even though nothing created it.
                                if (listener != null) {
                                    listener.onDownloaded(levelDir);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.onDownloaded(null);
                                }
                            }
                        } else if(code >= 300 && code < 400) {
                        	
                            // Each hop is a new request that reports to the same listener.
                            downloadFile(httpResponse.getHeader("location"), listener);
                            System.out.println(httpResponse.getHeader("location"));
                        } else if (listener != null) {
                            listener.onDownloaded(null);
                        }
                    }

                    // Request failures and cancellations both report null, so the caller sees a
                    // single failure value.
                    @Override
                    public void failed(Throwable t) {
                        System.out.println(t.getMessage());
                        if (listener != null) {
                            listener.onDownloaded(null);
                        }
                    }

                    @Override
                    public void cancelled() {
                        if (listener != null) {
                            listener.onDownloaded(null);
                        }
                    }
                });

            }
        } else {
            if (listener != null) {
                listener.onDownloaded(null);
            }
        }
    }

    /**
     * The mkdirs result is ignored; a folder that fails to appear surfaces later as a
     * FileOutputStream exception, which the extraction catch turns into null.
     */
    private void dirChecker(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    private boolean dataAvailable(File zipFile) {
        return false;
    }

    private String getLevelName(String url) {
        return null;
    }

    /**
     * Receives the extraction folder on success and null on any failure.
     */
    public interface DownloadListener {
        void onDownloaded(File file);
    }

    public interface AtlasLoaderListener {
        void onLoaded(TextureAtlas atlases);
    }

}
