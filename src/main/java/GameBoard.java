import java.util.Vector;

final public class GameBoard {

    public int pixelWidth;
    public int pixelHeight;
    public int cols;
    public int rows;
    public int type;
    public int originX;
    public int maxX = 30;
    public int maxY = 30;
    public int counter = 0;
    public int stage = 0;
    public int turnCount;
    public int shapeSize;
    public int score;
    public int speed;
    public int bonus;
    public int combo;
    public int penalty;
    public int lastX;
    public int lastY;
    public int selectedIndex;
    public int mode; // game mode
    public int timer;
    public int elapsed;
    public int tick;
    public boolean active;
    public boolean paused;
    public boolean dirty;
    public boolean finished;
    public int[][] grid;         // content of the grid

    /**
     * This form leaves grid null, mode 1, and shapeSize, turnCount and speed at 0.
     */
    public GameBoard(int t, int phase, int midV, int width) {
        tick = 0;
        active = true;
        selectedIndex = -1;
        score = 0;
        shapeSize = 0;
        turnCount = 0;
        lastX = -1;
        lastY = -1;
        paused = false;
        dirty = false;
        finished = false;
        stage = 0;
        timer = 0;
        elapsed = 0;
        speed = 0;
        bonus = 0;
        combo = 0;
        penalty = 0;

        type = t;
        // Odd widths truncate under integer division. For example width 20, phase 3, midV 2 gives
        // cols 6 and rows 9, so pixelWidth 6*15=90 and pixelHeight 9*8=72.
        cols = phase + midV + 1;
        rows = width / 2 - phase + midV;
        pixelWidth = cols * (16 - 1);
        pixelHeight = rows * 8;
        originX = 0;
        mode = 1;
    }

    public GameBoard(int t, int phase, int midV, int gameMode, int width, int[][] g) {
        tick = 0;
        active = true;
        selectedIndex = -1;
        score = 0;
        shapeSize = 0;
        turnCount = 0;
        lastX = -1;
        lastY = -1;
        paused = false;
        dirty = false;
        finished = false;
        stage = 0;
        timer = 0;
        elapsed = 0;
        speed = 0;
        bonus = 0;
        combo = 0;
        penalty = 0;

        type = t;
        cols = phase + midV + 1;
        rows = width / 2 - phase + midV;
        pixelWidth = cols * (16 - 1);
        pixelHeight = rows * 8;
        originX = 0;

        mode = gameMode;
        // Keeps the caller's array itself, not a copy, so later writes through either reference
        // are seen by both.
        grid = g;
        Vector vpoint = new Vector(5);
        shapeSize = 4;

        // initialize the attributes
        if (type == 11) {
            turnCount = 4;
            shapeSize = 5;
            speed = 10;
        } else if (type == 3 || type == 6) {
            turnCount = 2;
            speed = 7;
        } else {
            turnCount = 2;
            speed = 7;
        }
        paused = false;
    }

    /**
     * Unlike the constructor above, turnCount and speed stay 0 here.
     */
    public GameBoard(int t, int phase, int midV, int gameMode, int width) {
        tick = 0;
        active = true;
        selectedIndex = -1;
        score = 0;
        shapeSize = 0;
        turnCount = 0;
        lastX = -1;
        lastY = -1;
        paused = false;
        dirty = false;
        finished = false;
        stage = 0;
        timer = 0;
        elapsed = 0;
        speed = 0;
        bonus = 0;
        combo = 0;
        penalty = 0;
        this.type = t;
        this.cols = phase + midV + 1;
        this.rows = width / 2 - phase + midV;
        this.pixelWidth = cols * (16 - 1);
        this.pixelHeight = this.rows * 8;
        this.originX = 0;
        this.mode = gameMode;
        this.grid = grid;
        Vector vpoint = new Vector(5);
        shapeSize = 4;
        paused = false;
    }
}
