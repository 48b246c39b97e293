package game;

import javax.microedition.lcdui.Graphics;

/**
 * A basic character in the game. Contains methods for basic movement and also
 * AI behavior that chooses a direction at grid-aligned positions.
 *
 * Direction codes: 1 = up, 2 = left, 5 = right, 6 = down.
 */
public class Mover {

    // position of the mover in pixels
    public short[] pos = new short[2];

    // direction of the mover
    public int facing;

    // current state of the mover (0 walking, 1 on a type 4 tile, 2 falling,
    // 3 waiting inside a timed block, 4 climbing out of it)
    public byte state = 0;

    // speed of the mover
    public byte speed = 1;

    // current frame of graphical animation
    public byte frame = 0;

    // timestamp value of the mover
    public long time = 0;

    // is the enemy carrying gold?
    public boolean carrying = false;

    // current TimedState block the enemy is waiting in
    public TimedState block = null;

    // repeat interval passed along with the level reference
    public static int repeatInterval;

    // the current level, tile sizes, etc.
    public static SokobanCanvas level;

    /**
     * Static internal method for passing level reference for static use in class
     *
     * @param _level
     * @param _repeatInterval
     */
    public static void setLevel(SokobanCanvas _level, int _repeatInterval) {
        // Shared by all movers. Set it before any other method runs, since each reads level
        // fields.
        level = _level;
        repeatInterval = _repeatInterval;
    }

    /**
     * Constructor for a basic mover.
     *
     * @param tx         the x pixel location to start from
     * @param ty         the y pixel location to start from
     * @param direction, the initial direction
     */
    public Mover(short tx, short ty, int direction) {

        // Start on multiples of tileWidth and tileHeight. Grid checks run only when pos modulo the
        // tile size is 0, so an offset start moves without them until aligned.
        pos[0] = tx;
        pos[1] = ty;
        facing = direction;

    }

    /**
     * Basic movement and AI method for mover.
     *
     * @param targetX the target position in the x
     * @param targetY the target position in the y
     */
    public void steer(short targetX, short targetY) {

        // handle falling, special state
        if (state == 2) {

            // aligned with a tile row: keep falling only while the tile below allows it
            if (pos[1] % level.tileHeight == 0) {

                // Row-aligned while falling, so ty is the row under the mover. A value above 3
                // continues the fall, and 3 or less ends it with facing unchanged. Alignment needs
                // tileHeight to be a multiple of moveStep: with tileHeight 16 and moveStep 3 it
                // comes only every 48 pixels.
                int tx = pos[0] / level.tileWidth;
                int ty = (pos[1] / level.tileHeight) + 1;
                if (level.mapGrid[tx][ty] > 3) {

                    // move and keep falling
                    pos[1] += level.moveStep;

                } else {

                    // stop falling
                    state = 0;

                }

            } else {

                // still moving down, check for new grid
                pos[1] += level.moveStep;
                // Checked after the step, so each row is examined once, on the step that lands
                // exactly on it. ty is the row just entered, not the one under it.
                if (pos[1] % level.tileHeight == 0) {

                    // round our position to the tile just reached
                    int tx = pos[0] / level.tileWidth;
                    int ty = pos[1] / level.tileHeight;

                    // check if we are on gold
                    if (level.mapGrid[tx][ty] == 5) {

                        // pick up the gold
                        if (!carrying) {
                            // Only an empty-handed mover takes a type 5 tile, turning it into 10.
                            // A mover already carrying leaves the 5 where it is.
                            level.mapGrid[tx][ty] = 10;
                            carrying = true;
                        }

                    }

                    // on a type 4 tile, switch to state 1
                    if (level.mapGrid[tx][ty] == 4) {

                        // Landing on type 4 ends the fall into state 1 without looking further
                        // down.
                        frame = 6;
                        state = 1;

                    } else if ((ty != level.mapRows - 1)
                            && level.mapGrid[tx][ty] != 100) {

                        // Reached only off the bottom row, so ty + 1 is a valid row. A value of 3
                        // or less below ends the fall facing down. Anything above 3 leaves state
                        // 2, and the fall goes on next call.
                        if (level.mapGrid[tx][ty + 1] <= 3) {

                            // stop at this tile (no longer falling)
                            facing = 6;
                            // Facing 6 with pos now row-aligned lets the next steer call choose a
                            // direction at once.
                            state = 0;

                        }

                    } else {

                        // we are on the bottom row of the map or inside a timed block
                        block = level.findHoleAt(tx, ty);

                        // mark this tile with type 2
                        level.mapGrid[tx][ty] = 2;

                        // if we are carrying gold, put it back on the level
                        if ((carrying) && (level.mapGrid[tx][ty - 1] != 5)) {

                            // drop the gold on the tile above
                            level.mapGrid[tx][ty - 1] = 5;
                            // Reached on the bottom row or on a type 100 tile. The tile is marked
                            // 2, and carried gold goes to the tile above unless that tile
                            // already holds 5, in which case the mover keeps carrying. The mover
                            // then waits in state 3 for block.
                            carrying = false;

                        }

                        // wait inside the block
                        state = 3;

                    }

                }

            }

        } else if (state == 3) {

            // wait until the timed block reaches state 2
            if (block.state == 2) {

                // pick up gold lying on the tile above the block
                int tx = block.pos[0];
                // block.pos is in tiles, not pixels, so ty is the row above the block with no
                // division by tileHeight. steer must run at least once during the block's 200 ms
                // state 2, because this branch does not react to states 0, 1 or 3.
                int ty = block.pos[1] - 1;
                if ((!carrying) && (level.mapGrid[tx][ty] == 5)) {

                    // A mover already carrying leaves the type 5 tile unchanged.
                    level.mapGrid[tx][ty] = 10;
                    carrying = true;

                }

                // start climbing out (moving up)
                pos[1] -= speed;
                // Stepping up by speed breaks row alignment, which state 4 uses to detect a full
                // tile climbed. (frame + 1) % 2 + 4 always gives 4 or 5: from 4 it gives 5, from 5
                // it gives 4, from 8 it gives 5.
                frame = (byte) ((frame + 1) % 2 + 4);
                state = 4;

            }

        } else if (state == 4) {

            // if we are done climbing out
            if (pos[1] % level.tileHeight == 0) {

                // resume moving up
                facing = 1;
                // Back on a row after one whole tile. With tileHeight 16 and speed 2 that is 8
                // steps, the first taken in state 3. If speed does not divide tileHeight,
                // alignment comes only after several tiles.
                state = 0;

            } else {

                // keep moving up for next pass
                pos[1] -= speed;
                frame = (byte) ((frame + 1) % 2 + 4);

            }

        } else {

            // try to move in the facing direction; at grid-aligned positions
            // try the possible moves in an order depending on the target
            switch (facing) {

                // A new direction is chosen only on row alignment. Between rows tryMove keeps
                // going up with no grid check, because tryStep accepted the tile when the step
                // began. Every chain below names all four directions once. If tryStep refuses
                // each, the mover stays put for this call.
                case 1:
                    // if we are aligned with the grid
                    if (pos[1] % level.tileHeight == 0) {

                        // offset to the target
                        int diffx = targetX - pos[0];
                        // Pixel offsets, of which only the signs are used. diffy >= 0 counts a
                        // target on the same row as below, so the same-x branch then tries down
                        // first.
                        int diffy = targetY - pos[1];

                        // randomly choose between two preference orders
                        int val = Math.abs(level.random.nextInt());
                        // Math.abs(Integer.MIN_VALUE) stays negative, but its remainder by 2 is
                        // still 0, so every nextInt value gives a valid coin flip. In the diagonal
                        // cases the flip only swaps the second and third tries. In the straight
                        // cases it picks between two different orders.
                        boolean chooseX = ((val % 2) == 0);

                        // compute to see which direction to try first
                        if (diffy >= 0) {

                            // target below us
                            if (diffx > 0) {

                                // target to the right
                                if (chooseX) {

                                    // right
                                    if (!tryStep(5)) {

                                        // up
                                        if (!tryStep(1)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                } else {

                                    // right
                                    if (!tryStep(5)) {

                                        // left
                                        if (!tryStep(2)) {

                                            // up
                                            if (!tryStep(1)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                }

                            } else if (diffx < 0) {

                                // target to the left
                                if (chooseX) {

                                    // left
                                    if (!tryStep(2)) {

                                        // up
                                        if (!tryStep(1)) {

                                            // right
                                            if (!tryStep(5)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                } else {

                                    // left
                                    if (!tryStep(2)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // up
                                            if (!tryStep(1)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                }

                            } else {

                                // target is the same x
                                if (chooseX) {

                                    // down
                                    if (!tryStep(6)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }

                                    }

                                } else {

                                    // down
                                    if (!tryStep(6)) {

                                        // up
                                        if (!tryStep(1)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // right
                                                tryStep(5);
                                            }

                                        }

                                    }

                                }

                            }

                        } else {

                            // target above us
                            if (chooseX) {

                                // Target above with chooseX: keep going up, then the side toward
                                // the target, then the other side, and down last.
                                if (diffx > 0) {

                                    // up
                                    if (!tryStep(1)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }
                                    }

                                } else if (diffx < 0) {

                                    // up
                                    if (!tryStep(1)) {

                                        // left
                                        if (!tryStep(2)) {

                                            // right
                                            if (!tryStep(5)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                } else {

                                    // same x
                                    if (!tryStep(1)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                }

                            } else {

                                // Without chooseX the side toward the target comes before going
                                // up. With equal x, up then down come before the sides.
                                if (diffx > 0) {

                                    // right
                                    if (!tryStep(5)) {

                                        // up
                                        if (!tryStep(1)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                } else if (diffx < 0) {

                                    // left
                                    if (!tryStep(2)) {

                                        // up
                                        if (!tryStep(1)) {

                                            // right
                                            if (!tryStep(5)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                } else {

                                    // same x
                                    if (!tryStep(1)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // right
                                                tryStep(5);
                                            }

                                        }

                                    }

                                }

                            }

                        }

                    } else {

                        // keep moving up until we reach the next grid
                        tryMove(1);

                    }

                    break;

                // Left decides only on column alignment, the axis of travel. Between columns
                // tryMove carries on left with no grid check.
                case 2:
                    // if we are aligned with the grid
                    if (pos[0] % level.tileWidth == 0) {

                        // offset to the target
                        int diffx = targetX - pos[0];
                        // diffx >= 0 puts a target in the same column into the right-of-us group,
                        // and diffy decides which vertical move leads.
                        int diffy = targetY - pos[1];

                        // randomly choose between two preference orders
                        int val = Math.abs(level.random.nextInt());
                        boolean chooseY = ((val % 2) == 0);

                        // compute to see which direction to try first
                        if (diffx >= 0) {

                            // target to the right of us
                            if (diffy > 0) {

                                // target below
                                if (chooseY) {

                                    // down
                                    if (!tryStep(6)) {

                                        // left
                                        if (!tryStep(2)) {

                                            // up
                                            if (!tryStep(1)) {

                                                // right
                                                tryStep(5);
                                            }

                                        }

                                    }

                                } else {

                                    // down
                                    if (!tryStep(6)) {

                                        // up
                                        if (!tryStep(1)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // right
                                                tryStep(5);
                                            }

                                        }

                                    }

                                }

                            } else if (diffy < 0) {

                                // target above
                                if (chooseY) {

                                    // up
                                    if (!tryStep(1)) {

                                        // left
                                        if (!tryStep(2)) {

                                            // down
                                            if (!tryStep(6)) {

                                                // right
                                                tryStep(5);
                                            }

                                        }

                                    }

                                } else {

                                    // up
                                    if (!tryStep(1)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // right
                                                tryStep(5);
                                            }

                                        }

                                    }

                                }

                            } else {

                                // target is level with us
                                if (chooseY) {

                                    // right
                                    if (!tryStep(5)) {

                                        // left
                                        if (!tryStep(2)) {

                                            // up
                                            if (!tryStep(1)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                } else {

                                    // right
                                    if (!tryStep(5)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // up
                                            if (!tryStep(1)) {

                                                // left
                                                tryStep(2);
                                            }

                                        }

                                    }

                                }

                            }

                        } else {

                            // target to the left
                            if (chooseY) {

                                // Target to the left with chooseY: keep going left, then the
                                // vertical move toward the target, with right always last.
                                if (diffy > 0) {

                                    // left
                                    if (!tryStep(2)) {
                                        // down
                                        if (!tryStep(6)) {
                                            // up
                                            if (!tryStep(1)) {
                                                // right
                                                tryStep(5);
                                            }
                                        }
                                    }

                                } else if (diffy < 0) {

                                    // left
                                    if (!tryStep(2)) {
                                        // up
                                        if (!tryStep(1)) {
                                            // down
                                            if (!tryStep(6)) {
                                                // right
                                                tryStep(5);
                                            }
                                        }
                                    }

                                } else {

                                    // same y
                                    if (!tryStep(2)) {
                                        // down
                                        if (!tryStep(6)) {
                                            // up
                                            if (!tryStep(1)) {
                                                // right
                                                tryStep(5);
                                            }
                                        }
                                    }

                                }

                            } else {

                                // Without chooseY the vertical move toward the target comes before
                                // continuing left, and right is still last.
                                if (diffy > 0) {

                                    // down
                                    if (!tryStep(6)) {
                                        // left
                                        if (!tryStep(2)) {
                                            // up
                                            if (!tryStep(1)) {
                                                // right
                                                tryStep(5);
                                            }
                                        }
                                    }

                                } else if (diffy < 0) {

                                    // up
                                    if (!tryStep(1)) {
                                        // left
                                        if (!tryStep(2)) {
                                            // down
                                            if (!tryStep(6)) {
                                                // right
                                                tryStep(5);
                                            }
                                        }
                                    }

                                } else {

                                    // same y
                                    if (!tryStep(2)) {
                                        // up
                                        if (!tryStep(1)) {
                                            // down
                                            if (!tryStep(6)) {
                                                // right
                                                tryStep(5);
                                            }
                                        }
                                    }

                                }

                            }

                        }

                    } else {

                        // keep moving left until we reach the next grid
                        tryMove(2);

                    }

                    break;

                // Right mirrors left: it decides on column alignment and otherwise keeps going
                // right through tryMove.
                case 5:

                    // if we are aligned with the grid
                    if (pos[0] % level.tileWidth == 0) {

                        // offset to the target
                        int diffx = targetX - pos[0];
                        // diffx <= 0 puts a target in the same column into the left-of-us group.
                        int diffy = targetY - pos[1];

                        // randomly choose between two preference orders
                        int val = Math.abs(level.random.nextInt());
                        boolean chooseY = ((val % 2) == 0);

                        // compute to see which direction to try first
                        if (diffx <= 0) {

                            // target to the left of us
                            if (diffy > 0) {

                                // target below
                                if (chooseY) {

                                    // down
                                    if (!tryStep(6)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // up
                                            if (!tryStep(1)) {

                                                // left
                                                tryStep(2);
                                            }

                                        }

                                    }

                                } else {

                                    // down
                                    if (!tryStep(6)) {

                                        // up
                                        if (!tryStep(1)) {

                                            // right
                                            if (!tryStep(5)) {

                                                // left
                                                tryStep(2);
                                            }

                                        }

                                    }

                                }

                            } else if (diffy < 0) {

                                // target above
                                if (chooseY) {

                                    // up
                                    if (!tryStep(1)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // down
                                            if (!tryStep(6)) {

                                                // left
                                                tryStep(2);
                                            }

                                        }

                                    }

                                } else {

                                    // up
                                    if (!tryStep(1)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // right
                                            if (!tryStep(5)) {

                                                // left
                                                tryStep(2);
                                            }

                                        }

                                    }

                                }

                            } else {

                                // target is level with us
                                if (chooseY) {

                                    // left
                                    if (!tryStep(2)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // up
                                            if (!tryStep(1)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                } else {

                                    // left
                                    if (!tryStep(2)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // up
                                            if (!tryStep(1)) {

                                                // right
                                                tryStep(5);
                                            }

                                        }

                                    }

                                }

                            }

                        } else {

                            // target to the right
                            if (chooseY) {

                                // Target to the right with chooseY: keep going right, then the
                                // vertical move toward the target, with left last.
                                if (diffy > 0) {

                                    // right
                                    if (!tryStep(5)) {
                                        // down
                                        if (!tryStep(6)) {
                                            // up
                                            if (!tryStep(1)) {
                                                // left
                                                tryStep(2);
                                            }
                                        }
                                    }

                                } else if (diffy < 0) {

                                    // right
                                    if (!tryStep(5)) {
                                        // up
                                        if (!tryStep(1)) {
                                            // down
                                            if (!tryStep(6)) {
                                                // left
                                                tryStep(2);
                                            }
                                        }
                                    }

                                } else {

                                    // same y
                                    if (!tryStep(5)) {
                                        // down
                                        if (!tryStep(6)) {
                                            // up
                                            if (!tryStep(1)) {
                                                // left
                                                tryStep(2);
                                            }
                                        }
                                    }

                                }

                            } else {

                                // Without chooseY the vertical move toward the target leads, and
                                // left is still last.
                                if (diffy > 0) {

                                    // down
                                    if (!tryStep(6)) {
                                        // right
                                        if (!tryStep(5)) {
                                            // up
                                            if (!tryStep(1)) {
                                                // left
                                                tryStep(2);
                                            }
                                        }
                                    }

                                } else if (diffy < 0) {

                                    // up
                                    if (!tryStep(1)) {
                                        // right
                                        if (!tryStep(5)) {
                                            // down
                                            if (!tryStep(6)) {
                                                // left
                                                tryStep(2);
                                            }
                                        }
                                    }

                                } else {

                                    // same y
                                    if (!tryStep(5)) {
                                        // up
                                        if (!tryStep(1)) {
                                            // down
                                            if (!tryStep(6)) {
                                                // left
                                                tryStep(2);
                                            }
                                        }
                                    }

                                }

                            }

                        }

                    } else {

                        // keep moving right until we reach the next grid
                        tryMove(5);

                    }

                    break;

                // Down mirrors up: it decides on row alignment and otherwise keeps going down
                // through tryMove.
                case 6:

                    // if we are aligned with the grid
                    if (pos[1] % level.tileHeight == 0) {

                        // offset to the target
                        int diffx = targetX - pos[0];
                        // diffy <= 0 counts a target on the same row as above, so with equal x the
                        // chain starts by going up.
                        int diffy = targetY - pos[1];

                        // randomly choose between two preference orders
                        int val = Math.abs(level.random.nextInt());
                        boolean chooseX = ((val % 2) == 0);

                        // compute to see which direction to try first
                        if (diffy <= 0) {

                            // target above us
                            if (diffx > 0) {

                                // target to the right
                                if (chooseX) {

                                    // right
                                    if (!tryStep(5)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }

                                    }

                                } else {

                                    // right
                                    if (!tryStep(5)) {

                                        // left
                                        if (!tryStep(2)) {

                                            // down
                                            if (!tryStep(6)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }

                                    }

                                }

                            } else if (diffx < 0) {

                                // target to the left
                                if (chooseX) {

                                    // left
                                    if (!tryStep(2)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // right
                                            if (!tryStep(5)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }

                                    }

                                } else {

                                    // left
                                    if (!tryStep(2)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // down
                                            if (!tryStep(6)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }

                                    }

                                }

                            } else {

                                // target is the same x
                                if (chooseX) {

                                    // up
                                    if (!tryStep(1)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // down
                                                tryStep(6);
                                            }

                                        }

                                    }

                                } else {

                                    // up
                                    if (!tryStep(1)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // right
                                                tryStep(5);
                                            }

                                        }

                                    }

                                }

                            }

                        } else {

                            // target below us
                            if (chooseX) {

                                // Target below with chooseX: keep going down, then the side toward
                                // the target, then the other side, and up last.
                                if (diffx > 0) {

                                    // down
                                    if (!tryStep(6)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }
                                    }

                                } else if (diffx < 0) {

                                    // down
                                    if (!tryStep(6)) {

                                        // left
                                        if (!tryStep(2)) {

                                            // right
                                            if (!tryStep(5)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }

                                    }

                                } else {

                                    // same x
                                    if (!tryStep(6)) {

                                        // right
                                        if (!tryStep(5)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }

                                    }

                                }

                            } else {

                                // Without chooseX the side toward the target leads, then down.
                                // With equal x, down then up come before the sides.
                                if (diffx > 0) {

                                    // right
                                    if (!tryStep(5)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }

                                    }

                                } else if (diffx < 0) {

                                    // left
                                    if (!tryStep(2)) {

                                        // down
                                        if (!tryStep(6)) {

                                            // right
                                            if (!tryStep(5)) {

                                                // up
                                                tryStep(1);
                                            }

                                        }

                                    }

                                } else {

                                    // same x
                                    if (!tryStep(6)) {

                                        // up
                                        if (!tryStep(1)) {

                                            // left
                                            if (!tryStep(2)) {

                                                // right
                                                tryStep(5);
                                            }

                                        }

                                    }

                                }

                            }

                        }

                    } else {
                        // keep moving down until we reach the next grid
                        tryMove(6);
                    }

                    break;

                // Nothing here changes facing, so a mover whose facing is not 1, 2, 5 or 6 stands
                // still on every call.
                default:
                    break;

            }

        }

    }

    /**
     * Move one step in the given direction and update state when a tile boundary is reached.
     *
     * @param direction, the direction to move in
     * @return true, if a step was taken
     */
    public boolean tryMove(int direction) {

        // In state 1 only left, right and down are handled. Up has no case and returns false.
        if (state == 1) {

            switch (direction) {

                case 2: // left
                    // Left in state 1 alternates frames 6 and 7.
                    frame = (byte) ((frame + 1) % 2 + 6);
                    pos[0] -= speed;

                    // check if we reached a tile boundary
                    if (pos[0] % level.tileWidth == 0) {
                        // nextX is the column just reached. pos[1] is taken as row-aligned, so
                        // nextY + 1 is the row under the mover.
                        int nextX = pos[0] / level.tileWidth;
                        int nextY = pos[1] / level.tileHeight;

                        // check if we are on gold
                        if (level.mapGrid[nextX][nextY] == 5) {

                            // pick up the gold
                            if (!carrying) {

                                level.mapGrid[nextX][nextY] = 10;
                                carrying = true;
                            }

                        }

                        // nothing changes while still on a type 4 tile
                        if (level.mapGrid[nextX][nextY] != 4) {

                            // check to see if we should fall
                            if (level.canFallInto(level.mapGrid[nextX][nextY + 1])) {

                                // fall
                                frame = 8;
                                // canFallInto is tested before the < 3 and == 3 checks, so when it
                                // returns true for the tile below the mover falls whatever that
                                // value is. The fall starts here without moving; steer's state 2
                                // branch does the stepping.
                                state = 2;

                            } else if (level.mapGrid[nextX][nextY + 1] < 3) {

                                // Leaving state 1 onto a tile below 3: facing 2 shows frame 0,
                                // facing 5 shows frame 2, and other facings keep the frame.
                                switch (facing) {
                                    case 2:
                                        frame = 0;
                                        break;

                                    case 5:
                                        frame = 2;
                                        break;

                                    default:
                                        break;
                                }

                                // back to walking
                                state = 0;

                            } else if (level.mapGrid[nextX][nextY + 1] == 3) {

                                // standing above a ladder
                                frame = 4;
                                // If the tile below is above 3 and canFallInto returns false, no
                                // branch matches and the mover stays in state 1. The same holds
                                // when the tile just reached is type 4.
                                state = 0;
                            }

                        }

                    }

                    // advance one step
                    return true;

                case 5: // right
                    // Right in state 1 alternates frames 6 and 7, as left does.
                    frame = (byte) ((frame + 1) % 2 + 6);
                    pos[0] += speed;

                    // check if we reached a tile boundary
                    if (pos[0] % level.tileWidth == 0) {
                        // Boundary handling matches the left step.
                        int nextX = pos[0] / level.tileWidth;
                        int nextY = pos[1] / level.tileHeight;

                        // check if we are on gold
                        if (level.mapGrid[nextX][nextY] == 5) {

                            // pick up the gold
                            if (!carrying) {

                                level.mapGrid[nextX][nextY] = 10;
                                carrying = true;
                            }

                        }

                        // nothing changes while still on a type 4 tile
                        if (level.mapGrid[nextX][nextY] != 4) {

                            // check to see if we should fall
                            if (level.canFallInto(level.mapGrid[nextX][nextY + 1])) {

                                // fall
                                frame = 8;
                                state = 2;

                            } else if (level.mapGrid[nextX][nextY + 1] < 3) {

                                switch (facing) {
                                    case 2:
                                        frame = 0;
                                        break;

                                    case 5:
                                        frame = 2;
                                        break;

                                    default:
                                        break;
                                }

                                // back to walking
                                state = 0;

                            } else if (level.mapGrid[nextX][nextY + 1] == 3) {

                                // standing above a ladder
                                frame = 4;
                                state = 0;
                            }

                        }

                    }

                    // advance one step
                    return true;

                // Down in state 1 does not step unless a fall starts, yet it returns true either
                // way.
                case 6: // down

                    // check to see if we should fall
                    int nextX = pos[0] / level.tileWidth;
                    // nextY is the row under the mover, so the mover must not be on the bottom row
                    // here.
                    int nextY = (pos[1] / level.tileHeight) + 1;
                    if (level.canFallInto(level.mapGrid[nextX][nextY])) {

                        // fall
                        pos[1] += level.moveStep;
                        // The first moveStep is taken here, so pos[1] leaves row alignment.
                        // steer's state 2 branch then adds moveStep until the next row.
                        frame = 8;
                        state = 2;

                    } else {

                        switch (facing) {
                            case 2:
                                frame = 0;
                                break;

                            case 5:
                                frame = 2;
                                break;

                            default:
                                break;
                        }

                        // back to walking
                        state = 0;

                    }

                    // advance one step
                    return true;

                // Up and unknown codes leave the switch and return false.
                default:
                    // do nothing
            }

        } else {

            // Any state other than 1. Each case moves by speed. Except for up, each re-reads the
            // grid only when the axis of travel lands on a tile boundary.
            switch (direction) {

                // Up never checks the grid or changes state. steer calls it only between rows,
                // after tryStep has accepted the tile.
                case 1: // up
                    pos[1] -= speed;
                    // remainder is pos[1] modulo tileWidth, and frames 4 and 5 swap at remainders
                    // 3 and 7. With speed 1 and tileWidth 16 that is twice per tile. With speed 2
                    // from an aligned start the remainder stays even, so the frame never changes.
                    int remainder = pos[1] % level.tileWidth;
                    if ((remainder == 3) || (remainder == 7)) {
                        frame = (byte) ((frame + 1) % 2 + 4);
                    }

                    return true;

                case 2: // left
                    // remainder is declared in case 1 and all switch cases share one scope, so
                    // this case only assigns it. Moving or removing case 1 stops this from
                    // compiling.
                    pos[0] -= speed;
                    remainder = pos[0] % level.tileWidth;
                    if ((remainder == 3) || (remainder == 7)) {
                        // Walking left alternates frames 0 and 1, swapped at remainders 3 and 7.
                        frame = (byte) ((frame + 1) % 2);
                    }

                    // check if we reached a tile boundary
                    if (remainder == 0) {
                        // On a column boundary: take a type 5 tile if empty-handed. Then enter
                        // state 1 on type 4, or start a fall if canFallInto is true for the tile
                        // below.
                        int nextX = (pos[0]) / level.tileWidth;
                        int nextY = pos[1] / level.tileHeight;

                        // check if we are on gold
                        if (level.mapGrid[nextX][nextY] == 5) {

                            // pick up the gold
                            if (!carrying) {
                                level.mapGrid[nextX][nextY] = 10;
                                carrying = true;
                            }

                        }

                        // on a type 4 tile, switch to state 1
                        if (level.mapGrid[nextX][nextY] == 4) {

                            // Type 4 skips the canFallInto check on the tile below. State 1 makes
                            // that decision at its next column.
                            frame = 6;
                            state = 1;

                        } else {

                            // check to see if we should fall
                            if (level.canFallInto(level.mapGrid[nextX][nextY + 1])) {

                                // fall
                                frame = 8;
                                // The fall starts without moving; steer's state 2 branch does the
                                // stepping.
                                state = 2;

                            }

                        }

                    }

                    // moved
                    return true;

                case 5: // right
                    pos[0] += speed;
                    remainder = pos[0] % level.tileWidth;
                    // Right swaps frames 2 and 3 at remainders 5 and 9 and tests for a boundary
                    // only at other remainders. 0 is never 5 or 9, so no boundary is skipped.
                    if ((remainder != 5) && (remainder != 9)) {

                        // check if we reached a tile boundary
                        if (remainder == 0) {
                            // Boundary handling matches walking left.
                            int nextX = (pos[0]) / level.tileWidth;
                            int nextY = pos[1] / level.tileHeight;

                            // check if we are on gold
                            if (level.mapGrid[nextX][nextY] == 5) {

                                // pick up the gold
                                if (!carrying) {
                                    level.mapGrid[nextX][nextY] = 10;
                                    carrying = true;
                                }

                            }

                            // on a type 4 tile, switch to state 1
                            if (level.mapGrid[nextX][nextY] == 4) {

                                frame = 6;
                                state = 1;

                            } else {

                                // check to see if we should fall
                                if (level.canFallInto(level.mapGrid[nextX][nextY + 1])) {

                                    // fall
                                    frame = 8;
                                    state = 2;

                                }

                            }

                        }

                    } else {

                        frame = (byte) ((frame + 1) % 2 + 2);

                    }

                    // moved
                    return true;

                case 6: // down
                    pos[1] += speed;
                    // Frames 4 and 5 swap at remainders 5 and 9 of pos[1] modulo tileWidth.
                    remainder = pos[1] % level.tileWidth;
                    if ((remainder == 5) || (remainder == 9)) {
                        frame = (byte) ((frame + 1) % 2 + 4);
                    }

                    // check if we reached a tile boundary
                    if (remainder == 0) {
                        // Unlike left and right, canFallInto is tested on nextY, the row just
                        // entered, not the row under it.
                        int nextX = (pos[0]) / level.tileWidth;
                        int nextY = pos[1] / level.tileHeight;

                        // on a type 4 tile, switch to state 1
                        if (level.mapGrid[nextX][nextY] == 4) {

                            frame = 6;
                            state = 1;

                        } else {

                            // check to see if we should fall
                            if (level.canFallInto(level.mapGrid[nextX][nextY])) {

                                // fall
                                frame = 8;
                                state = 2;

                            }

                        }

                    }

                    // moved
                    return true;

                // Unknown codes return false.
                default:
                    // do nothing
            }

        }

        // did not move
        return false;

    }

    /**
     * Try to start a move in the given direction.
     * @param direction
     * @return true if move is allowed from current location and direction
     */
    public boolean tryStep(int direction) {

        // check depending on the current state
        if (state == 1) {

            // tryStep checks a move and, when it is allowed, takes the first step itself. pos is
            // then off the grid and steer leaves the rest of the tile to tryMove. State 1 has its
            // own rules. Otherwise a direction other than facing is a turn with stricter checks,
            // and the same direction simply continues.
            switch (direction) {

                // Up from state 1. pos[1] - speed is a pixel row, and from a row-aligned position
                // it lies in the row above.
                case 1:

                    // get the tile above, make sure it is in bounds
                    int ny = pos[1] - speed;
                    // Tested in pixels before dividing. Java division truncates toward zero, so
                    // with pos[1] 0 and speed 2, -2 / 16 would give 0 and the top row would pass
                    // as its own row above.
                    if (ny < 0) {

                        // out of bounds, can't move up
                        break;

                    }

                    // convert to tile coordinates
                    ny /= level.tileHeight;

                    // compute the tile x
                    int tx = pos[0] / level.tileWidth;

                    // take the move if it is a ladder
                    if (level.mapGrid[tx][ny] == 3) {

                        // Taking a type 3 tile above leaves state 1.
                        facing = 1;
                        state = 0;
                        frame = (byte) ((frame + 1) % 2 + 4);
                        pos[1] -= speed;
                        return true;

                    }

                    break;

                // Left in state 1 keeps the state. The column to the left needs only a value of 3
                // or more.
                case 2:

                    // get the tile to the left, make sure it is in bounds
                    tx = (pos[0] / level.tileWidth) - 1;
                    // Column 0 has no neighbour to the left.
                    if (tx < 0) {

                        break;

                    }

                    ny = pos[1] / level.tileHeight;

                    // take the move if the tile is passable
                    if (level.mapGrid[tx][ny] >= 3) {

                        // Frames 6 and 7, matching tryMove's left step in state 1.
                        frame = (byte) ((frame + 1) % 2 + 6);
                        pos[0] -= speed;
                        facing = 2;
                        return true;

                    }

                    break;

                // Right from state 1 also refuses a target whose tile below is 100.
                case 5:

                    // make sure the new tile is in bounds
                    if ((pos[0] / level.tileWidth) + 1 >= level.mapCols) {

                        break;

                    }

                    // get the tile to the right
                    tx = (pos[0] / level.tileWidth) + 1;
                    ny = pos[1] / level.tileHeight;

                    // take the move if the tile is passable and the tile below is not type 100
                    if ((level.mapGrid[tx][ny] >= 3)
                            && (level.mapGrid[tx][ny + 1] != 100)) {

                        frame = (byte) ((frame + 1) % 2 + 6);
                        pos[0] += speed;
                        facing = 5;
                        return true;

                    }

                    break;

                // Down in state 1 always returns true, so steer tries no other direction, even
                // when the mover only resets frame and state and stays in place.
                case 6:

                    // check the tile below
                    tx = pos[0] / level.tileWidth;
                    ny = (pos[1] / level.tileHeight) + 1;
                    if (level.canFallInto(level.mapGrid[tx][ny])) {

                        // fall
                        pos[1] += level.moveStep;
                        // pos[1] has already moved by moveStep, so steer's state 2 branch carries
                        // the fall on between rows.
                        frame = 8;
                        state = 2;

                    } else {

                        switch (facing) {
                            case 2:
                                frame = 0;
                                break;

                            case 5:
                                frame = 2;
                                break;

                            default:
                                break;
                        }

                        // back to walking
                        state = 0;

                    }

                    return true;

                // Refused moves and unknown codes end at return false.
                default:
            }

        } else if (direction != facing) {

            // try moving the new direction immediately
            switch (direction) {

                // Turning up needs type 3 in the row above and in the current row, which is ny + 1
                // when pos[1] is row-aligned.
                case 1:

                    int nx = pos[0];
                    int ny = pos[1];
                    // tx starts as a pixel value and is divided below.
                    int tx = nx;

                    // get the tile above, make sure it is in bounds
                    ny -= speed;
                    if (ny < 0) {

                        break;

                    }

                    // convert to grid coordinates
                    ny /= level.tileHeight;
                    tx /= level.tileWidth;

                    // take the move if the ladder continues
                    if ((level.mapGrid[tx][ny] == 3)
                            && (level.mapGrid[tx][ny + 1] == 3)) {

                        // A turn sets facing but never state. Frames alternate 4 and 5.
                        facing = 1;
                        frame = (byte) ((frame + 1) % 2 + 4);
                        pos[1] -= speed;
                        return true;

                    }

                    break;

                // tx <= 0 rejects column 0 before tx - 1 is used.
                case 2:

                    // make sure there is a tile to the left
                    tx = pos[0] / level.tileWidth;
                    if (tx <= 0) {

                        break;

                    }

                    ny = pos[1] / level.tileHeight;

                    // current tile and the tile below it
                    byte left = level.mapGrid[tx][ny];
                    // left and leftBelow are the mover's own tile and the one under it. The tiles
                    // to the left are read after tx is decreased.
                    byte leftBelow = level.mapGrid[tx][ny + 1];

                    // get the tile one over
                    tx -= 1;

                    // the tile on the left and the tile below it
                    byte leftOver = level.mapGrid[tx][ny];
                    byte leftOverBelow = level.mapGrid[tx][ny + 1];

                    // && binds tighter than ||, so this reads: target is 3, or target is 4, or
                    // target is above 4 and the tile under it is below 3, 100 or 7. Types 3 and 4
                    // pass whatever lies under them.
                    if ((left == 3) && (leftBelow == 3)) {

                        // we are in a ladder, only some moves are allowed
                        if ((leftOver == 3)
                                || (leftOver == 4)
                                || (leftOver > 4)
                                && ((leftOverBelow < 3)
                                || (leftOverBelow == 100)
                                || (leftOverBelow == 7))) {

                            facing = 2;
                            frame = (byte) ((frame + 1) % 2);
                            pos[0] -= speed;
                            return true;

                        }

                    } else {

                        // we are not in a ladder, we can go anywhere passable
                        if (leftOver >= 3) {

                            // Off a type 3 column any target of 3 or more is accepted, without
                            // looking at the tile under it.
                            facing = 2;
                            frame = (byte) ((frame + 1) % 2);
                            pos[0] -= speed;
                            return true;

                        }

                    }

                    break;

                case 5:

                    // make sure the we are still in bounds
                    nx = pos[0];
                    // Refused when the column to the right would be mapCols or beyond.
                    if ((nx / level.tileWidth) + 1 >= level.mapCols) {

                        break;

                    }

                    tx = nx / level.tileWidth;
                    ny = pos[1] / level.tileHeight;

                    // current tile and the tile below it
                    byte right = level.mapGrid[tx][ny];
                    // right and rightBelow are the mover's own tile and the one under it. The
                    // tiles to the right are read after tx is increased.
                    byte rightBelow = level.mapGrid[tx][ny + 1];

                    // get the tile to the right
                    tx += 1;

                    // the tile on the right and the tile below it
                    byte rightOver = level.mapGrid[tx][ny];
                    byte rightOverBelow = level.mapGrid[tx][ny + 1];

                    // Same grouping as the left turn: && binds first, so the rightOverBelow test
                    // applies only when rightOver is above 4, and 3 and 4 pass whatever is under
                    // them.
                    if ((right == 3) && (rightBelow == 3)) {

                        // we are in a ladder, only some moves are allowed
                        if ((rightOver == 3)
                                || (rightOver == 4)
                                || (rightOver > 4)
                                && ((rightOverBelow < 3)
                                || (rightOverBelow == 100)
                                || (rightOverBelow == 7))) {

                            facing = 5;
                            frame = (byte) ((frame + 1) % 2 + 2);
                            pos[0] += speed;
                            return true;
                        }

                    } else {

                        // we are not in a ladder, we can go anywhere passable
                        if (rightOver >= 3) {

                            facing = 5;
                            frame = (byte) ((frame + 1) % 2 + 2);
                            pos[0] += speed;
                            return true;

                        }

                    }

                    break;

                case 6:

                    nx = pos[0] / level.tileWidth;

                    // make sure the new tile is in bounds
                    if (pos[1] / level.tileHeight + 1 >= level.mapRows) {

                        // There is no row beyond the bottom row.
                        break;

                    }

                    // always move down a ladder if one is available
                    if (level.mapGrid[nx][pos[1] / level.tileHeight + 1] == 3) {

                        // A type 3 tile below is always accepted when turning down.
                        facing = 6;
                        frame = (byte) ((frame + 1) % 2 + 4);
                        pos[1] += speed;
                        return true;

                    } else if ((level.mapGrid[nx][pos[1] / level.tileHeight] == 3)
                            && (level.mapGrid[nx][pos[1] / level.tileHeight + 1] > 3)) {

                        // Otherwise the mover must stand on type 3 with a value above 3 below it.
                        facing = 6;
                        frame = (byte) ((frame + 1) % 2 + 4);
                        pos[1] += speed;
                        return true;

                    }

                    break;

                default:
            }

        } else {

            // keep moving in the current direction
            switch (direction) {

                // Continuing in the current direction leaves facing and state unchanged.
                case 1:

                    // get the tile above, make sure it is in bounds
                    int ny = (pos[1] / level.tileHeight) - 1;
                    // ny comes from whole tiles here, unlike the pixel test of the turn branch. At
                    // row alignment both name the row above.
                    if (ny < 0) {

                        break;

                    }

                    // compute the tile x
                    int tx = (pos[0]) / level.tileWidth;

                    // take the move if it is a ladder
                    if (level.mapGrid[tx][ny] == 3) {

                        frame = (byte) ((frame + 1) % 2 + 4);
                        pos[1] -= speed;
                        return true;

                    }

                    break;

                // Continuing left or right accepts any target of 3 or more, without looking at the
                // tile under it.
                case 2:

                    // get the tile to the left, make sure it is in bounds
                    tx = (pos[0] / level.tileWidth) - 1;
                    if (tx < 0) {

                        break;

                    }

                    ny = pos[1] / level.tileHeight;

                    // take the move if the tile is passable
                    if (level.mapGrid[tx][ny] >= 3) {

                        frame = (byte) ((frame + 1) % 2);
                        pos[0] -= speed;
                        return true;

                    }

                    break;

                case 5:

                    // get the tile to the right, make sure it is in bounds
                    tx = (pos[0] / level.tileWidth) + 1;
                    if (tx >= level.mapCols) {

                        break;

                    }

                    ny = pos[1] / level.tileHeight;

                    // take the move if the tile is passable
                    if (level.mapGrid[tx][ny] >= 3) {

                        frame = (byte) ((frame + 1) % 2 + 2);
                        pos[0] += speed;
                        return true;

                    }

                    break;

                // Continuing down accepts any value of 3 or more, wider than turning down, which
                // needs type 3 below or underfoot.
                case 6:

                    // get the tile below, make sure it is in bounds
                    ny = (pos[1] / level.tileHeight) + 1;
                    if (ny >= level.mapRows) {

                        break;

                    }

                    tx = pos[0] / level.tileWidth;

                    // take the move if the tile is passable
                    if (level.mapGrid[tx][ny] >= 3) {

                        frame = (byte) ((frame + 1) % 2 + 4);
                        pos[1] += speed;
                        return true;

                    }

                    break;

                default:
            }

        }

        // this was not a valid move
        return false;

    }

    /**
     * Check to see if we have bumped into the user
     *
     * @return true if an enemy mover has bumped into the user
     */
    public boolean overlapsPlayer() {
        // Each box is tileWidth by tileHeight, and a hit needs more than 2 pixels of overlap on
        // each axis. With tileWidth 16 and player x 100, x overlaps for pos[0] from 87 to 113.
        return (pos[1] < level.playerPosition[1] + level.tileHeight - 2)
                && (pos[1] + level.tileHeight > level.playerPosition[1] + 2)
                && (pos[0] < level.playerPosition[0] + level.tileWidth - 2)
                && (pos[0] + level.tileWidth > level.playerPosition[0] + 2);

    }

    /**
     * Graphics rendering method for the mover
     *
     * @param graphics
     */
    public void draw(Graphics graphics) {

        // set the clipping region to the game area
        int tx = pos[0] + level.mapOffsetX + level.viewX;
        // Screen position is the pixel position plus map offset plus view scroll.
        int ty = pos[1] + level.mapOffsetY + level.viewY;
        // The clip height keeps the sprite above hudY. With hudY 200, ty 195 and tileHeight 16
        // only 5 rows show, and at ty 200 or more nothing does.
        int ch = level.hudY - ty;
        
        // Clamped to 0 through tileHeight, so a mover partly or fully below hudY is cut there.
        if (ch < 0) {

            ch = 0;

        }
        if (ch > level.tileHeight) {

            ch = level.tileHeight;

        }
        // The clip stays set after draw returns, so later drawing must set its own.
        graphics.setClip(tx, ty, level.tileWidth, ch);
        // The whole sheet is drawn shifted so the cell at column moverFrameOffsets[frame][0], row
        // moverFrameOffsets[frame][1] lands on tx, ty. For cell 2, 1 with 16-pixel tiles the sheet
        // goes to tx - 32, ty - 16.
        graphics.drawImage(level.tiles, tx - level.moverFrameOffsets[frame][0] * level.tileWidth,
                ty - level.moverFrameOffsets[frame][1] * level.tileHeight, Graphics.TOP | Graphics.LEFT);

        // draw any carried gold
        if (carrying) {

            // clip to one tile above
            ch = level.hudY - ty + level.tileHeight;
            // The gold sits one tile higher, so its clip height is larger by tileHeight and
            // clamped the same way.
            if (ch < 0) {

                ch = 0;

            }
            if (ch > level.tileHeight) {

                ch = level.tileHeight;

            }
            graphics.setClip(tx, ty - level.tileHeight, level.tileWidth, ch);
            level.tileSprites[5].draw(graphics, tx, ty - level.tileHeight);

        }

    }

}
