/*
 * Builds a modal dialog where each player picks a board color and, in multiplayer mode, edits a
 * name, then confirms. The constructor creates either one single-player panel on the dialog itself
 * or three overlaid 720x1280 tables for two, three and four players, each filled by initTable.
 * Only one of the three is visible at a time, and the count buttons switch between them. Color and
 * name choices are written straight into LudoGame and read back each frame to highlight the chosen
 * swatch. The confirm button checks for repeated colors across players; if there are none, it
 * hides the dialog and reports the player count to the SelectionListener.
 */
package com.belvazo.ludo.dialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.sound.SoundManager;

import java.util.ArrayList;

/**
 * Colors are identified by the strings blue, red, green and orange, which are passed to
 * LudoGame.setSelectedColor and compared against getSelectedColor.
 */
public class SelectColorDialog extends MyDialog {
    private LudoGame game;
    private Table table2;
    private Table table3;
    /**
     * All three variant tables stay null in single-player mode, and the confirm handler relies on
     * that to fall through to a count of one.
     */
    private Table table4;
    private SelectionListener listener;
    /**
     * Color names to leave out of every row; null shows all four swatches.
     */
    private ArrayList<String> alreadySelected;

    /**
     * Called only after a confirm that passes the duplicate check, with 1 to 4; closing with back
     * does not call it.
     */
    public interface SelectionListener {
        public void onSelectionDone(int playerCount);
    }

    public SelectColorDialog(final LudoGame game, int noPlayer, SelectionListener listener) {
        // Delegates with no excluded colors.
        this(game, noPlayer, null, listener);
    }

    public SelectColorDialog(final LudoGame game, int noPlayer, ArrayList<String> alreadySelected, SelectionListener listener) {
        super(game.ar21, Color.WHITE);
        this.game = game;
        this.listener = listener;
        this.alreadySelected = alreadySelected;
        // Any value other than 1 builds the multiplayer layout, and that layout always starts on
        // the two-player variant whatever noPlayer was.
        if (noPlayer == 1) {
            Image image = new Image(game.skin.getDrawable("single-player--selection-board"));
            image.setHeight(330);
            image.setPosition(360, 640, Align.center);
            addActor(image);
            initTable(this, 1, image);
        } else {
        /*
         *  2 Player
         */
            table2 = new Table();
            // Each variant covers the whole 720x1280 layout, so the three overlay exactly and
            // visibility alone decides which one shows.
            table2.setSize(720, 1280);
            Image image = new Image(game.skin.getDrawable("4-player-box"));
            // Box heights of 470, 580 and 680 grow with the number of name rows; initTable places
            // the title, count buttons and confirm button relative to this image.
            image.setHeight(470);
            image.setPosition(360, 640, Align.center);
            table2.addActor(image);
            addActor(table2);
            // table3 and table4 are still null here, but the count-button listeners created inside
            // read those fields only when clicked, and by then the constructor has assigned them.
            initTable(table2, 2, image);

        /*
         *  3 Player
         */
            table3 = new Table();
            table3.setSize(720, 1280);

            image = new Image(game.skin.getDrawable("4-player-box"));
            image.setHeight(580);
            image.setPosition(360, 640, Align.center);
            table3.addActor(image);
            addActor(table3);
            initTable(table3, 3, image);
         /*
         *  4 Player
         */
            table4 = new Table();
            table4.setSize(720, 1280);

            image = new Image(game.skin.getDrawable("4-player-box"));
            image.setHeight(680);
            image.setPosition(360, 640, Align.center);
            table4.addActor(image);
            addActor(table4);
            initTable(table4, 4, image);

            table2.setVisible(true);
            table3.setVisible(false);
            table4.setVisible(false);
        }
    }

    /**
     * Fills container: this dialog, table2, table3 or table4.
     */
    private void initTable(Table container, final int noPlayer, final Image bg) {
        // Holds one row per player: a name field (multiplayer only), followed by each swatch not
        // excluded by alreadySelected.
        Table table = new Table();
        table.setPosition(360, 640, Align.center);
        container.addActor(table);
        table.align(Align.center);

        //----------Title------------
        Image image = new Image(game.skin.getDrawable("select_color"));
        // Puts the title's center 30 units plus its own height below the top of the box.
        image.setPosition(360, bg.getY() + bg.getHeight() - 30 - image.getHeight(), Align.center);
        container.addActor(image);

        TextField.TextFieldStyle nameFieldStyle = new TextField.TextFieldStyle(game.s34, Color.WHITE,
                game.skin.getDrawable("cursor"), null, game.skin.getDrawable("name-box"));
        // Inner padding keeps the typed text off the edges of the name-box background.
        nameFieldStyle.background.setLeftWidth(10);
        nameFieldStyle.background.setRightWidth(10);
        final Drawable drawable = game.skin.getDrawable("select");

        for (int index = 0; index < noPlayer; index++) {
            final int p = index + 1;
            if (noPlayer != 1) {
                final TextField nameField = new TextField(game.getPlayerName(p), nameFieldStyle);

                nameField.setMaxLength(12);
                // Player 1's field is disabled, so only players 2 and up can be renamed.
                if (p != 1) {
                    nameField.setTextFieldListener(new TextField.TextFieldListener() {
                        @Override
                        public void keyTyped(TextField textField, char c) {
                            // Stores the trimmed text, then redisplays it with two leading spaces
                            // and moves the cursor to the end; because the stored name is trimmed,
                            // the padding is never saved.
                            game.setPlayerName(p, textField.getText().trim());
                            textField.setText("  " + game.getPlayerName(p));
                            textField.setCursorPosition(textField.getText().length());
                        }
                    });
                    nameField.addListener(new FocusListener() {
                        @Override
                        public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                            event.handle();
                            // When focus leaves an empty field, both the field and the stored name
                            // fall back to "Player p", e.g. "Player 3" for the third row.
                            if (focused == false) {
                                TextField t = (TextField) actor;
                                if (t.getText().trim().length() == 0) {
                                    t.setText("Player " + p);
                                    game.setPlayerName(p, "Player " + p);
                                }

                            }
                        }
                    });
                } else {
                    nameField.setDisabled(true);
                }
                table.add(nameField).width(230).padRight(40);
            }
            // A color listed in alreadySelected gets no swatch in any row.
            if (alreadySelected == null || alreadySelected.contains("blue") == false) {
                Image blue = new Image(game.skin.getDrawable("blueB")) {
                    @Override
                    public void draw(Batch batch, float parentAlpha) {
                        // The highlight is drawn before the swatch, so it sits behind it,
                        // stretched 10 units below and 20 above. The check reads the color stored
                        // in game on every draw, so the highlight follows a change made from
                        // anywhere.
                        if (game.getSelectedColor(p).equals("blue")) {
                            drawable.draw(batch, this.getX(), this.getY() - 10, this.getWidth(), this.getHeight() + 30);
                        }
                        super.draw(batch, parentAlpha);
                    }
                };

                // The user object encodes row and color as "player/color", e.g. "2/blue", which
                // the table's click listener splits to call setSelectedColor.
                blue.setUserObject(p + "/blue");
                table.add(blue).width(70).height(72).padRight(5);
            }
            if (alreadySelected == null || alreadySelected.contains("red") == false) {
                Image red = new Image(game.skin.getDrawable("redB")) {
                    @Override
                    public void draw(Batch batch, float parentAlpha) {
                        if (game.getSelectedColor(p).equals("red")) {
                            drawable.draw(batch, this.getX(), this.getY() - 10, this.getWidth(), this.getHeight() + 30);
                        }
                        super.draw(batch, parentAlpha);
                    }
                };

                red.setUserObject(p + "/red");
                table.add(red).width(70).height(72).padRight(5);
            }

            if (alreadySelected == null || alreadySelected.contains("green") == false) {
                Image green = new Image(game.skin.getDrawable("green-color")) {
                    @Override
                    public void draw(Batch batch, float parentAlpha) {
                        if (game.getSelectedColor(p).equals("green")) {
                            drawable.draw(batch, this.getX(), this.getY() - 10, this.getWidth(), this.getHeight() + 30);
                        }
                        super.draw(batch, parentAlpha);
                    }
                };

                green.setUserObject(p + "/green");
                table.add(green).width(70).height(72).padRight(5);
            }
            if (alreadySelected == null || alreadySelected.contains("orange") == false) {
                Image yellow = new Image(game.skin.getDrawable("orangeB")) {
                    @Override
                    public void draw(Batch batch, float parentAlpha) {
                        if (game.getSelectedColor(p).equals("orange")) {
                            drawable.draw(batch, this.getX(), this.getY() - 10, this.getWidth(), this.getHeight() + 30);
                        }
                        super.draw(batch, parentAlpha);
                    }
                };

                yellow.setUserObject(p + "/orange");
                table.add(yellow).width(70).height(72).padRight(5);
            }
            table.row();
            // This second row() call applies a 40-unit top padding to the next player's row.
            table.row().padTop(40);
        }
        // A single listener on the table handles clicks on every swatch and name field by checking
        // the event target.
        table.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                SoundManager.click();
                game.animate(event.getTarget(), null);
                // Splitting "3/red" gives player 3 and color red. Clicking an enabled name field
                // instead clears it, and the focus listener restores the default name if it is
                // left empty.
                if (event.getTarget() instanceof Image) {
                    String[] split = event.getTarget().getUserObject().toString().split("/");
                    game.setSelectedColor(Integer.parseInt(split[0]), split[1]);
                } else if (event.getTarget() instanceof TextField && ((TextField) event.getTarget()).isDisabled() == false) {
                    ((TextField) event.getTarget()).setText("");
                }
            }
        });
        // Count buttons appear only in multiplayer variants. The button matching this variant uses
        // the plain drawable and the others use the "A" drawable, so each table marks its own
        // count.
        if (noPlayer > 1) {
            // The buttons sit 30 units above the box top, at x 160, 360 and 560.
            int y = (int) (bg.getTop() + 30);
            Image player = new Image(noPlayer == 2 ? game.skin.getDrawable("2player") : game.skin.getDrawable("2playerA"));
            player.setPosition(160, y, Align.center);
            container.addActor(player);
            player.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();
                    SoundManager.click();
                    game.animate(event.getTarget(), new Runnable() {
                        @Override
                        public void run() {
                            // Shows only the two-player variant; the other two buttons do the same
                            // for three and four.
                            SelectColorDialog.this.table2.setVisible(true);
                            table3.setVisible(false);
                            table4.setVisible(false);
                        }
                    });
                }
            });

            player = new Image(noPlayer == 3 ? game.skin.getDrawable("3-player") : game.skin.getDrawable("3-playerA"));
            player.setPosition(360, y, Align.center);
            container.addActor(player);
            player.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();
                    SoundManager.click();
                    game.animate(event.getTarget(), new Runnable() {
                        @Override
                        public void run() {
                            SelectColorDialog.this.table2.setVisible(false);
                            table3.setVisible(true);
                            table4.setVisible(false);
                        }
                    });

                }
            });

            player = new Image(noPlayer == 4 ? game.skin.getDrawable("4player") : game.skin.getDrawable("4playerA"));
            player.setPosition(560, y, Align.center);
            container.addActor(player);
            player.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();
                    SoundManager.click();
                    game.animate(event.getTarget(), new Runnable() {
                        @Override
                        public void run() {
                            SelectColorDialog.this.table2.setVisible(false);
                            table3.setVisible(false);
                            table4.setVisible(true);
                        }
                    });
                }
            });

        }

        Image letsGo = new Image(game.skin.getDrawable("letsGo"));
        // The confirm button sits 40 units above the box bottom in single-player mode and 20
        // otherwise.
        letsGo.setPosition(360, (noPlayer == 1 ? 40 : 20) + bg.getY(), Align.center);

        container.addActor(letsGo);
        letsGo.addListener(new ClickListener() {
            // Reused across clicks and cleared at the start of each check.
            ArrayList<String> list = new ArrayList<String>();

            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                SoundManager.click();
                game.animate(event.getTarget(), new Runnable() {
                    @Override
                    public void run() {
                        list.clear();
                        // Player 1's color always enters the list. Each later player's color is
                        // added only if it is not already present, with one toast for each clash.
                        // The dialog closes only when the list size equals the player count; for
                        // example, blue, red, blue for three players leaves two entries, so the
                        // dialog stays open.
                        list.add(game.getSelectedColor(1));
                        // The visible table decides the count, not the container this button
                        // belongs to; table2 is null in single-player mode, so that case reaches
                        // the final branch.
                        if (SelectColorDialog.this.table2 != null && SelectColorDialog.this.table2.isVisible()) {
                            if (list.contains(game.getSelectedColor(2))) {
                                game.showToast("Two or more player can't have same color.");
                            } else {
                                list.add(game.getSelectedColor(2));
                            }

                            if (list.size() == 2) {
                                hide();
                                if (listener != null) {
                                    listener.onSelectionDone(2);
                                }
                            }
                        } else if (table3 != null && table3.isVisible()) {
                            if (list.contains(game.getSelectedColor(2))) {
                                game.showToast("Two or more player can't have same color.");
                            } else {
                                list.add(game.getSelectedColor(2));
                            }
                            if (list.contains(game.getSelectedColor(3))) {
                                game.showToast("Two or more player can't have same color.");
                            } else {
                                list.add(game.getSelectedColor(3));
                            }

                            if (list.size() == 3) {
                                hide();
                                if (listener != null) {
                                    listener.onSelectionDone(3);
                                }
                            }
                        } else if (table4 != null && table4.isVisible()) {
                            if (list.contains(game.getSelectedColor(2))) {
                                game.showToast("Two or more player can't have same color.");
                            } else {
                                list.add(game.getSelectedColor(2));
                            }
                            if (list.contains(game.getSelectedColor(3))) {
                                game.showToast("Two or more player can't have same color.");
                            } else {
                                list.add(game.getSelectedColor(3));
                            }
                            if (list.contains(game.getSelectedColor(4))) {
                                game.showToast("Two or more player can't have same color.");
                            } else {
                                list.add(game.getSelectedColor(4));
                            }

                            if (list.size() == 4) {
                                hide();
                                if (listener != null) {
                                    listener.onSelectionDone(4);
                                }
                            }
                        } else {
                            // Single-player confirms without any duplicate check.
                            hide();
                            if (listener != null) {
                                listener.onSelectionDone(1);
                            }
                        }

                    }
                });
            }
        });
    }

    @Override
    protected void onBackPressed() {
        SoundManager.click();
        hide();
    }

    @Override
    public MyDialog show(Stage stage, Action action) {
        // Starts fully transparent and fades in over half a second; the action passed in is not
        // used.
        getColor().a = 0;
        return super.show(stage, Actions.alpha(1, 0.5f));
    }

    @Override
    public void hide(Action action) {
        // Always fades out over half a second in place of the action passed in.
        super.hide(Actions.alpha(0, 0.5f));
    }

    private void drawBackground(Batch batch, ShapeRenderer shapeRenderer, float parentAlpha) {
        // The batch is ended because ShapeRenderer and the batch cannot draw at the same time,
        // then restarted for the caller.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(game.camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.BLACK);
        // Alpha is capped at 0.7 so the overlay dims what lies behind without hiding it, and it
        // drops further when parentAlpha is lower during a fade.
        shapeRenderer.getColor().a = Math.min(parentAlpha, .7f);
        shapeRenderer.rect(getX(), getX(), 720, 1280);
        shapeRenderer.end();
        batch.begin();
    }

}
