/*
 * Shows a coloured strip of six dice faces numbered 1 to 6 near (x, y). Faces missing from
 * possibleValues are dimmed and cannot be tapped. Tapping an enabled face reports its number, and
 * tapping anywhere off the strip reports 0. The isCalled flag means the listener is notified at
 * most once per dialog.
 */
package com.belvazo.ludo.dialog;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.model.Node.NodeColor;

import java.util.ArrayList;

public class DicePickerDialog extends MyDialog{

	public interface DicePickerListener{
		void onDiceSelected(int value);
	}

	private boolean isCalled;

	public DicePickerDialog(final LudoGame game, NodeColor color, ArrayList<Integer> possibleValues, float x, float y, final DicePickerListener listener) {
		super(game.ar21, Color.WHITE);

		// This invisible actor is 720 by 1280 and centred on (360, 640), so it sits at the origin.
		// Its local click coordinates therefore match the table's parent coordinates in the
		// outside-tap test.
		Actor bg = new Actor();
		bg.setSize(720, 1280);
		bg.setPosition(360, 640, Align.center);
		addActor(bg);

		final Table table = new Table();
		table.setSize(380, 87);

		String suffix = "";
		switch (color) {
		case RED:
			table.setBackground(game.skin.getDrawable("strip_red"));
			// The suffix selects the face drawables, for example "3r" for red. BLUE keeps the
			// empty suffix and uses the bare names "1" to "6".
			suffix = "r";
			break;

		case GREEN:
			table.setBackground(game.skin.getDrawable("strip_green"));
			suffix = "g";
			break;

		case BLUE:
			table.setBackground(game.skin.getDrawable("strip_blue"));
			break;

		case ORANGE:
			table.setBackground(game.skin.getDrawable("strip_yellow"));
			suffix = "o";
			break;
		}

		Image img;
		for (int i=1; i<7; i++) {
			img = new Image(game.skin.getDrawable(i+suffix));
			img.setUserObject(i);
			// When possibleValues is null, every face is dimmed to half alpha and made
			// untouchable.
			if(possibleValues == null || !possibleValues.contains(i)){
				img.setTouchable(null);
				img.getColor().a = 0.5f;
			}
			table.add(img).padLeft(5).padRight(5).padBottom(15);
		}

		isCalled = false;
		// This clamps the strip's centre so the 380-wide strip stays on screen. An x of 100
		// becomes 190, and an x of 600 becomes 720 - 190 - 20 = 510.
		if(x < table.getWidth()/2f)
			x = table.getWidth()/2f;
		else if(x > 700 - table.getWidth()/2f)
			x = 720 - (table.getWidth()/2f)-20;

			table.setPosition(x, y, Align.center);
			addActor(table);

			bg.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y) {
				event.handle();
				Vector3 v = new Vector3();
				v.x = x;
				v.y = y;
				if(v.x<table.getX() || v.x>table.getX()+table.getWidth() || v.y<table.getY() || v.y>table.getY()+table.getHeight()){
					// An outside tap reports 0 only if no value has been reported yet. The dialog
					// hides either way.
					if(listener != null && !isCalled){
						isCalled = true;
						listener.onDiceSelected(0);
					}
					hide();
				}
			}});

			table.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				event.handle();
				hide();
				if(listener != null && !isCalled){
					isCalled = true;
					// The target's user object is the face number stored on the image above, and
					// only enabled faces can be the target of a tap.
					listener.onDiceSelected((Integer) event.getTarget().getUserObject());
				}
			}});
	}
}
