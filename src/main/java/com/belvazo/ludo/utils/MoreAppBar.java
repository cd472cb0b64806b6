/*
 * Shows a horizontal, scrollable strip of app icons; tapping one opens a store page or the game's
 * more-apps screen. Building starts lazily from draw. handle calls loadData once, which reads
 * today's cached JSON list from preferences or fetches it. tryToInitialize then parses the list,
 * and updateData downloads each missing icon, one after another, into local storage. When the
 * downloads end, the next handle call builds the table from the icons on disk through initTable.
 * Without a package name, after three failed loads, or when the list is empty, initData shows the
 * bundled icons instead, and loadDefault stops further loading.
 */
package com.belvazo.ludo.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Json;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.sound.SoundManager;

import java.util.ArrayList;
import java.util.Calendar;

public class MoreAppBar extends WidgetGroup {

    /**
     * Folder in local storage that holds downloaded icons, with file names made by getFileName.
     */
    private static final String ICONS = "downloadedIcons/";
    /**
     * Key for the day the list was last fetched. This one key is shared by every package name,
     * while the list key DATA is suffixed with pkg.
     */
    private static final String UPDATE_DATE = "UPDATE_DATE";
    private static final String DATA = "DATA";
    /**
     * Preference store that keeps the fetched list and its date across runs.
     */
    private final Preferences pref;
    /**
     * isLoadingData blocks a second loadData while one is pending, and reAttempt clears it to
     * allow a retry. loadDefault, once set by initData, stops draw from calling handle.
     */
    private boolean isDataLoaded, loadDefault, isLoadingData;
    /**
     * dowloadingImage stays true while initList works through the icon list. tableInitialized
     * stops a second table build and turns on the dark backdrop.
     */
    private boolean dowloadingImage, tableInitialized;
    private String pkg;
    private LudoGame game;
    private boolean isForExitScreen;
    private ArrayList<Apps> dataList;
    /**
     * Number of failed loads, counted by reAttempt.
     */
    private int attempt;
    private Table table;

    /**
     * Bundled fallback icons, each read from icons/<name>.png. Index i pairs with bitlys[i].
     */
    String[] icons = {
            "checkers", "chess", "rummy", "roulette", "teenpatti", "blackjack", "solitaire", "ludo", "more-apps"
    };

    /**
     * Click targets for the bundled icons, matched to icons by index. The entry "more" opens the
     * in-game more-apps screen instead of a URI.
     */
    String[] bitlys = {
            "https://play.google.com/store/apps/details?id=com.belvazo.period.tracker.melon",
            "https://play.google.com/store/apps/details?id=com.newbestcall.recorder2018",
            "https://play.google.com/store/apps/details?id=com.belvazo.period.tracker.melon",
            "https://play.google.com/store/apps/details?id=com.newbestcall.recorder2018",
            "https://play.google.com/store/apps/details?id=com.belvazo.ludo",
            "https://play.google.com/store/apps/details?id=com.newbestcall.recorder2018",
            "https://play.google.com/store/apps/details?id=com.belvazo.callblocker",
            "https://play.google.com/store/apps/details?id=com.belvazo.ludo",
            "more"
    };

    /**
     * The listener sits on the table, so event.getTarget() is the tapped Image. Its user object
     * holds either "more" or the URL to open, and its name forms the logged event, so an image
     * named chess logs CHESS_CLICKED.
     */
    ClickListener clickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            event.handle();
            SoundManager.click();
            Actor actor = event.getTarget();
            if ("more".equals(actor.getUserObject())) {
                game.showMoreApps();
                game.logEvent("MORE_APPS_CLICKED", true);
            } else {
                game.logEvent(actor.getName().toUpperCase() + "_CLICKED", true);
                Gdx.net.openURI(actor.getUserObject().toString());
            }
        }
    };

    /**
     * The two-argument form builds a bar for the more-apps context, with isForExitScreen false.
     */
    public MoreAppBar(LudoGame game, String pkg) {
        this(game, pkg, false);
    }

    public MoreAppBar(LudoGame game, String pkg, boolean isForExitScreen) {
        this.game = game;
        this.pkg = pkg;
        this.isForExitScreen = isForExitScreen;
        // Fixed size: the icon pane fills the lower 120 units, and the more-fun strip sits 2 units
        // below the top edge.
        setSize(720f, 145f);
        pref = Gdx.app.getPreferences("tt");
        // A null package has nothing to fetch, so the bundled icons show at once and loadDefault
        // keeps handle from running.
        if (this.pkg == null) initData();
    }

    private void addMoreFunStrip() {
        Texture texture = new Texture(Gdx.files.internal("icons/more-fun.png"));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Image image = new Image(texture);
        image.setPosition(5f, getHeight() - 2f - image.getHeight());
        addActor(image);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The translucent backdrop appears only once a table exists, and it lies under the icons
        // because super.draw runs after it.
        if (tableInitialized) {
            drawBackground(batch, parentAlpha, game.renderer, game.camera, getX(), getY(), getWidth(), getHeight());
        }
        super.draw(batch, parentAlpha);
        // Loading is driven by drawing: every frame calls handle until initData has run, and once
        // the table is built handle finds nothing left to do.
        if (!loadDefault) handle();
    }

    /**
     * Each call does up to two steps. It starts loadData if nothing is loaded or pending, then
     * builds the table once the list is parsed and no icon download remains.
     */
    private synchronized void handle() {
        if (!isDataLoaded && !isLoadingData) {
            try {
                loadData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isDataLoaded && !dowloadingImage && !tableInitialized) {
            // Set before initTable, so a later frame cannot start a second build.
            tableInitialized = true;
            initTable();
            setVisible(true);
        }
    }

    /**
     * Adds an image only for list entries whose icon file is already on disk, sized 102 by 102,
     * then appends the bundled more-apps icon last.
     */
    private void initTable() {
        table = new Table();
        ScrollPane pane = new ScrollPane(table);
        pane.setSize(getWidth(), 120f);
        table.setSize(getWidth(), 120f);
        for (int i = 0; i < dataList.size(); i++) {
            Apps apps = dataList.get(i);
            // Filter by context. In an exit-screen bar an entry shows if is_forExitScreen is true
            // or is_forMoreApps is false, and in a more-apps bar if is_forExitScreen is false or
            // is_forMoreApps is true. An entry with both flags false therefore shows in both kinds
            // of bar.
            if ((apps.is_forExitScreen == isForExitScreen || apps.is_forMoreApps == !isForExitScreen)) {
                if (isAvailableInLocal(apps.icon_url)) {
                    try {
                        // An icon that fails to load as a texture is skipped without a message.
                        FileHandle fileHandle = Gdx.files.local(ICONS + getFileName(apps.icon_url));
                        Texture texture = new Texture(fileHandle);
                        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        Image image = new Image(texture);
                        image.setName(apps.app_name);
                        image.setUserObject(apps.click_url);
                        table.add(image).width(102).height(102);
                    } catch (Exception e) {

                    }
                }
            }
        }
        try {
            Texture texture = new Texture(Gdx.files.internal("icons/more-apps.png"));
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Image image = new Image(texture);
            image.setName("more-apps");
            image.setUserObject("more");
            table.add(image).width(102).height(102);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If not even the bundled icon loaded, the bar falls back to initData's bundled set.
        if (table.getCells().size > 0) {
            tableInitialized = true;
            table.addListener(clickListener);
            addActor(pane);
            addMoreFunStrip();
        } else {
            initData();
        }
    }

    /**
     * isLoadingData is set first, so handle does not start a second load while this one is
     * pending.
     */
    private void loadData() {
        isLoadingData = true;
        // The cached list is reused only when both keys exist and the stored day string equals
        // today's. Otherwise the list is fetched again, so a successful fetch is reused for the
        // rest of that day.
        if (pref.contains(DATA + pkg) && pref.contains(UPDATE_DATE) && pref.getString(UPDATE_DATE, "").equals(getTodayDate())) {
            // tryToInitialize may reach initData, which creates textures, so it runs through
            // postRunnable on the render thread.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    tryToInitialize();
                }
            });
        } else {
            Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
            // pkg goes into the query and also suffixes the cache key, so each package keeps its
            // own list.
            httpRequest.setUrl("https://moreapps.example/more_app_bar.php?pkg=" + pkg);
            Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                @Override
                public void handleHttpResponse(Net.HttpResponse httpResponse) {
                    String result = httpResponse.getResultAsString();
                    // The body is cached before it is parsed. If it is not a valid list,
                    // tryToInitialize drops it and counts a failed try, as reAttempt does.
                    pref.putString(DATA + pkg, result).flush();
                    // Stamps today's day string, so later loads that day read the cache instead of
                    // fetching.
                    pref.putString(UPDATE_DATE, getTodayDate()).flush();
                    // This callback runs off the render thread, so parsing and any texture work
                    // are deferred to it.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            tryToInitialize();
                        }
                    });
                }

                @Override
                public void failed(Throwable t) {
                    // Failure and cancellation both count as one failed try.
                    reAttempt();
                }

                @Override
                public void cancelled() {
                    reAttempt();
                }
            });
        }
    }

    /**
     * Parses the cached string into a list of Apps and hands it to updateData. isDataLoaded is set
     * only if updateData returns without throwing.
     */
    private void tryToInitialize() {
        try {
            Json json = new Json();
            dataList = json.fromJson(ArrayList.class, Apps.class, pref.getString(DATA + pkg, ""));
            updateData(dataList);
            isDataLoaded = true;
            this.setVisible(true);
        } catch (Exception e) {
            // Only this bar's list is dropped. reAttempt lets handle fetch again on a later frame,
            // or falls back to the bundled icons.
            pref.remove(DATA + pkg);
            pref.flush();
            reAttempt();
        }

    }
    /**
     * Calendar.MONTH counts from zero, so the month part is one less than the calendar month. The
     * string is only compared for equality with the stored key.
     */
    private String getTodayDate() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.DATE) + "/" + cal.get(Calendar.MONTH) + "/" + cal.get(Calendar.YEAR);
    }

    /**
     * Shows every bundled icon that loads, paired by index with bitlys, and sets loadDefault so
     * draw stops calling handle. It runs from the constructor, initTable, updateData or reAttempt.
     */
    private void initData() {
        loadDefault = true;
        Texture texture;
        table = new Table();
        ScrollPane pane = new ScrollPane(table);
        pane.setSize(getWidth(), 120f);
        table.setSize(getWidth(), 120f);
        for (int i = 0; i < icons.length; i++) {
            try {
                texture = new Texture(Gdx.files.internal("icons/" + icons[i] + ".png"));
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                Image image = new Image(texture);
                image.setName(icons[i]);
                image.setUserObject(bitlys[i]);
                // Unlike in initTable, images keep their texture size here.
                table.add(image);
            } catch (Exception e) {

            }
        }
        if (table.getCells().size > 0) {
            tableInitialized = true;
            addActor(pane);
            addMoreFunStrip();
            table.addListener(clickListener);
        } else {
            System.err.println("MoreAppBar local icons not available in assets");
        }
    }

    /**
     * A null or empty list falls back to the bundled icons. Otherwise dowloadingImage keeps handle
     * from building the table until initList reaches the last entry.
     */
    private void updateData(ArrayList<Apps> list) {
        if (list == null || list.size() == 0) {
            initData();
            return;
        }
        if (list.size() > 0) {
            dowloadingImage = true;
            initList(list, 0);
        } else {
            table = new Table();
            ScrollPane pane = new ScrollPane(table);
            pane.setSize(getWidth(), getHeight());
            table.setSize(getWidth(), getHeight());
            try {
                Texture texture = new Texture(Gdx.files.internal("icons/more-apps.png"));
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                Image image = new Image(texture);
                image.setName("more-apps");
                image.setUserObject("more");
                table.add(image);
            } catch (Exception e) {

            }
            if (table.getCells().size > 0) {
                addActor(pane);
                table.addListener(clickListener);
                tableInitialized = true;
                setVisible(true);
            } else {
                System.err.println("MoreAppBar local icons not available in assets");
            }
        }
    }

    /**
     * Downloads icons strictly one at a time: each download's callback starts the next index, and
     * the callback for the last index clears dowloadingImage. The callback fires on failure too,
     * so a bad icon does not stall the chain, and initTable later leaves that icon out.
     */
    private void initList(final ArrayList<Apps> list, final int i) {
        Apps app = list.get(i);
        downloadSprite(app.icon_url, app.icon_url, new DownloadListener() {
            @Override
            public void onDownloaded(Sprite sprite) {
                if (i + 1 < list.size())
                    initList(list, i + 1);
                else dowloadingImage = false;
            }
        });
    }

    /**
     * A null URL, or an icon already on disk, counts as done without a request. The icon is saved
     * under list_url's file name, the URL the list gives, also when icon_url is a redirect from it.
     * The callback always receives a null sprite and only signals that the step ended.
     */
    private void downloadSprite(final String icon_url, final String list_url, final DownloadListener downloadListener) {
        if (icon_url == null) {
            if (downloadListener != null) {
                downloadListener.onDownloaded(null);
            }
            return;
        }
        if (isAvailableInLocal(list_url)) {
            if (downloadListener != null) {
                downloadListener.onDownloaded(null);
            }
            return;
        }
        Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
        httpRequest.setUrl(icon_url);
        // Asks the backend to follow redirects. Where a response still arrives as 3xx, the branch
        // below follows the Location header by hand.
        httpRequest.setFollowRedirects(true);
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int statusCode = httpResponse.getStatus().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    byte[] bytes = httpResponse.getResult();
                    // Saved under list_url's file name, so isAvailableInLocal and initTable, which
                    // look up the list URL, find it.
                    saveAndReturn(list_url, bytes, downloadListener);
                } else {
                    // A 3xx response starts a new request for the Location header. Any other
                    // status ends the step, as a failure does.
                    if (statusCode >= 300 && statusCode < 400) {
                        downloadSprite(httpResponse.getHeader("location"), list_url, downloadListener);
                        System.out.println(httpResponse.getHeader("location"));
                    } else {
                        // Routes the error through failed, so the listener is still called once.
                        failed(new Exception("Icon status " + statusCode));
                    }
                }
            }

            @Override
            public void failed(Throwable t) {
                System.out.println(t.getMessage());
                if (downloadListener != null) {
                    // The listener runs on the render thread, where initList's next step and the
                    // flag change take place.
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
                if (downloadListener != null) {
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

    /**
     * Writes the icon bytes on the render thread. It creates the icon folder and file when missing
     * and overwrites any old content. The listener is called whether or not the write succeeds.
     * The first parameter is the URL that names the file.
     */
    private void saveAndReturn(final String icon_url, final byte[] bytes, final DownloadListener downloadListener) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    String fileName = getFileName(icon_url);
                    FileHandle local = Gdx.files.local(ICONS);
                    if (!local.exists()) local.mkdirs();
                    local = Gdx.files.local(ICONS + fileName);
                    if (!local.exists()) local.file().createNewFile();
                    local.writeBytes(bytes, false);
                    if (downloadListener != null) {
                        downloadListener.onDownloaded(null);
                    }
                } catch (Exception e) {
                    if (downloadListener != null) {
                        downloadListener.onDownloaded(null);
                    }
                }
            }
        });
    }

    /**
     * Takes the text after the last slash and appends .png unless it is already there. For
     * example, .../icons/chess gives chess.png, and .../chess.png stays chess.png.
     */
    private String getFileName(String icon_url) {
        String fileName = icon_url.substring(icon_url.lastIndexOf('/') + 1, icon_url.length());
        if (!fileName.endsWith(".png")) {
            fileName += ".png";
        }
        return fileName;
    }

    /**
     * True when a file with this URL's derived name is in the icon folder. downloadSprite and
     * initTable both rely on it matching saveAndReturn's naming.
     */
    private boolean isAvailableInLocal(String icon_url) {
        String fileName = getFileName(icon_url);
        FileHandle local = Gdx.files.local(ICONS + fileName);
        return local.exists();
    }

    // Masks the sprite's region to a centred circle on a transparent square.
    public static Sprite clip(final Sprite pic) {
        // Pixels are read from the texture's pixmap. Unprepared data is prepared first because
        // consumePixmap needs it.
        final TextureData textureData = pic.getTexture().getTextureData();
        if (!textureData.isPrepared()) {
            textureData.prepare();
        }

        final Pixmap original = textureData.consumePixmap();

        final int startX = pic.getRegionX();
        final int startY = pic.getRegionY();

        final int width = pic.getRegionWidth();
        final int height = pic.getRegionHeight();

        // d is half the shorter side, and an offset on the longer side centres the square. A 200
        // by 100 region gives offsetX 50, d 50 and a 100 by 100 result. An odd side loses one
        // pixel, so 101 gives d 50.
        final int d;
        int offsetX = 0, offsetY = 0;
        if (width > height) {
            offsetX = (width - height) / 2;
            d = (int) ((float) height / 2);
        } else if (height > width) {
            offsetY = (height - width) / 2;
            d = (int) ((float) width / 2);
        } else {
            d = (int) ((float) width / 2);
        }

        int correctedWidth = d * 2;
        int correctedHeight = d * 2;

        final Pixmap masked = new Pixmap(correctedWidth, correctedHeight, Pixmap.Format.RGBA8888);

        final Pixmap.Blending previousBlending = masked.getBlending();
        // Blending None makes drawPixel overwrite, so the corners come out fully clear instead of
        // blended.
        masked.setBlending(Pixmap.Blending.None);

        int R = d;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Distance from the square's centre (R, R). Pixels within radius R keep the source
                // colour, offset into the region, and the rest become 0, fully transparent.
                double distance = Math.sqrt((double) (R - x) * (R - x) + (double) (R - y) * (R - y));
                if (distance < R) {
                    masked.drawPixel(x, y, original.getPixel(offsetX + startX + x, offsetY + startY + y));
                } else {
                    masked.drawPixel(x, y, 0);
                }
            }
        }
        masked.setBlending(previousBlending);
        Texture texture = new Texture(masked);
        masked.dispose();
        return new Sprite(texture);
    }

    /**
     * Counts one failed load. The first two failures clear isLoadingData, so the next handle call
     * fetches again. The third posts initData to the render thread, where it builds textures.
     */
    private void reAttempt() {
        attempt++;
        if (attempt < 3) {
            isLoadingData = false;
        } else {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    initData();
                }
            });
        }
    }

    /**
     * Draws a black rectangle over the given bounds at up to 70% opacity: parentAlpha 0.4 gives
     * 0.4, and anything above 0.7 gives 0.7. The batch must be active on entry. It is paused while
     * the shapes draw, because the two must not draw at once, then restarted for the caller.
     */
    public static void drawBackground(Batch batch, final float parentAlpha, ShapeRenderer renderer, OrthographicCamera camera, final float x, final float y, final float width, final float height) {
        batch.end();
        // Blending must be on for the alpha set below to take effect.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        renderer.setProjectionMatrix(camera.combined);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setColor(Color.BLACK);
        renderer.getColor().a = Math.min(parentAlpha, 0.7f);
        renderer.rect(x, y, width, height);
        renderer.end();
        batch.begin();
    }

    /**
     * Signals the end of one icon step. Every call in this class passes null.
     */
    interface DownloadListener {
        void onDownloaded(Sprite sprite);
    }

}
