/*
 * Runs a twinkling-star background. A libGDX Timer adds particles copied from one shared sprite,
 * and the render loop calls draw, which paints live particles and removes dead ones. The particle
 * list is locked everywhere it is read or changed. Particles appear only after start, and stop
 * empties the list so that a later start begins with none.
 */
package com.belvazo.ludo.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.Timer.Task;

import java.util.ArrayList;
import java.util.Iterator;

public class StarEffect {

	
	ArrayList<Particle> list = new ArrayList<StarEffect.Particle>();
	private Sprite star;

	public StarEffect() {
		this.star = new Sprite(new Texture(Gdx.files.internal("particle.png")));
	}
	
	private Timer timer;
	
	public void start() {
		// A second start while running is ignored, so only one timer ever adds particles.
		if(timer != null) {
			System.err.println("Allready started.");
			return;
		}
		timer = new Timer();
		Task timerTask = new Task() {
			
			@Override
			public void run() {
				synchronized (list) {
					// at most 150 particles alive at once
					if(list.size()  < 150) {
						Particle p = new Particle(star);
						list.add(p);
					}
				}
			}
		};
		// Adds one particle at once and then one every 0.05 seconds (the libGDX Timer takes seconds).
		timer.scheduleTask(timerTask, 0, 0.05f);
	}
	
	public void stop() {
		if(timer != null) {
			timer.stop();
			timer = null;
			synchronized (list) {
				list.clear();
			}
		}
	}
	
	public void draw(Batch batch) {
		synchronized (list) {
			Iterator<Particle> iterator = list.iterator();
			while (iterator.hasNext()) {
				Particle p = iterator.next();
			    if (p.isDead()) {
			        iterator.remove();
			    }
			    else {
			    	p.draw(batch);
			    }
			}	
		}
	}
	
	class Particle extends Sprite {

	    float deltaX, deltaY;
	    private float deltaAngle;
	    private float deltaAlpha;
		private float alpha;
		private boolean isDown;
		private float stamp;
		private float lifeSpan;

	    public Particle(Sprite sprite) {
	      super(sprite);
	      // Each particle spawns somewhere in a 720 by 1280 area. It gets random drift, spin,
	      // scale, fade speed and a lifetime of 1 to 5 seconds, and it starts fully transparent.
	      this.setPosition(MathUtils.random(0, 720), MathUtils.random(0, 1280));
	      this.deltaX = MathUtils.random(-1.0f, 1.0f);
	      this.deltaY = MathUtils.random(-1.0f, 1.0f);
	      this.setScale(MathUtils.random(0.2f, 1.0f));
	      this.deltaAngle = MathUtils.random(-1.0f, 1.0f);
	      lifeSpan = MathUtils.random(1.0f, 5.0f);
	      this.deltaAlpha = MathUtils.random(0.01f, 0.02f);
	      alpha = 0.0f;
	      this.setAlpha(alpha);

	    }

	    @Override
	    public void draw(Batch batch) {
	    	if(!isDead()) {
		      super.draw(batch);
		      // Drift and spin are applied per frame, while stamp adds up real seconds toward
		      // lifeSpan.
		      this.setPosition(this.getX() + deltaX, this.getY() + deltaY);
		      this.rotate(deltaAngle);
		      stamp += Gdx.graphics.getDeltaTime();
		      if(alpha >= 0.0f && alpha <= 1.0f)
		    	  this.setAlpha(alpha);
		      // fade in until nearly opaque, then fade out
		      if(alpha > 0.9f && !isDown) {
		    	  isDown = true;
		    	  deltaAlpha *= -1;
		      }
		      alpha += deltaAlpha;
	    	}
	    }

		public boolean isDead() {
			// A particle dies only once its lifetime has passed and it has faded back below zero.
			// With deltaAlpha 0.02 it turns at about 0.92 and needs about 46 more frames to drop
			// below zero.
			return (stamp > lifeSpan) && isDown && alpha < 0;
		}
	  }
}
