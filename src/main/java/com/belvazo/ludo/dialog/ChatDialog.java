/*
 * Builds a chat picker with two parts: a background bubble that is flipped and placed according to
 * the player colour, and a scrollable grid of preset phrases. The constructor must call initChatBg
 * before initChatData, because the phrase table is placed relative to bg. Tapping a phrase passes
 * its text to game.pushMessage and closes the dialog. Tapping outside the table also closes it.
 */
package com.belvazo.ludo.dialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.model.Node.NodeColor;

public class ChatDialog extends MyDialog{

	private Image bg;
	private LudoGame game;
	private Table table;

	public ChatDialog(LudoGame game, NodeColor color) {
		super(game.fb46, Color.WHITE);
		this.game = game;
		setBackgroundAlpha(0.4f);
		// Order matters here: initChatData reads bg.getX() and bg.getY(), so bg must already exist
		// and be positioned.
		initChatBg(color);
		initChatData(color);
	}

	/**
	 * Field initializers run before the rest of the constructor body, so this array is filled
	 * before addText reads it.
	 */
	private String[] texts = {"Hahaha", "Hold", "Dn't gve up", "Well played","Lucky you", "Play fast",
			"fast fast", "Oops!", "Hello!", "Awesome", "Hi", "Nice Move","My day", "Good game", "dont kill", "hmmm", "Thanks"};
	
	@Override
	protected void onBackPressed() {
		hide();
	}

	private void initChatData(NodeColor color) {
		int offsetX =40;
		table = new Table();
		table.align(Align.top);
		addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				event.handle();
				// Clicks with a negative local x or y are ignored. Any other click outside the
				// table rectangle closes the dialog. The table's coordinates are in the same
				// parent space as x and y.
				if(x>=0 && y>=0 && (x<table.getX() || x>table.getRight() || y<table.getY() || y>table.getTop())){
					onBackPressed();
				}
			}
		});
		table.setSize(420, 145);
		// RED and BLUE inset the table by 40, and GREEN and ORANGE inset it by 15. For example,
		// RED's bubble sits at (62, 1050), so its table sits at (102, 1065).
		if(color == NodeColor.RED || color == NodeColor.GREEN){
			table.setPosition(bg.getX()+(color==NodeColor.RED ? offsetX:15), bg.getY()+15);
		}else {
			table.setPosition(bg.getX()+(color==NodeColor.BLUE ? offsetX:15), bg.getY()+15);
		}
		addActor(table);

		Table t = new Table();
		t.align(Align.top);
		ScrollPane pane = new ScrollPane(t);
		// The pane keeps the table's 420 width and 145 height, so phrases beyond that height
		// scroll instead of growing the dialog.
		table.add(pane).width(table.getWidth()).height(145);
		table.row();
		addText(t);
	}

	private void addText(Table t) {
		LabelStyle style = new LabelStyle(game.ar21, Color.WHITE);
		style.background = game.skin.getDrawable("chat_text_bg");
		for(int i=0; i<texts.length; i++){
			Label l = new Label(texts[i],style);
			l.setAlignment(Align.center);
			l.setWrap(true);
			// The label's name holds its phrase, and the click handler below reads the phrase back
			// through getName.
			l.setName(texts[i]);
			t.add(l).pad(5).width(130).height(30);
			// A row break after every third label gives a three-column grid. With 17 phrases that
			// makes five full rows and a last row of two.
			if( (i+1) % 3 == 0)
				t.row();
		}

		t.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				event.handle();
				Actor target = event.getTarget();
				if(target instanceof Label){
					String name = target.getName();
					// Only a Label with a name longer than one character is sent. A click that
					// lands elsewhere in the grid sends nothing.
					if(name != null && name.length()>1){
						game.pushMessage(name);
					}
				}
				// The dialog hides on every click in the grid, whether or not a phrase was sent.
				hide();
			}
		});

	}

	private void initChatBg(NodeColor color) {
		Sprite s = new Sprite(game.skin.getSprite("chat_bg"));
		switch (color) {
		case BLUE:
			// flip(false, false) leaves the sprite unchanged, so BLUE uses the sprite as it is.
			// The other colours mirror it on one or both axes to match their corner.
			s.flip(false, false);
			break;

		case RED:
			s.flip(false, true);
			break;

		case GREEN:
			s.flip(true, true);
			break;

		case ORANGE:
			s.flip(true, false);
			break;
		}
		bg = new Image(s);
		changeBgPosition(color);
		addActor(bg);
	}

	private void drawBackground(Batch batch, ShapeRenderer shapeRenderer, float parentAlpha) {
		batch.end();
		Gdx.gl.glEnable(Gdx.gl.GL_BLEND);
		Gdx.gl.glBlendFunc(Gdx.gl.GL_SRC_ALPHA, Gdx.gl.GL_ONE_MINUS_SRC_ALPHA);
		shapeRenderer.setProjectionMatrix(game.camera.combined);
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.setColor(Color.BLACK);
		shapeRenderer.getColor().a = Math.min(parentAlpha, 0.3f);
		shapeRenderer.rect(getX(), getX(), 720, 1280);
		shapeRenderer.end();
		batch.begin();
	}

	/**
	 * These positions pair with the flips above: RED and BLUE share x 62, GREEN and ORANGE share x
	 * 155, and the bottom pair sits at y 155 while the top pair sits at y 1050.
	 */
	private void changeBgPosition(NodeColor color) {
		switch (color) {
		case BLUE:
			bg.setPosition(62, 155);
			break;

		case RED:
			bg.setPosition(62, 1050);
			break;

		case GREEN:
			bg.setPosition(155, 1050);
			break;

		case ORANGE:
			bg.setPosition(155, 155);
			break;
		}
	}
}
