package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A car on the track map. worldX and worldY are its centre in pixels << 10, velocityX and
 * velocityY in those units per second. heading is an index of the 64-step circle << 10: index a
 * points to (sin a, -cos a) on screen, so 0 is up and 16 is +x.
 */
final class CarSprite{
	static final int[] sinTable=new int[64];
	static final int[] cosTable=new int[64];
	static{
		for(int a=0;a<64;a++){
			sinTable[a]=(int)Math.floor(Math.sin(a*Math.PI/32)*1024+0.5);
			cosTable[a]=(int)Math.floor(Math.cos(a*Math.PI/32)*1024+0.5);
		}
	}
	// Top speed in pixels per second at pace 1024; off the road a third of it.
	static final int TOP_SPEED=64;
	final Image image;
	int[] frames;
	long worldX;
	long worldY;
	int screenX;
	int screenY;
	long velocityX;
	long velocityY;
	long heading;
	int turnRate;
	int pace=1024;
	boolean isPlayer;
	boolean offRoad;
	boolean respawned;
	long spawnTime;

	CarSprite(Image image){
		this.image=image;
	}

	void setFrames(int[] frames){
		this.frames=frames;
	}

	/**
	 * Sets the turn rate: a positive rate turns left on screen; 20 turns a full circle in about two
	 * seconds.
	 */
	void steer(int rate){
		turnRate=rate;
	}

	void move(long ms){
		// A respawned car is left alone by respawnCar for 3 s of race time.
		if(respawned&&RacerCanvas.raceTime-spawnTime>3000)
			respawned=false;
		heading=(heading-turnRate*ms*3/2)&0xFFFF;
		int a=(int)(heading>>10);
		long top=((long)TOP_SPEED<<10)*pace>>10;
		if(offRoad)
			top/=3;
		// The velocity follows the heading with a lag of a quarter second, which lets the car slide
		// and lets pushes from collisions fade out.
		velocityX+=(top*sinTable[a]/1024-velocityX)*ms/250;
		velocityY+=(-top*cosTable[a]/1024-velocityY)*ms/250;
		worldX=Math.max(0,Math.min(worldX+velocityX*ms/1000,((long)Backdrop.tiles.length<<13)-1));
		worldY=Math.max(0,Math.min(worldY+velocityY*ms/1000,((long)Backdrop.tiles[0].length<<13)-1));
		offRoad=Backdrop.tiles[(int)(worldX>>13)][(int)(worldY>>13)]==0;
		screenX=(int)(worldX>>10)-7;
		screenY=(int)(worldY>>10)-7;
	}

	void draw(Graphics g){
		int f=frames[((int)(heading>>10)+4)/8%8];
		g.drawRegion(image,f%8*14,f/8*15,14,15,0,screenX,screenY,Graphics.TOP|Graphics.LEFT);
	}

	/** The index of the 64-step circle that points best towards the world point (x, y). */
	int angleTo(long x,long y){
		long dx=x-worldX, dy=y-worldY, best=Long.MIN_VALUE;
		int index=0;
		for(int a=0;a<64;a++){
			long dot=dx*sinTable[a]-dy*cosTable[a];
			if(dot>best){
				best=dot;
				index=a;
			}
		}
		return index;
	}

	/** Steps of the 64-step circle, -32 to 31, from the heading to the centre of tile (tileX, tileY). */
	int angleDiffTo(int tileX,int tileY){
		return (angleTo(((long)tileX<<13)+4096,((long)tileY<<13)+4096)-(int)(heading>>10)+96)%64-32;
	}

	/** Turns a computer car towards the centre of tile (tileX, tileY). */
	void steerTo(int tileX,int tileY){
		turnRate=Math.max(-30,Math.min(30,-angleDiffTo(tileX,tileY)*8));
	}

	boolean collidesWith(CarSprite other){
		return Math.abs(screenX-other.screenX)<12&&Math.abs(screenY-other.screenY)<13;
	}

	static long sqrt(long n){
		if(n<=0)
			return 0;
		long x=(long)Math.sqrt(n);
		while(x*x>n)
			x--;
		while((x+1)*(x+1)<=n)
			x++;
		return x;
	}
}
