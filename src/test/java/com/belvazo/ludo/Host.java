/*
 * Host starts the launcher activity under Robolectric for each test, after it clears static
 * singletons, signs out of both auth services and reseeds MathUtils.random. It then attaches a
 * proxy GL10 surface of 720x1280 to AndroidGraphics, so every frame runs on the test thread. Tests
 * drive the game through frame, advance, tap, tapActor and key, and each of these ends by idling
 * the main looper around a drawn frame. top, find and sameRegion locate actors on the stage or by
 * skin region. The static reflection helpers read and write fields by name and turn every failure
 * into an AssertionError.
 */
package com.belvazo.ludo;

import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.belvazo.ludo.screens.HomeScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts AndroidLauncher under Robolectric and drives it: frames are stepped through
 * AndroidGraphics on the test thread on a 720x1280 surface, touches go to the game's input
 * processor in screen coordinates, and time is advanced on the game's tween manager and stage.
 */
public class Host {

    public final ActivityController<AndroidLauncher> controller;
    public final AndroidLauncher activity;
    public final LudoGame game;
    private final AndroidGraphics graphics;
    /**
     * Every GL10 call lands in this handler: glGetString reports an OpenGL ES 2.0 version string,
     * and every other call returns null and does nothing.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class},
            (proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0" : null);

    private Host() {
        // A long duration: the looping music would otherwise flood the main looper with messages.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Static state lives as long as Robolectric's sandbox: each start begins afresh, with a
        // fresh random source.
        setStatic(FirebaseApi.class, "instance", null);
        MathUtils.random = new com.badlogic.gdx.math.RandomXS128();
        // Clearing the cached database instance makes the next getInstance build a new one, so
        // records written by an earlier test in the same sandbox are gone.
        setStatic(com.google.firebase.database.FirebaseDatabase.class, "instance", null);
        // Both sign-outs run before the launch, so the game starts with no current user; tests
        // that need one sign in explicitly.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        com.facebook.login.LoginManager.getInstance().logOut();
        // setup takes the activity through create, start and resume; afterwards Gdx.app and
        // Gdx.graphics refer to this launcher's backend, which the next lines read.
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        activity = controller.get();
        game = (LudoGame) Gdx.app.getApplicationListener();
        graphics = (AndroidGraphics) Gdx.graphics;
        // No GL thread runs here, so the surface callbacks are called by hand; the 720x1280 size
        // is the one that tap's y flip assumes.
        graphics.onSurfaceCreated(gl, null);
        graphics.onSurfaceChanged(gl, 720, 1280);
    }

    public static Host start() {
        return new Host();
    }

    /**
     * Starts and loads until the home screen shows.
     */
    public static Host home() {
        Host host = start();
        host.loadHome();
        return host;
    }

    public void loadHome() {
        // This allows at most 2000 frames. After the first three frames each pass also sleeps 2
        // ms, so background loading threads get wall-clock time, which adds roughly 4 s of sleep
        // in the worst case.
        for (int i = 0; i < 2000 && !(game.getScreen() instanceof HomeScreen); i++) {
            frame();
            if (i > 2) {
                sleep(2);
            }
        }
        // If the home screen never appears, the test fails here. The second of advance then lets
        // the home screen's entry tweens settle before the first tap.
        assertTrue(game.getScreen() instanceof HomeScreen);
        advance(1);
    }

    public void frame() {
        // Idling before the draw runs callbacks posted since the last frame, such as database
        // answers, so the frame sees them; idling after runs whatever the frame posted.
        ShadowLooper.idleMainLooper();
        graphics.onDrawFrame(gl);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Advances tweens, stage actions and the main looper's clock by the given seconds.
     */
    public void advance(float seconds) {
        // Time moves in fixed 0.05 s steps. Each step updates tweens, acts the stage, moves the
        // looper clock by 50 ms and draws a frame, so the number of steps is roughly seconds
        // divided by 0.05.
        for (float t = 0; t < seconds; t += 0.05f) {
            game.tweenManager.update(0.05f);
            game.stage.act(0.05f);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            frame();
        }
    }

    /**
     * A tap at a point of the 720x1280 world, then a frame.
     */
    public void tap(float x, float y) {
        InputProcessor input = Gdx.input.getInputProcessor();
        // Screen y counts down from the top and world y counts up from the bottom, so y is
        // flipped; a tap at (190, 390) is sent as (190, 890). Pointer and button are both 0.
        input.touchDown((int) x, (int) (1280 - y), 0, 0);
        input.touchUp((int) x, (int) (1280 - y), 0, 0);
        frame();
    }

    public void tapActor(Actor actor) {
        // The actor's centre in its own coordinates is converted to stage coordinates, which tap
        // then flips to screen coordinates.
        com.badlogic.gdx.math.Vector2 v = actor.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        tap(v.x, v.y);
    }

    public void key(int keycode) {
        InputProcessor input = Gdx.input.getInputProcessor();
        input.keyDown(keycode);
        input.keyUp(keycode);
        frame();
    }

    public Screen screen() {
        return game.getScreen();
    }

    /**
     * The topmost actor of the given class on the stage, or null.
     */
    public <T extends Actor> T top(Class<T> type) {
        T found = null;
        // Only direct children of the stage root are checked, in draw order. The last match wins,
        // because later actors draw over earlier ones.
        for (Actor actor : game.stage.getActors()) {
            if (type.isInstance(actor)) {
                found = type.cast(actor);
            }
        }
        return found;
    }

    /**
     * The first actor under the group whose drawable or sprite is the skin region of that name.
     */
    public Actor find(Group group, String region) {
        // The search is depth-first: each child Image is checked before its subtree is searched,
        // so the first match in child order is returned.
        for (Actor actor : group.getChildren()) {
            if (actor instanceof com.badlogic.gdx.scenes.scene2d.ui.Image) {
                Object drawable = ((com.badlogic.gdx.scenes.scene2d.ui.Image) actor).getDrawable();
                if (drawable != null && sameRegion(drawable, region)) {
                    return actor;
                }
            }
            if (actor instanceof Group) {
                Actor inner = find((Group) actor, region);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private boolean sameRegion(Object drawable, String region) {
        // Only TextureRegionDrawable is compared; any other drawable type gives false.
        if (drawable instanceof com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable) {
            com.badlogic.gdx.graphics.g2d.TextureRegion r = ((com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable) drawable).getRegion();
            com.badlogic.gdx.graphics.g2d.TextureRegion s = game.skin.getRegion(region);
            // Regions match when they share a texture and the same rectangle, so two distinct
            // TextureRegion objects over the same atlas area count as equal.
            return r.getTexture() == s.getTexture() && r.getRegionX() == s.getRegionX() && r.getRegionY() == s.getRegionY()
                    && r.getRegionWidth() == s.getRegionWidth() && r.getRegionHeight() == s.getRegionHeight();
        }
        return false;
    }

    public static Object getField(Object target, String name) {
        try {
            // findField also searches superclasses. A missing field, a type mismatch or an access
            // failure all become an AssertionError that fails the test.
            Field field = findField(target.getClass(), name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Object target, String name, Object value) {
        try {
            Field field = findField(target.getClass(), name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            // Unlike findField, this looks only at fields declared by the given class itself; the
            // null target is how reflection addresses a static field.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // The nearest declaration wins, so a subclass field hides a superclass field of the same
        // name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
