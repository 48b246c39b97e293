/*
 * Steps MainScreen's startup on each 50 ms tick: after 1500 ms of logo it switches to the splash,
 * and in state 2 it widens the reveal each tick, then stops the timer, clears images and calls
 * startGame.
 */
package game;

import java.util.TimerTask;

public class SplashTask extends TimerTask
{
	public SplashTask(MainScreen s)
	{
		screen = s;
		elapsed = 0;
	}
	
	public void run()
	{
		elapsed += 50;
		switch(screen.state)
		{
		case 0:
			if(elapsed >= 1500)
			{
				screen.state = 1;
				screen.ready = true;
				screen.repaint();
				
				SokobanCanvas.playSound(5,0);
			}
		break;
		
		case 1:
			screen.idle();
		break;
		
		case 2:
			screen.ready = false;
			if(screen.revealX >= screen.screenWidth / 2)
			{
				SokobanCanvas.stopSound(5);

				screen.timer.cancel();
				
				screen.releaseImages();

				screen.midlet.startGame();
			}
			else
			{
				// Each tick moves the inset by a thirtieth of the screen, so the reveal ends after
				// about 15 ticks.
				screen.revealX += screen.screenWidth / 30;
				screen.revealY += screen.screenHeight / 30;
				screen.repaint();
			}
		break;
		}
	}
	public MainScreen screen;
	public int elapsed;
};
