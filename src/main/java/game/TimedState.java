package game;

/**
 * Timed block that steps through states 0 to 3: state 0 lasts 200 ms,
 * state 1 lasts 3000 ms, state 2 lasts 200 ms, then it stays in state 3.
 */
public class TimedState {

    // current state of the block
    public byte state;

    // flag cleared on each state change
    public boolean ready = false;

    // tile position of the block
    public int[] pos = new int[2];

    // time of the last state change
    public long stateTime = 0;

    // level reference to get to external time
    public static SokobanCanvas level;

    /**
     * Static internal method for passing level reference for static use in class
     * @param _level
     */
    public static void setLevel(SokobanCanvas _level) {
        level = _level;
    }

    /**
     * Constructor for a timed block
     * @param _x, the x location of the TimedState
     * @param _y, the y location of the TimedState
     */
    public TimedState(int _x, int _y) {

        // Tile coordinates, unlike Mover.pos, which is in pixels.
        pos[0] = _x;
        pos[1] = _y;

        //setup the state and time
        stateTime = level.elapsedTime;
        // level must be set first; state 0 is timed from here.
        state = 0;

    }

    /**
     * Check to see if the TimedState is ready to change state, and change if needed
     */
    public void advance() {

        switch (state) {

            case 0:
                // Durations are minimums counted from the last change. Created at 1000 ms, the
                // block enters state 1 at 1200 or later and state 2 at least 3000 ms after that.
                if (level.elapsedTime - stateTime >= 200L) {

                    state = 1;
                    ready = false;
                    stateTime = level.elapsedTime;

                }

                break;

            case 1:

                if (level.elapsedTime - stateTime >= 3000L) {

                    state = 2;
                    ready = false;
                    stateTime = level.elapsedTime;

                }

                break;

            case 2:

                if (level.elapsedTime - stateTime >= 200L) {

                    // stateTime is not updated, because state 3 is final.
                    state = 3;
                    ready = false;

                }

                break;

            default:
            // do nothing
        }

    }

}
