/*
 * A particle moving along one of four axis directions, advancing by its velocity times the factor
 * given to tick.
 */
package com.stealthcopter.nexusshared;

public class Particle {

		public float x, y;
		public boolean dead;
		public int direction;
		public int color;
		public int speed;
		private int xVel, yVel;
		/**
		 * Direction 0 is -x, 1 is -y, 2 is +x and 3 is +y; any other index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static final int[] xdir = {-1 , 0, 1,  0};
		public static final int[] ydir = { 0 ,-1, 0,  1};

		public float scale = 1f;


		public Particle(int x, int y, int col, int dir, int speed,float scale) {
			this.scale = scale;
			this.x = x;
			this.y = y;
			dead = false;
			direction = dir;
			color = col;
			xVel = xdir[direction] * speed;
			yVel = ydir[direction] * speed;
		}

		public void tick(float f) {
			y+=yVel*f; x+=xVel*f;
		}

		public void changeSpeed(int newspeed){
			xVel = xdir[direction] * newspeed;
			yVel = ydir[direction] * newspeed;
		}
	}
