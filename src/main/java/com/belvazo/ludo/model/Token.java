/*
 * Draws one player piece as a sprite that carries its color, the node it stands on, a glow that
 * moves and scales with it, and a footprint marker. update flips the enable flag that
 * Node.drawTokens reads to make the glow blink, and updateFootPrintPosition fades the footprint
 * out and then shows it again under the token.
 */
package com.belvazo.ludo.model;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.belvazo.ludo.utils.SpriteAccessor;

public class Token extends Sprite{
	protected int moveCount=0;
	Node node;
	public Sprite glow;
	public boolean enable;
	public float timeStamp;
	Node.NodeColor color;
	public String id;
	private Sprite footPrint;
	/**
	 * The footprint is a copy of the glow sprite and starts fully transparent.
	 */
	public Token(Sprite token,Sprite glow,Node.NodeColor color){
		super(token);
		this.glow=glow;
		this.color=color;
		footPrint=new Sprite(glow);
		footPrint.setAlpha(0f);
	}
	public  void setCurrentNode(Node nextNode)
	{
		node=nextNode;
	}
	public  Node getCurrentNode()
	{
		return node;
	}
	@Override
	public void draw(Batch batch){
		super.draw(batch);
	}

	public void setPosition(float x, float y){
		super.setPosition(x,y);
		// The glow is held at an offset of 8,22 from the token, so each move carries it along.
		glow.setPosition(getX()+8,getY()+22);
	}

	public void setScale(float s){
		super.setScale(s);
		glow.setScale(s);
	}
	public void setScale(float scaleX,float scaleY){
		super.setScale(scaleX,scaleY);
		glow.setScale(scaleX,scaleY);
	}

	/**
	 * Adds up frame time, and after 0.5 s flips enable and restarts the timer at a random 0 to 0.1
	 * s, so tokens blink slightly out of step.
	 */
	public void update() {
		timeStamp+=Gdx.graphics.getDeltaTime();
		if(timeStamp>0.5f){
			enable=!enable;
			timeStamp=MathUtils.random(0.0f,0.1f);
		}
		
	}
	public void drawFootPrint(Batch batch) {
		footPrint.draw(batch);
		
	}
	/**
	 * The footprint fades out over 0.2 s, then jumps to (x+10, y-8) and turns fully opaque at
	 * once. The tweens only run while tweenManager is updated every frame.
	 */
	public void updateFootPrintPosition(TweenManager tweenManager) {
		Timeline.createSequence()
		.push(Tween.to(footPrint, SpriteAccessor.ALPHA, 0.2f).target(0))
		.beginParallel()
		.push(Tween.set(footPrint, SpriteAccessor.POS_XY).target(getX()+10, getY()-8))
		.push(Tween.set(footPrint, SpriteAccessor.ALPHA).target(1))
		.end()
		.start(tweenManager);
	}
	@Override
	public String toString() {
		// A null node is written as 0. Otherwise the node number comes from Node.toString. color
		// must be non-null.
		return "{\"id\":\""+id+"\",\"node\":"+(node==null?0:node)+",\"nodeColor\":\""+color.name()+"\"}";
	}
	public Node.NodeColor getNodeColor() {
		return color;
	}
}
