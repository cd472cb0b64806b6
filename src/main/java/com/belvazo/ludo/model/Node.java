/*
 * Represents one board square as a rectangle that links to the squares after it, tracks the tokens
 * standing on it and draws them. Each node has a shared successor, plus at most one branch
 * successor used only by tokens of a given color, so that color can turn off the common track.
 * Tokens are added and removed as they move, and drawTokens lays them out by how many share the
 * square, or hands off to a rotated row or column layout on home squares.
 */
package com.belvazo.ludo.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.belvazo.ludo.LudoGame;

import java.util.ArrayList;

public class Node extends Rectangle {
	private static final long serialVersionUID = 5403231043721615260L;
	/**
	 * Default successor, returned for a null color or when the token's color does not match the
	 * branch.
	 */
	Node next;
	/**
	 * Branch successor, taken only by tokens whose color equals nodeColor.
	 */
	private Node next2;
	private NodeColor nodeColor;
	private boolean isSafe;
	private boolean isHome;
	private int nodeNo;
	private NodeColor homeColor;
	private ArrayList<Token> tokenList;
	LudoGame game=(LudoGame) Gdx.app.getApplicationListener();


	public Node(float x, float y, int width, int height) {
		super(x,y,width,height);
	}

	public int getNodeNo() {
		return nodeNo;
	}


	/**
	 * A null color always follows the shared path. Example: with next2 set for RED,
	 * getNextNode(RED) returns next2 and getNextNode(BLUE) returns next.
	 */
	public Node getNextNode(NodeColor color) {
		if(color==null){
			return next;
		}
		if(next2 !=null && color==nodeColor){
			return next2;
		}
		return next;
	}

	/**
	 * A non-null color overwrites any earlier branch and its color, so a node holds at most one
	 * branch.
	 */
	public void setNextNode(Node nextNode,NodeColor color) {
		if(color==null){
			next=nextNode;
		}else{
		next2=nextNode;
		nodeColor=color;
		}
	}

	public boolean isSafe() {
		return isSafe;
	}
	public void setSafe(boolean isSafe)
	{
		this.isSafe=isSafe;
	}

	public void setHome(boolean isHome,NodeColor homeColor)
	{
		this.isHome=isHome;
		this.homeColor=homeColor;
	}

	/**
	 * The list is created on the first add, and a token already present is not added twice.
	 */
	public void addToken(Token selectedToken) {
		if (tokenList == null)
			tokenList = new ArrayList<Token>();
		if (!tokenList.contains(selectedToken)) {
			synchronized (tokenList) {
				tokenList.add(selectedToken);
			}
		}
	}

	public void removeToken(Token selectedToken) {
		if (tokenList != null) {
			synchronized (tokenList) {
				tokenList.remove(selectedToken);
			}
		}
	}

	/**
	 * Nothing is drawn until a token has been added, and home squares use their own layout.
	 * Otherwise tokens sharing a square are fanned out sideways. For example, three tokens are
	 * drawn at x-15, x-5 and x+5 at 51x53. When highlighting is on, each token of the given color
	 * shows its glow only while its blinking enable flag is set. Five tokens get no glow, and any
	 * other count draws nothing.
	 */
	public void drawTokens(Batch batch,NodeColor color,boolean highlighActiveTokens)
	{
		if(tokenList==null)
			return;
		if(isHome){
			drawHomeToken(batch);
			return;
		}
		synchronized (tokenList) {
			switch(tokenList.size())
			{
			case 1:
				batch.draw(tokenList.get(0), x-10, y+5);
				// Here update runs only for a token of the active color. The multi-token cases
				// update every token before checking its color.
				if(highlighActiveTokens)
					if(tokenList.get(0).color==color){
						tokenList.get(0).update();
						if(tokenList.get(0).enable)
							batch.draw(tokenList.get(0).glow,x+5,y+30,30,30);
					}
				break;
			case 2:
				batch.draw(tokenList.get(0), x-15, y+5,51,53);
				batch.draw(tokenList.get(1), x, y+5,51,53);
				if(highlighActiveTokens){
					tokenList.get(0).update();
					tokenList.get(1).update();
					if(tokenList.get(0).color==color)
						if(tokenList.get(0).enable)
							batch.draw(tokenList.get(0).glow, x-2,28+y,25,25);
					if(tokenList.get(1).color==color)
						if(tokenList.get(1).enable)
							batch.draw(tokenList.get(1).glow, x+13,28+y,25,25);
				}
				break;
			case 3:
				batch.draw(tokenList.get(0), x-15, y+5,51,53);
				batch.draw(tokenList.get(1), x-5, y+5,51,53);
				batch.draw(tokenList.get(2), x+5, y+5,51,53);
				if(highlighActiveTokens){
					tokenList.get(0).update();
					tokenList.get(1).update();
					tokenList.get(2).update();
					if(tokenList.get(0).color==color && tokenList.get(0).enable)
						batch.draw(tokenList.get(0).glow, x-2,28+y,25,25);
					if(tokenList.get(1).color==color && tokenList.get(1).enable)
						batch.draw(tokenList.get(1).glow, x+8,28+y,25,25);
					if(tokenList.get(2).color==color && tokenList.get(2).enable)
						batch.draw(tokenList.get(2).glow, x+18,28+y,25,25);
				}	
				break;
			case 4:
				batch.draw(tokenList.get(0), x-15, y+5,51,53);
				batch.draw(tokenList.get(1), x-8, y+5,51,53);
				batch.draw(tokenList.get(2), x-1, y+5,51,53);
				batch.draw(tokenList.get(3), x+6, y+5,51,53);
				if(highlighActiveTokens){
					tokenList.get(0).update();
					tokenList.get(1).update();
					tokenList.get(2).update();
					tokenList.get(3).update();
					if(tokenList.get(0).color==color && tokenList.get(0).enable)
						batch.draw(tokenList.get(0).glow, x-2,28+y,25,25);
					if(tokenList.get(1).color==color && tokenList.get(1).enable)
						batch.draw(tokenList.get(1).glow, x+5,28+y,25,25);
					if(tokenList.get(2).color==color && tokenList.get(2).enable)
						batch.draw(tokenList.get(2).glow, x+12,28+y,25,25);
					if(tokenList.get(3).color==color && tokenList.get(3).enable)
						batch.draw(tokenList.get(3).glow, x+19,28+y,25,25);
				}	
				break;
			case 5:
				batch.draw(tokenList.get(0), x-15, y+5,51,53);
				batch.draw(tokenList.get(1), x, y+5,51,53);
				batch.draw(tokenList.get(2), x, y+5,51,53);
				batch.draw(tokenList.get(3), x, y+5,51,53);
				batch.draw(tokenList.get(4), x, y+5,51,53);
				break;
			default:
				break;
			}
		}
	}			

	/**
	 * BLUE and GREEN homes lay tokens in a row 15 apart starting at x-20, rotated 0 or 180
	 * degrees. RED and ORANGE stack them in a column that drops 15 per token, rotated -90 or 90.
	 * Example: the third token (i=2) on a BLUE home is drawn at x+10, y+5.
	 */
	private void drawHomeToken(Batch batch) {
		synchronized (tokenList) {
			for (int i = 0; i < tokenList.size(); i++) {
				Token token = tokenList.get(i);
				if (homeColor == NodeColor.BLUE || homeColor == NodeColor.GREEN) {
					batch.draw(token, x - 20 + (i * 15), y + (homeColor == NodeColor.BLUE ? 5 : 45), token.getWidth()/2, 0, 45, 46, 1, 1, (homeColor == NodeColor.BLUE ? 0 : 180));
				} else {
					// These locals hide the inherited x and y fields, so the square's own position
					// is read through this.
					float x = this.x - (homeColor == NodeColor.RED ? 30 : -10);
					float y = this.y + (homeColor == NodeColor.RED ? 50 : 65) - (i * 15);
					batch.draw(token, x, y,token.getWidth()/2, 0, 45, 46, 1, 1, (homeColor == NodeColor.RED ? -90 : 90));
				}
			}
		}
	}

	public boolean isHome() {
		return isHome;
	}

	/**
	 * Returns the live list, or null if no token was ever added.
	 */
	public ArrayList<Token> getTokens() {
		return tokenList;
	}

	@Override
	public String toString() {
		// Token.toString embeds this number as the node value in its JSON text.
		return String.valueOf(nodeNo);
	}

	public void setNodeNo(int nodeNo) {
		this.nodeNo=nodeNo;
	}
	public enum NodeColor {
		BLUE, RED, GREEN, ORANGE,
	}
}
