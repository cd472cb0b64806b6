/*
 * Plays the game's sound effects and looping menu music through static methods that share one set
 * of assets. init must run first, after the asset manager has loaded every file it names, because
 * it takes them from there and every play or stop method uses these fields. Effects play only
 * while the game's sound setting is on, and music only while its music setting is on. Both
 * settings are read again at each call.
 */
package com.belvazo.ludo.sound;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.belvazo.ludo.LudoGame;

public class SoundManager {

    private static LudoGame game;
    private static Music menu;
    private static Sound click;
    private static Sound token;
    private static Sound token_cut;
    private static Sound dice;
    private static Sound warning;
    private static Sound win;
    private static Sound fort;

    /**
     * Starts the menu music as its last step, so home music begins as soon as init runs if music
     * is enabled.
     */
    public static void init() {
        game = (LudoGame) Gdx.app.getApplicationListener();
        click = game.manager.get("sound/click.mp3", Sound.class);
        token = game.manager.get("sound/token.mp3", Sound.class);
        token_cut = game.manager.get("sound/goti-cut.mp3", Sound.class);
        dice = game.manager.get("sound/dice.mp3", Sound.class);
        fort = game.manager.get("sound/atFort.mp3", Sound.class);
        warning = game.manager.get("sound/warning.mp3", Sound.class);
        win = game.manager.get("sound/winnin sound.mp3", Sound.class);
        menu = game.manager.get("sound/game music sound.mp3", Music.class);
        menu.setLooping(true);
        menu.setVolume(0.2f);
        homeMusic();
    }

    public static void click() {
        play(click);
    }

    public static void dice() {
        play(dice);
    }

    public static void token() {
        play(token);
    }

    public static void tokenCut() {
        play(token_cut);
    }

    public static void hintsWrongSound() {
        play(warning);
    }

    public static void homeMusic() {
        play(menu);
    }

    public static void stopHomeMusic() {
        stop(menu);
    }

    /**
     * The isPlaying check keeps repeated calls from restarting the track.
     */
    public static void play(final Music music) {
        if (game.isMusicOn() && !music.isPlaying()) {
            music.play();
        }
    }

    /**
     * Each call starts a new playback of the effect, so rapid calls overlap.
     */
    public static void play(final Sound sound) {
        if (game.isSoundOn()) {
            sound.play();
        }
    }

    /**
     * Pausing keeps the position, so the next play resumes where it stopped.
     */
    public static void stop(final Music music) {
        if (music.isPlaying()) {
            music.pause();
        }
    }

    public static void playWin() {
        play(win);
    }

    public static void playatFort() {
        play(fort);
    }

}
