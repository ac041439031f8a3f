package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The track map: tiles[x][y] of 8x8 pixels, each an index into the tile image (0 is off the road).
 * trackImage holds the view of the map, screen-sized; the menu borrows it as its back buffer.
 */
final class Backdrop{
	static short[][] tiles;
	static Image background;
	static Image trackImage;
	static boolean redraw=true;
	int width;
	int height;
	int viewX;
	int viewY;

	/**
	 * The first call gives the screen size in pixels for trackImage, later ones the map size in tiles.
	 */
	void setSize(int w,int h){
		if(trackImage==null)
			trackImage=Image.createImage(w,h);
		width=w<<3;
		height=h<<3;
	}

	void setBackground(Image image){
		background=image;
	}

	static void reset(){
		redraw=true;
	}

	/** Draws the view at the camera; the tiles are drawn again only when the camera has moved. */
	void draw(Graphics g){
		int x0=RacerCanvas.cameraX, y0=RacerCanvas.cameraY;
		if(redraw||x0!=viewX||y0!=viewY){
			Graphics b=trackImage.getGraphics();
			for(int x=x0>>3;x<=(x0+RacerCanvas.boardWidth)>>3&&x<tiles.length;x++)
				for(int y=y0>>3;y<=(y0+RacerCanvas.boardHeight)>>3&&y<tiles[x].length;y++)
					b.drawRegion(background,tiles[x][y]<<3,0,8,8,0,(x<<3)-x0,(y<<3)-y0,Graphics.TOP|Graphics.LEFT);
			viewX=x0;
			viewY=y0;
			redraw=false;
		}
		g.drawImage(trackImage,x0,y0,Graphics.TOP|Graphics.LEFT);
	}
}
