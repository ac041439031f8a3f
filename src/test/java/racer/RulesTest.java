/*
 * Checks the race rules of RacerCanvas on one race that Game starts from the menu once for the
 * whole class. Its own loop is stopped, so each test places cars by hand and calls update itself
 * to check laps, placings, respawns, collisions and best-time records. The canvas and car array
 * are static and shared, so reset restores the state, lap counts and positions before every test.
 */
package racer;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race rests on, stepped by hand on a race that the menu started. */
public class RulesTest{
	static RacerCanvas r;
	static final CarSprite[] cars=RacerCanvas.cars;

	@BeforeClass
	public static void start() throws Exception{
		Game.toMenu();
		r=Game.race(0);
		// Ends the race's own loop: the tests call update themselves.
		RacerCanvas.running=false;
		// Waits before any test changes the shared race state.
		Thread.sleep(300);
	}

	@Before
	public void reset(){
		r.state=RacerCanvas.RACING;
		for(int i=0;i<4;i++){
			r.progress[i]=0;
			r.lapsDone[i]=1;
			r.lastLapTime[i]=RacerCanvas.raceTime;
			cars[i].respawned=false;
			// Cars stand in tile column 2, four tiles apart: car 3 starts at tile row 14.
			put(i,2,2+4*i);
		}
	}

	/** Puts car i at rest at pixel (x, y) of the map, given in tiles. */
	static void put(int i,int tileX,int tileY){
		// Shifting by 13 turns tiles into world units, so tile 2 becomes 16384.
		cars[i].worldX=(long)tileX<<13;
		cars[i].worldY=(long)tileY<<13;
		cars[i].velocityX=cars[i].velocityY=0;
		cars[i].move(0);
	}

	/** Puts car i at rest in the middle of waypoint w. */
	static void putAt(int i,int w){
		byte[] p=r.waypoints[w];
		// Integer halving: a waypoint at tile 10 that is 5 wide gives middle tile 12.
		put(i,p[0]+p[2]/2,p[1]+p[3]/2);
	}

	@Test
	public void lapsCountCrossingsOfWaypointZero(){
		// With no laps done, reaching waypoint 0 counts the start as lap 1.
		r.lapsDone[3]=0;
		putAt(3,0);
		r.update(1);
		assertEquals("the start",1,r.lapsDone[3]);
		for(int w=1;w<r.waypoints.length;w++){
			putAt(3,w);
			r.update(1);
		}
		assertEquals(r.waypoints.length,r.progress[3]);
		// One update of 1 makes this 40001, which the lap end stores and then clears.
		r.lapTime=40000;
		putAt(3,0);
		r.update(1);
		assertEquals(2,r.lapsDone[3]);
		assertEquals(40001,r.lapTimes[0]);
		assertEquals(0,r.lapTime);
		// With three laps done, the next crossing of waypoint 0 is the last.
		r.lapsDone[3]=3;
		r.progress[3]=0;
		r.update(1);
		assertEquals("the third lap ends the race",RacerCanvas.FINISHED,r.state);
	}

	@Test
	public void placesFollowLapsWaypointsAndDistance(){
		r.progress[3]=5;
		putAt(3,4);
		r.progress[1]=5;
		putAt(1,4);
		// 48<<10 is 49152, six tiles, so car 1 ranks above car 3 at equal progress.
		cars[1].worldX+=48<<10;
		r.progress[0]=6;
		r.lapsDone[2]=0;
		r.update(1);
		assertArrayEquals(new int[]{1,2,4,3},RacerCanvas.placing);
		r.progress[3]=r.waypoints.length;
		r.update(1);
		assertEquals("heading for waypoint 0 closes the lap",1,RacerCanvas.placing[3]);
	}

	@Test
	public void respawnPutsTheCarBackAtTheLastWaypoint(){
		r.progress[3]=6;
		r.respawnCar(3);
		byte[] p=r.waypoints[5];
		assertEquals((long)(p[0]+p[2]/2)<<13,cars[3].worldX);
		assertEquals((long)(p[1]+p[3]/2)<<13,cars[3].worldY);
		assertTrue(cars[3].respawned);
		put(3,2,2);
		r.respawnCar(3);
		assertEquals("no second respawn at once",2L<<13,cars[3].worldX);
		// Past 3000, move clears the respawned flag.
		RacerCanvas.raceTime+=3001;
		cars[3].move(0);
		assertFalse(cars[3].respawned);

		r.lastLapTime[3]=RacerCanvas.raceTime-3000;
		putAt(3,8);
		r.update(1);
		assertTrue("a skipped waypoint puts the car back",r.playerReset);
		assertEquals((long)(p[0]+p[2]/2)<<13,cars[3].worldX);

		cars[3].respawned=false;
		r.lastLapTime[3]=RacerCanvas.raceTime-3000;
		putAt(3,3);
		r.update(1);
		assertTrue("a waypoint behind is the wrong way",r.playerBehind);
	}

	@Test
	public void carsThatTouchPushApart(){
		putAt(0,4);
		putAt(1,4);
		// 6<<10 is 6144, under one tile, so the cars overlap.
		cars[1].worldX+=6<<10;
		cars[0].heading=cars[1].heading=16384;
		r.update(40);
		assertTrue(cars[1].velocityX-cars[0].velocityX>10000);
	}

	@Test
	public void recordsKeepTheFiveBestTimes(){
		long[] best=GameMenu.bestTimes[GameMenu.selectedTrack];
		long[] defaults={120000,140000,160000,180000,200000};
		// bestTimes is shared, so the five records are reset first.
		System.arraycopy(defaults,0,best,0,5);
		r.totalLapTime=150000;
		r.updateRecords();
		// 150000 takes third place and 200000 drops out.
		assertArrayEquals(new long[]{120000,140000,150000,160000,180000},best);
		r.totalLapTime=250000;
		r.updateRecords();
		// 250000 is slower than all five, so nothing changes.
		assertArrayEquals(new long[]{120000,140000,150000,160000,180000},best);
		r.totalLapTime=100000;
		r.updateRecords();
		assertEquals(100000,best[0]);
	}
}
