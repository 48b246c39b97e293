package game;

import java.util.TimerTask;

/**
 * Timer task that updates the level on each run
 */
public class RedrawTask extends TimerTask {

    // level reference
    public SokobanCanvas level;

    // main constructor
    public RedrawTask(SokobanCanvas _level) {

        // store the level
        level = _level;

        // get the current time
        level.stateTime = System.currentTimeMillis();

    }

    // task run method
    public void run() {

        // update the level
        level.update();

    }
}
