/*
 * Shows a "rate this app" dialog on a libGDX scene2d Stage, with a five-star bar and optional
 * follow-up feedback by email. StarBuilder holds the texts, fonts, timing and feedback settings.
 * appLaunched asks ConditionManager whether the dialog is due; ConditionManager keeps the
 * first-launch time, a launch counter and a "show again" flag in Preferences named after the
 * package name. When the dialog is due, showAppRaterDialog fills in default labels and buttons,
 * builds the dialog through Builder.build and wires the button listeners. A rating below the
 * minimum opens a second, plain Builder dialog that offers to send an email. Store and mail
 * actions go out through the ActionListener supplied by the platform code.
 */
package com.belvazo.ludo.dialog;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;

import java.util.concurrent.TimeUnit;

    /**
     * The dialog type adds no behaviour of its own. Each instance is the anonymous subclass made
     * in Builder.build, which handles back presses and is filled with the background, content
     * table and button row.
     */
    public class AppRater extends MyDialog {

        /**
         * The private constructor means instances can only be created inside this class, as the
         * anonymous subclass in Builder.build.
         */
        private AppRater() {
        }

        /**
         * Callbacks into the host platform for actions libGDX cannot perform itself. openPlayStore
         * and openEmailApp check for a null listener, so with none set those actions silently do
         * nothing.
         */
        public interface ActionListener {
                void openStore(String packageName);

                /**
                 * openEmailApp calls this with the configured email, a subject of "Feedback " plus
                 * the app name (for example "Feedback Ludo" for the app name "Ludo"), and an empty
                 * body.
                 */
                void sendMail(String email, String subject, String text);
        }

        /**
         * The public builder. Its setters return StarBuilder so calls can be chained. It also
         * decides when to show the dialog through ConditionManager, and it attaches the rating,
         * store and feedback logic to the buttons made by Builder.
         */
        public static class StarBuilder extends Builder {

                private String appName, packageName;
                private ActionListener actionListener;
                /**
                 * Read only when timeUnit is null, because conditionsFulfilled takes the TimeUnit
                 * path otherwise. With the defaults below, the wait is therefore timeToWait of 3
                 * DAYS, not this field.
                 */
                protected int daysToWait = ConditionManager.DEFAULT_DAYS_TO_WAIT;
                protected TimeUnit timeUnit = TimeUnit.DAYS;
                protected long timeToWait = 3;
                protected int timesToLaunch = ConditionManager.DEFAULT_TIMES_TO_LAUNCH;
                protected int timesToLaunchInterval = ConditionManager.DEFAULT_TIMES_TO_LAUNCH_INTERVAL;
                private Image feedbackBg;
                /**
                 * Typed as Object so the feedback answers can be a String (a text button in the
                 * message font), a Drawable or a Sprite (an image button). Any other value leaves
                 * that feedback button unset.
                 */
                private Object feedbackYes = "Yes", feedbackNo = "No";
                private BitmapFont titleFont, msgFont;

                /**
                 * The fonts are not used here. showDefault uses them on every showing to build the
                 * title and message labels and the default text buttons.
                 */
                public StarBuilder(String appName, String packageName, BitmapFont titleFont, BitmapFont msgFont) {
                        super();
                        this.appName = appName;
                        this.packageName = packageName;
                        this.titleFont = titleFont;
                        this.msgFont = msgFont;
                }

                /**
                 * Without fonts, showDefault creates no labels or text buttons. Only titles,
                 * messages and buttons set explicitly as drawables appear.
                 */
                public StarBuilder(String appName, String packageName) {
                        this(appName, packageName, null, null);
                }

                /**
                 * Runs before every build. The title and message labels are rebuilt from the
                 * current strings each time, so a drawable title or message survives only when the
                 * matching font is null. Buttons are created only when none is set yet, so image
                 * buttons set earlier are kept.
                 */
                private StarBuilder showDefault() {
                        if (titleFont != null) {
                                setTitle(title, titleFont);
                        }
                        if (msgFont != null) {
                                setMessage(message, msgFont);
                        }
                        if (pButton == null && msgFont != null) {
                                setPositiveButton(positive, msgFont, null);
                        }
                        if (neuButton == null && msgFont != null) {
                                setNeutralButton(neutral, msgFont, null);
                        }
                        if (negButton == null && msgFont != null) {
                                setNegativeButton(negative, msgFont, null);
                        }
                        // A new FiveStarBar is installed for each showing. The positive listener
                        // reads the rating from this actor through the shared actor field.
                        setCustom(new FiveStarBar());
                        return this;
                }

                /**
                 * Only affects the check when timeToWait was given a null unit.
                 */
                @Deprecated
                public StarBuilder daysToWait(int daysToWait) {
                        this.daysToWait = daysToWait;
                        return this;
                }

                /**
                 * A null unit switches conditionsFulfilled to the daysToWait check. Example:
                 * (HOURS, 12) makes the wait 43,200,000 ms after the first recorded launch.
                 */
                public StarBuilder timeToWait(TimeUnit timeUnit, long timeToWait) {
                        this.timeUnit = timeUnit;
                        this.timeToWait = timeToWait;
                        return this;
                }

                /**
                 * Once the launch threshold is reached, the dialog is due only on every
                 * interval-th counted launch. An interval of zero makes the modulo in
                 * timesToLaunchReached throw ArithmeticException.
                 */
                public StarBuilder timesToLaunchInterval(int timesToLaunchInterval) {
                        this.timesToLaunchInterval = timesToLaunchInterval;
                        return this;
                }

                /**
                 * This threshold is compared with the number of launches counted before the
                 * current call, because refreshConditions increments the counter only after the
                 * check.
                 */
                public StarBuilder timesToLaunch(int timesToLaunch) {
                        this.timesToLaunch = timesToLaunch;
                        return this;
                }

                /**
                 * With a null email, a rating below the minimum opens neither the store nor the
                 * feedback dialog. The dialog still closes and is still turned off for good.
                 */
                public StarBuilder email(String email) {
                        this.email = email;
                        return this;
                }

                /**
                 * A rating equal to or above this value opens the store; below it leads to
                 * feedback. For example, with the default 3, a rating of 3 opens the store and 2
                 * asks for feedback.
                 */
                public StarBuilder minimumNumberOfStars(int stars) {
                        this.minimumStarRequired = stars;
                        return this;
                }

                /**
                 * Builder.setBackground disposes the default texture, so the drawable replaces it
                 * entirely. The size given by setBackgroundSize must be set before showing,
                 * because build sizes the content and button row from it.
                 */
                public StarBuilder setBackground(Drawable drawable) {
                        super.setBackground(drawable);
                        return this;
                }

                public StarBuilder setBackgroundSize(float widht, float height) {
                        super.setBackgroundSize(widht, height);
                        return this;
                }

                /**
                 * askForFeedback swaps this image in place of the feedback dialog's own default
                 * background.
                 */
                public StarBuilder setFeedbackBackground(Drawable drawable) {
                        feedbackBg = new Image(drawable);
                        return this;
                }

                /**
                 * Does nothing unless setFeedbackBackground was called first, so the order of
                 * these two calls matters.
                 */
                public StarBuilder setFeedbackBackgroundSize(float widht, float height) {
                        if (feedbackBg != null) {
                                feedbackBg.setSize(widht, height);
                        }
                        return this;
                }

                /**
                 * askForFeedback adds a listener to the resulting button without a null check, so
                 * this answer must be a String, Drawable or Sprite.
                 */
                public StarBuilder setFeedbackYes(Object answer) {
                        feedbackYes = answer;
                        return this;
                }

                /**
                 * Same rule as setFeedbackYes: askForFeedback adds a listener to the negative
                 * feedback button without checking it exists.
                 */
                public StarBuilder setFeedbackNo(Object answer) {
                        feedbackNo = answer;
                        return this;
                }

                /**
                 * Builds and shows a second dialog with a fresh Builder, so none of the rating
                 * dialog's buttons, listeners or star bar carry over. It receives the fonts chosen
                 * by the caller, which falls back to default BitmapFonts when none were given.
                 */
                protected void askForFeedback(BitmapFont titleFont, BitmapFont messageFont, final Stage stage) {
                        final Builder builder = new Builder();
                        if (feedbackBg != null) {
                                // The feedback image replaces the fresh default background, so
                                // that default texture is disposed first rather than left
                                // unreferenced.
                                builder.defaultBg.dispose();
                                builder.bg = feedbackBg;
                        }
                        if (feedbackTitle != null) {
                                builder.setTitle(feedbackTitle, titleFont);
                        }
                        if (feedbackMsg != null) {
                                builder.setMessage(feedbackMsg, messageFont);
                        }
                        // A Sprite is not a Drawable, so the two image cases need separate
                        // branches.
                        if (feedbackYes != null && feedbackYes instanceof String) {
                                builder.setPositiveButton((String) feedbackYes, messageFont, null);
                        } else if (feedbackYes != null && feedbackYes instanceof Drawable) {
                                builder.setPositiveButton((Drawable) feedbackYes);
                        } else if (feedbackYes != null && feedbackYes instanceof Sprite) {
                                builder.setPositiveButton((Sprite) feedbackYes);
                        }

                        if (feedbackNo != null && feedbackNo instanceof String) {
                                builder.setNegativeButton((String) feedbackNo, messageFont, null);
                        } else if (feedbackNo != null && feedbackNo instanceof Drawable) {
                                builder.setNegativeButton((Drawable) feedbackNo);
                        } else if (feedbackNo != null && feedbackNo instanceof Sprite) {
                                builder.setNegativeButton((Sprite) feedbackNo);
                        }

                        // The listeners are attached after show, to the button fields that build
                        // placed in the dialog. They close over this dialog instance.
                        final MyDialog dialog = builder.build().show(stage);
                        // "Yes" hands the email to the platform and then closes the feedback
                        // dialog.
                        builder.pButton.addListener(new ClickListener() {
                                public void clicked(InputEvent event, float x, float y) {
                                        event.handle();
                                        openEmailApp();
                                        dialog.hide();
                                }

                        });

                        // "No" only closes the dialog. The rating dialog already turned itself off
                        // before this dialog appeared.
                        builder.negButton.addListener(new ClickListener() {

                                public void clicked(InputEvent event, float x, float y) {
                                        event.handle();
                                        dialog.hide();
                                }

                        });
                }

                /**
                 * Call once per app start. Returns true only when the dialog was shown. On Android
                 * and Desktop every call that gets past the package check increments the stored
                 * launch counter, whether or not the dialog appears.
                 */
                public boolean appLaunched(Stage stage, boolean debug) {
                        // Preference names and keys are built from the package name, so a blank
                        // name stops the call before anything is read or stored.
                        if (packageName == null || packageName.length() == 0 || packageName.trim().length() == 0) {
                                return false;
                        }
                        // On any other application type nothing is counted and nothing is shown.
                        if (Gdx.app.getType() == ApplicationType.Android
                                || Gdx.app.getType() == ApplicationType.Desktop) {
                                // Constructing the manager records the first-launch time if none
                                // is stored yet.
                                ConditionManager conditionManager = new ConditionManager();
                                System.out.println("debug : " + debug);
                                // Debug trace: daysToWaitReached(0) is true once the first launch
                                // is recorded, and timesToLaunchReached(0, 1) is true for any
                                // count. So the dialog shows on every launch unless it was turned
                                // off. If it was, the normal check below also fails on showDialog.
                                if (debug && conditionManager.conditionsFulfilled(0, null, 0, 0, 1)) {
                                        showAppRaterDialog(stage);
                                        conditionManager.refreshConditions();

                                        return true;
                                } else if (conditionManager.conditionsFulfilled(daysToWait, timeUnit, timeToWait, timesToLaunch, timesToLaunchInterval)) {
                                        showAppRaterDialog(stage);
                                        conditionManager.refreshConditions();
                                        return true;
                                } else {
                                        // The launch is counted even when the dialog is not due,
                                        // so the interval arithmetic advances on every start.
                                        conditionManager.refreshConditions();
                                        return false;
                                }
                        }
                        return false;
                }

                /**
                 * Skips ConditionManager entirely. It ignores the stored "don't show again" flag,
                 * counts no launch and does not check the package name.
                 */
                public void forceLaunched(final Stage stage) {
                        showAppRaterDialog(stage);
                }

                private void showAppRaterDialog(final Stage stage) {
                        // Each showing adds the default texts and buttons that are missing, installs a
                        // new star bar and builds a new dialog. The rating read in the listener comes
                        // from this actor.
                        showDefault();
                        // Built after showDefault, so the dialog contains the views and star bar
                        // just set.
                        final AppRater dialog = super.build();
                        // A null positive button is possible only when no message font was given
                        // and no image button was set.
                        if (pButton != null) {
                                pButton.addListener(new ClickListener() {
                                        public void clicked(InputEvent event, float x, float y) {
                                                event.handle();
                                                // The actor is the star bar installed by
                                                // showDefault. Without one, the positive button
                                                // falls back to opening the store.
                                                if (actor != null && actor instanceof FiveStarBar) {
                                                        FiveStarBar starBar = (FiveStarBar) actor;
                                                        // The rating is compared with minimumStarRequired,
                                                        // which is 3 unless minimumNumberOfStars changed it.
                                                        if (starBar.getRating() >= minimumStarRequired) {
                                                                openPlayStore(packageName);
                                                        } else {
                                                                // The stage is read from this dialog before
                                                                // dialog.hide() runs further down, so the feedback
                                                                // dialog goes on the same stage.
                                                                if (email != null) {
                                                                        // low rating: ask the user for feedback by email

                                                                        askForFeedback(
                                                                                titleFont == null ? new BitmapFont()
                                                                                        : titleFont,
                                                                                msgFont == null ? new BitmapFont() : msgFont,
                                                                                dialog.getStage());
                                                                }

                                                        }
                                                } else {
                                                        // No star bar to read, so any confirmation is
                                                        // treated as a rating worth sending to the store.
                                                        openPlayStore(packageName);
                                                }
                                                // After the positive button, appLaunched never shows
                                                // the dialog again, whatever the rating was.
                                                new ConditionManager().dontShowDialogAgain();
                                                dialog.hide();
                                        }

                                });
                        }
                        // "Ask me later" only closes the dialog. The flag is left alone, so the
                        // dialog reappears the next time the launch and time conditions hold.
                        if (neuButton != null) {
                                neuButton.addListener(new ClickListener() {

                                        public void clicked(InputEvent event, float x, float y) {
                                                event.handle();
                                                dialog.hide();
                                        }

                                });
                        }
                        // The negative button turns the dialog off for good, like the positive
                        // one, but opens nothing.
                        if (negButton != null) {
                                negButton.addListener(new ClickListener() {

                                        public void clicked(InputEvent event, float x, float y) {
                                                event.handle();
                                                new ConditionManager().dontShowDialogAgain();
                                                dialog.hide();
                                        }

                                });
                        }
                        dialog.show(stage);
                }

                /**
                 * Stores only the text. The label is made in showDefault with the constructor's
                 * title font, so with a null title font this text never appears.
                 */
                public StarBuilder setTitle(String string) {
                        title = string;
                        return this;
                }

                /**
                 * An image title set here is replaced by a label in showDefault whenever a title
                 * font was given.
                 */
                public StarBuilder setTitle(Drawable drawable) {
                        super.setTitle(drawable);
                        return this;
                }

                /**
                 * Same as setTitle(String): the message label is built later in showDefault and
                 * only when a message font exists.
                 */
                public StarBuilder setMessage(String string) {
                        message = string;
                        return this;
                }

                /**
                 * Replaced by a label in showDefault whenever a message font was given.
                 */
                public StarBuilder setMessage(Drawable drawable) {
                        super.setMessage(drawable);
                        return this;
                }

                /**
                 * A null title leaves the feedback dialog without a title row.
                 */
                public StarBuilder setFeedbackTitle(String string) {
                        feedbackTitle = string;
                        return this;
                }

                /**
                 * A null message leaves the feedback dialog without a message row.
                 */
                public StarBuilder setFeedbackMessage(String string) {
                        feedbackMsg = string;
                        return this;
                }

                /**
                 * Sends the feedback request through the platform listener. Without a listener,
                 * pressing "Yes" just closes the feedback dialog.
                 */
                protected void openEmailApp() {
                        if (actionListener != null) {
                                actionListener.sendMail(email, "Feedback " + appName, "");
                        }
                }

                /**
                 * Takes the package name as a parameter; the rating listener passes the builder's
                 * own field.
                 */
                protected void openPlayStore(String packageName) {
                        if (actionListener != null) {
                                actionListener.openStore(packageName);
                        }

                }

                /**
                 * Overridden to return StarBuilder so chained calls keep StarBuilder-only setters.
                 * An image button set here also stops showDefault from adding a text button.
                 */
                public StarBuilder setPositiveButton(Drawable drawable) {
                        pButton = new Image(drawable);
                        buttonCount++;
                        return this;
                }

                /**
                 * Same as setPositiveButton(Drawable), for the negative button.
                 */
                public StarBuilder setNegativeButton(Drawable drawable) {
                        negButton = new Image(drawable);
                        buttonCount++;
                        return this;
                }

                /**
                 * Same as setPositiveButton(Drawable), for the neutral button.
                 */
                public StarBuilder setNeutralButton(Drawable drawable) {
                        neuButton = new Image(drawable);
                        buttonCount++;
                        return this;
                }

                /**
                 * Must be set before the dialog is used, or the store and mail actions do nothing.
                 */
                public StarBuilder setListener(ActionListener actionlistener) {
                        this.actionListener = actionlistener;
                        return this;
                }

                /**
                 * Inner class of StarBuilder so it can read packageName. All its state is in
                 * Preferences, so separate instances created in listeners see the same values.
                 */
                class ConditionManager {
                        /**
                         * The preferences file name and every key are prefixed with packageName,
                         * which keeps each app's counters separate.
                         */
                        public static final String SHARED_PREFERENCES = "_dialog.prefs";
                        public static final String SHARED_PREFERENCES_DAYS = "_dialog.days";
                        public static final String SHARED_PREFERENCES_SHOW = "_dialog.show";
                        public static final String SHARED_PREFERENCES_LAUNCHES = "_dialog.launches";
                        /**
                         * Defaults copied into StarBuilder and Builder fields at construction;
                         * changing them affects new builders only.
                         */
                        public static final int DEFAULT_DAYS_TO_WAIT = 3;
                        public static final int DEFAULT_TIMES_TO_LAUNCH = 5;
                        public static final int DEFAULT_TIMES_TO_LAUNCH_INTERVAL = 2;
                        public static final int DEFAULT_MINIMUM_NUMBER_OF_STARS = 3;

                        /**
                         * Every construction runs setFirstLaunchDay, so the waiting period starts
                         * at the first time any manager was created for this package name.
                         */
                        public ConditionManager() {
                                setFirstLaunchDay();
                        }

                        private void setFirstLaunchDay() {
                                Preferences preferences = Gdx.app.getPreferences(packageName + SHARED_PREFERENCES);
                                long firstDay = preferences.getLong(packageName + SHARED_PREFERENCES_DAYS, -1);
                                // -1 marks "never recorded". flush persists the time at once, so
                                // later checks across restarts measure from this moment.
                                if (firstDay == -1) {
                                        preferences.putLong(packageName + SHARED_PREFERENCES_DAYS,
                                                System.currentTimeMillis()).flush();
                                }
                        }

                        /**
                         * This method checks if all AppRater conditions are fulfilled.
                         * <p>
                         ** Returns true if days passed, times ratio passed, and
                         * user allows. Otherwise it returns false.
                         *
                         * @return a boolean
                         */
                        boolean conditionsFulfilled(int daysToWait, TimeUnit timeUnit, long timeToWait, int timesToLaunch, int timesToLaunchInterval) {
                                // Choose the elapsed-time check by whether a unit is given. Then,
                                // through &&, the launch count and the "show" flag are only read
                                // when the time condition already holds.
                                if (timeUnit != null) {
                                        return timeToWaitReached(timeUnit, timeToWait) && timesToLaunchReached(timesToLaunch, timesToLaunchInterval) && showDialog();
                                } else {
                                        return daysToWaitReached(daysToWait) && timesToLaunchReached(timesToLaunch, timesToLaunchInterval) && showDialog();
                                }
                        }

                        @Deprecated
                        private boolean daysToWaitReached(int daysToWait) {
                                Preferences preferences = Gdx.app.getPreferences(packageName + SHARED_PREFERENCES);
                                long firstDay = preferences.getLong(packageName + SHARED_PREFERENCES_DAYS, -1);
                                // The 24L makes the product long, so large day counts do not
                                // overflow int. Example: 3 days adds 259,200,000 ms to the
                                // first-launch time.
                                return firstDay != -1 && System.currentTimeMillis() >= firstDay + daysToWait * 24L * 60 * 60 * 1000;
                        }

                        private boolean timeToWaitReached(TimeUnit timeUnit, long timeToWait) {
                                Preferences preferences = Gdx.app.getPreferences(packageName + SHARED_PREFERENCES);
                                long firstDay = preferences.getLong(packageName + SHARED_PREFERENCES_DAYS, -1);
                                // TimeUnit.MILLISECONDS.convert turns the wait into milliseconds;
                                // for example (DAYS, 3) gives 259,200,000.
                                return firstDay != -1 && System.currentTimeMillis() >= firstDay + TimeUnit.MILLISECONDS.convert(timeToWait, timeUnit);
                        }

                        private boolean timesToLaunchReached(int timesToLaunch, int timesToLaunchInterval) {
                                Preferences preferences = Gdx.app.getPreferences(packageName + SHARED_PREFERENCES);
                                long launches = preferences.getLong(packageName + SHARED_PREFERENCES_LAUNCHES, 0);
                                // Example with timesToLaunch 5 and interval 2: launches 4 fails
                                // the threshold, 5 passes, 6 gives 1 % 2 = 1 and fails, 7 passes.
                                return launches >= timesToLaunch && (launches - timesToLaunch) % timesToLaunchInterval == 0;
                        }

                        private boolean showDialog() {
                                Preferences preferences = Gdx.app.getPreferences(packageName + SHARED_PREFERENCES);
                                // The default is true, so the dialog may appear until
                                // dontShowDialogAgain stores false.
                                return preferences.getBoolean(packageName + SHARED_PREFERENCES_SHOW, true);
                        }

                        /**
                         * Read-then-write of the launch counter, flushed at once. appLaunched
                         * calls it after the condition check, so the check sees the count from
                         * before this launch.
                         */
                        void refreshConditions() {
                                long numberOfLaunches = Gdx.app.getPreferences(packageName + SHARED_PREFERENCES)
                                    .getLong(packageName + SHARED_PREFERENCES_LAUNCHES, 0);
                                Gdx.app.getPreferences(packageName + SHARED_PREFERENCES)
                                    .putLong(packageName + SHARED_PREFERENCES_LAUNCHES, ++numberOfLaunches).flush();
                        }

                        /**
                         * Once false is stored, showDialog fails and appLaunched never shows the
                         * dialog again. forceLaunched ignores this flag.
                         */
                        void dontShowDialogAgain() {
                                Gdx.app.getPreferences(packageName + SHARED_PREFERENCES)
                                    .putBoolean(packageName + SHARED_PREFERENCES_SHOW, false).flush();
                        }
                }
        }

        /**
         * Holds the views, texts and options for one dialog, and assembles them in build.
         * StarBuilder inherits from it, and askForFeedback uses it directly for the feedback
         * dialog.
         */
        private static class Builder {
                String title = "Rate App", message = "Do you have one moment?\nHow much do you like this App?",
                    positive = "Confirm", negative = "No, sorry", neutral = "Ask me later";

                /**
                 * The rating threshold at or above which the positive button opens the store.
                 */
                int minimumStarRequired = StarBuilder.ConditionManager.DEFAULT_MINIMUM_NUMBER_OF_STARS;
                String email = "feedback@mail.example", feedbackTitle = "Any Suggestions?",
                    feedbackMsg = "We want to improve the App with your help. Do you want to send an email with your suggestions?";
                private BitmapFont titleFont, messageFont;
                /**
                 * dismiss is read by onBackPressed in the built dialog; dismissOnTouchOutSide is
                 * read by the dialog-wide click listener.
                 */
                boolean dismiss = true, dismissOnTouchOutSide = false;

                /**
                 * Incremented by every button setter call, including ones that replace an existing
                 * button.
                 */
                int buttonCount = 0;
                Actor titleView, messageView, pButton, negButton, neuButton;
                /**
                 * Custom content placed in its own centred row between the message and the
                 * buttons. StarBuilder puts its star bar here.
                 */
                Actor actor;
                Image bg;
                /**
                 * Kept so setBackground and askForFeedback can dispose the generated texture when
                 * another background replaces it.
                 */
                Texture defaultBg;

                /**
                 * The default background is a 600x450 solid-colour texture. The pixmap is disposed
                 * once the texture has been created from it, and the texture once another
                 * background replaces it.
                 */
                public Builder() {
                        Pixmap pixmap = new Pixmap(600, 450, Format.RGB565);
                        Color bg_color = Color.valueOf("#107896");
                        pixmap.setBlending(Blending.SourceOver);

                        pixmap.setColor(bg_color);
                        pixmap.fill();

                        // The texture is also stored in defaultBg so it can be disposed later.
                        // After this line the pixmap's pixels live in the texture.
                        Texture texture = defaultBg = new Texture(pixmap);
                        pixmap.dispose();
                        texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
                        bg = new Image(texture);
                }

                /**
                 * Uses a fixed default font colour. The three-argument form takes any colour.
                 */
                Builder setTitle(String string, BitmapFont font) {
                        return setTitle(string, font, Color.valueOf("#ffffff"));
                }

                Builder setTitle(String string, BitmapFont font, Color fontColor) {
                        this.titleFont = font;
                        // Each label gets its own LabelStyle, so setTitleFont later changes only
                        // this label's style.
                        this.titleView = new Label(string, new LabelStyle(font, fontColor));
                        return this;
                }

                Builder setTitle(Sprite sprite) {
                        this.titleView = new Image(sprite);
                        return this;
                }

                Builder setTitle(Drawable drawable) {
                        this.titleView = new Image(drawable);
                        return this;
                }

                /**
                 * Same as setTitle(String, BitmapFont), with the same fixed default colour. The
                 * label wraps, and build gives it the content width.
                 */
                Builder setMessage(String string, BitmapFont font) {
                        return setMessage(string, font, Color.valueOf("#ffffff"));
                }

                Builder setMessage(String string, BitmapFont font, Color fontColor) {
                        this.messageFont = font;
                        this.messageView = new Label(string, new LabelStyle(font, fontColor));
                        ((Label) messageView).setWrap(true);
                        return this;
                }

                Builder setMessage(Sprite sprite) {
                        this.messageView = new Image(sprite);
                        return this;
                }

                Builder setMessage(Drawable drawable) {
                        this.messageView = new Image(drawable);
                        return this;
                }

                /**
                 * Set the Positive Button properties
                 */
                Builder setPositiveButton(String pText, BitmapFont font,
                    ClickListener listener) {
                        // The style has no up, down or checked drawables, so the button is drawn
                        // as text only.
                        return setPositiveButton(pText, font, Color.valueOf("#ffffff"), null, null, null, listener);
                }

                Builder setPositiveButton(String pText, BitmapFont font,
                    Color fontColor, ClickListener listener) {
                        return setPositiveButton(pText, font, fontColor, null, null, null, listener);
                }

                Builder setPositiveButton(String pText, BitmapFont font,
                    Color fontColor, Drawable up, Drawable down, Drawable checked,
                    ClickListener listener) {
                        TextButtonStyle buttonStyle = new TextButtonStyle(up, down, checked, font);
                        buttonStyle.fontColor = fontColor;
                        return setPositiveButton(pText, buttonStyle, listener);
                }

                /**
                 * Every positive-button variant ends here or in the image setters. The listener is
                 * optional because StarBuilder attaches its own after build.
                 */
                Builder setPositiveButton(String pText, TextButtonStyle pStyles,
                    ClickListener listener) {
                        pButton = new TextButton(pText, pStyles);
                        buttonCount++;
                        if (listener != null) {
                                pButton.addListener(listener);
                        }
                        return this;
                }

                Builder setPositiveButton(Sprite sprite) {
                        pButton = new Image(sprite);
                        buttonCount++;
                        return this;
                }

                Builder setPositiveButton(Drawable drawable) {
                        pButton = new Image(drawable);
                        buttonCount++;
                        return this;
                }

                Builder setNegativeButton(Sprite sprite) {
                        negButton = new Image(sprite);
                        buttonCount++;
                        return this;
                }

                Builder setNegativeButton(Drawable drawable) {
                        negButton = new Image(drawable);
                        buttonCount++;
                        return this;
                }

                /**
                 * The actor is not copied; it is placed directly into the content table at build
                 * time.
                 */
                Builder setCustom(Actor actor) {
                        this.actor = actor;
                        return this;
                }

                /**
                 * Set the Negative Button properties
                 */
                Builder setNegativeButton(String nText, BitmapFont font,
                    ClickListener listener) {
                        // Text-only negative button in the default colour, like the positive
                        // variant.
                        return setNegativeButton(nText, font, Color.valueOf("#ffffff"), null, null, null, listener);
                }

                Builder setNegativeButton(String nText, BitmapFont font,
                    Color fontColor, ClickListener listener) {
                        return setNegativeButton(nText, font, fontColor, null, null, null, listener);
                }

                Builder setNegativeButton(String nText, BitmapFont font,
                    Color fontColor, Drawable up, Drawable down, Drawable checked,
                    ClickListener listener) {
                        TextButtonStyle buttonStyle = new TextButtonStyle(up, down, checked, font);
                        buttonStyle.fontColor = fontColor;
                        return setNegativeButton(nText, buttonStyle, listener);
                }

                /**
                 * Final step for text negative buttons; replaces any earlier negative button.
                 */
                Builder setNegativeButton(String nText, TextButtonStyle nStyle,
                    ClickListener listener) {
                        this.negButton = new TextButton(nText, nStyle);
                        buttonCount++;
                        if (listener != null) {
                                this.negButton.addListener(listener);
                        }
                        return this;
                }

                /**
                 * Set the Neutral Button properties
                 */
                Builder setNeutralButton(String neuText, BitmapFont font,
                    ClickListener listener) {
                        // Text-only neutral button in the default colour.
                        return setNeutralButton(neuText, font, Color.valueOf("#ffffff"), null, null, null, listener);
                }

                Builder setNeutralButton(String neuText, BitmapFont font,
                    Color fontColor, ClickListener listener) {
                        return setNeutralButton(neuText, font, fontColor, null, null, null, listener);
                }

                Builder setNeutralButton(String neuText, BitmapFont font,
                    Color fontColor, Drawable up, Drawable down, Drawable checked,
                    ClickListener listener) {
                        TextButtonStyle buttonStyle = new TextButtonStyle(up, down, checked, font);
                        buttonStyle.fontColor = fontColor;
                        return setNeutralButton(neuText, buttonStyle, listener);
                }

                /**
                 * Final step for text neutral buttons; replaces any earlier neutral button.
                 */
                Builder setNeutralButton(String neuText, TextButtonStyle nStyle,
                    ClickListener listener) {
                        this.neuButton = new TextButton(neuText, nStyle);
                        buttonCount++;
                        if (listener != null) {
                                this.neuButton.addListener(listener);
                        }
                        return this;
                }

                /**
                 * Set the whether the AppRater can be dismissed on back pressed.
                 * Default is true.
                 */
                public Builder setDismissOnBackPressed(boolean dismiss) {
                        this.dismiss = dismiss;
                        return this;
                }

                /**
                 * Set the whether the AppRater can be dismissed on touch out side.
                 * Default is false.
                 */
                public Builder setDismissOnTouchOutSide(boolean dismissOnTouchOutSide) {
                        this.dismissOnTouchOutSide = dismissOnTouchOutSide;
                        return this;
                }

                /**
                 * Tints the current background image. A background set afterwards is a new Image
                 * without this tint.
                 */
                Builder setBackgroundColor(Color bgColor) {
                        if (bg != null) {
                                bg.setColor(bgColor);
                        }
                        return this;
                }

                /**
                 * Must run before build, because the content size and button row width are taken
                 * from the background size at that moment.
                 */
                Builder setBackgroundSize(float widht, float height) {
                        if (bg != null) {
                                bg.setSize(widht, height);
                        }
                        return this;
                }

                /**
                 * Set the Background properties with a Sprite
                 *
                 * @param dismissOnTouchOutSide - close the dialog when touched out
                 *                side the image Background
                 * @return this builder
                 */
                public Builder setBackground(Sprite texture, boolean dismissOnTouchOutSide) {
                        // The default texture is disposed because the sprite image replaces it.
                        // The image takes the sprite's colour and size, so the dialog layout
                        // follows the sprite.
                        this.dismissOnTouchOutSide = dismissOnTouchOutSide;
                        defaultBg.dispose();
                        bg = new Image(texture);
                        bg.setColor(texture.getColor());
                        bg.setSize(texture.getWidth(), texture.getHeight());
                        return this;
                }

                /**
                 * Set the Background properties with a Drawable
                 *
                 * @return this builder
                 */
                public Builder setBackground(Drawable drawable) {
                        // Same replacement as the Sprite form, but keeps the drawable's own size
                        // and the current dismissOnTouchOutSide setting.
                        defaultBg.dispose();
                        bg = new Image(drawable);
                        return this;
                }

                /**
                 * Creates a new dialog from the current fields each time. The views are reused,
                 * not copied, so they belong to the latest dialog built.
                 */
                AppRater build() {
                        // Back presses close the dialog only while dismiss is true; show and hide
                        // pass straight through to MyDialog.
                        final AppRater dialog = new AppRater() {
                                LudoGame game = (LudoGame) Gdx.app.getApplicationListener();

                                protected void onBackPressed() {
                                        if (Builder.this.dismiss) {
                                                hide();
                                        }
                                }

                                public MyDialog show(Stage stage, Action action) {
                                        return super.show(stage, action);
                                }

                                public void hide(Action action) {
                                        super.hide(action);
                                }
                        };

                        Table content = new Table();

                        if (bg != null) {
                                // The content is 95% of the background: the default 600x450
                                // background gives a 570x427.5 table.
                                content.setSize(bg.getWidth() * 0.95f, bg.getHeight() * 0.95f);
                                bg.setPosition(dialog.getWidth() / 2, dialog.getHeight() / 2, Align.center);
                                // Added first, so scene2d draws it beneath the content and buttons
                                // added later.
                                dialog.addActor(bg);
                        }

                        // Listens on the whole dialog and marks every click handled. It only
                        // closes the dialog for clicks outside the background.
                        dialog.addListener(new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x, float y) {
                                        event.handle();
                                        // x and y are in the dialog's local coordinates, the same
                                        // space as bg's position, because bg is a direct child of
                                        // the dialog.
                                        if (dismissOnTouchOutSide && bg != null && (x < bg.getX() || x > bg.getRight() || y < bg.getY() || y > bg.getTop())) {
                                                dialog.hide();
                                        }
                                }
                        });
                        if (titleView != null) {
                                // The title row spans the full content width, so a wrapping label
                                // has a width to wrap against.
                                content.add(titleView).width(content.getWidth()).fill().row();
                        }
                        if (messageView != null) {
                                // The 10-unit gap is added only when a title row sits above the
                                // message.
                                content.add(messageView).width(content.getWidth()).fill()
                                    .padTop(titleView == null ? 0 : 10).row();
                        }

                        if (actor != null) {
                                content.add(actor).align(Align.center).row();
                        }
                        // The buttons go in a separate table placed directly on the dialog, not
                        // inside the content table, so their position is set by hand below.
                        if(pButton != null || negButton != null || neuButton != null ) {
                                Table buttons = new Table();
                                buttons.align(Align.center);
                                // Uses the background width without a null check, so a dialog with
                                // buttons needs a background.
                                buttons.setWidth(bg.getWidth()*0.95f);
                                float padding = 5f, h = 70;
                                float buttonWidth = (buttons.getWidth() - (buttonCount * padding * 2)) / buttonCount;
                                // Cells are added left to right as negative, neutral, positive;
                                // each expands to share the row.
                                if (negButton != null) {
                                        buttons.add(negButton).height(negButton.getHeight()).expandX().pad(padding);
                                        h = negButton.getHeight();
                                }
                                if (neuButton != null) {
                                        buttons.add(neuButton).height(neuButton.getHeight()).expandX().pad(padding);
                                        h = neuButton.getHeight();
                                }
                                if (pButton != null) {
                                        Cell<Actor> buttonCell = buttons.add(pButton).height(pButton.getHeight()).expandX().pad(padding);
                                        h = pButton.getHeight();
                                        // A positive button on its own is pushed to the right
                                        // edge, both in its cell and, further down, in the table.
                                        if (neuButton == null && negButton == null) {
                                                buttonCell.align(Align.right);
                                        }
                                }
                                // Sets the row's centre height from the last button added.
                                // Example: a 70-unit-high button on a background at y 100 gives a
                                // centre at 150, so the button's bottom sits 15 units above the
                                // background's bottom.
                                buttons.setPosition(360f, bg.getY() + 15 + (h / 2), Align.center);
                                dialog.addActor(buttons);
                                if (neuButton == null && negButton == null) {
                                        buttons.align(Align.right);
                                }
                        }
                        
                        // The content is centred on the dialog like the background, and added last
                        // so it draws above both the background and the button row.
                        content.setPosition(dialog.getWidth() / 2, dialog.getHeight() / 2, Align.center);
                        dialog.addActor(content);
                        return dialog;
                }

                /**
                 * Changes the font in the styles of views that already exist, so it only affects
                 * labels and text buttons created before the call.
                 */
                protected Builder setMessageFont(BitmapFont messageFont) {
                        this.messageFont = messageFont;
                        if (messageView != null && messageView instanceof Label) {
                                ((Label) messageView).getStyle().font = messageFont;
                        }
                        if (pButton != null && pButton instanceof TextButton) {
                                ((TextButton) pButton).getStyle().font = this.messageFont;
                        }
                        if (negButton != null && negButton instanceof TextButton) {
                                ((TextButton) negButton).getStyle().font = this.messageFont;
                        }
                        if (neuButton != null && neuButton instanceof TextButton) {
                                ((TextButton) neuButton).getStyle().font = this.messageFont;
                        }
                        return this;
                }

                /**
                 * Only a title that is already a Label gets the new font; image titles are left as
                 * they are.
                 */
                protected Builder setTitleFont(BitmapFont titleFont) {
                        this.titleFont = titleFont;
                        if (titleView != null && titleView instanceof Label) {
                                ((Label) titleView).getStyle().font = titleFont;
                        }
                        return this;
                }
        }
        
}
