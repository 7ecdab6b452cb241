/**
 * Holds the state of one unit on a tile map as public mutable fields for other code to read and
 * update: its cell and pixel position, combat values such as hit points, mana, reach and speed,
 * and patrol, pursuit, stun and recoil flags. Each constructor turns a cell pair into a column and
 * row with the same formula, then scales them by GameCanvas.TILE_WIDTH and TILE_HEIGHT into
 * pixels. The six-argument constructor also stores a patrol path and sets reach, view range and
 * speed by type, while the other two leave reach and speed at 0.
 */
final public class GameBoard {

    public int pixelX;
    public int pixelY;
    public int cols;
    public int rows;
    public int type;
    public int actionState;
    /**
     * Field initializers run before every constructor body, so each unit starts with 30 hit points
     * and 30 mana, and with counter and recoilTimer at 0.
     */
    public int hitPoints = 30;
    public int manaPoints = 30;
    public int counter = 0;
    public int recoilTimer = 0;
    public int attackReach;
    public int viewRange;
    public int attackTimer;
    public int speed;
    public int stunTicks;
    public int stepsTaken;
    public int lastDamage;
    public int targetCol;
    public int targetRow;
    public int selectedIndex;
    public int heading; // 1 up, 2 down, 3 left, 4 right
    public int timer;
    public int walkSpeed;
    public int patrolIndex;
    public boolean patrolForward;
    public boolean pursuing;
    public boolean defeated;
    public boolean recoiling;
    public int[][] patrolPath;         // patrol points, each {column, row}

    /**
     * This form leaves patrolPath null, heading 1, and viewRange, attackReach and speed at 0.
     */
    public GameBoard(int t, int cellCol, int cellRow, int tileRows) {
        patrolIndex = 0;
        patrolForward = true;
        // selectedIndex, targetCol and targetRow start at -1 rather than 0, and patrolForward
        // starts true; the other counters, timers and flags are set to 0 or false, the same values
        // Java would give them by default.
        selectedIndex = -1;
        attackTimer = 0;
        viewRange = 0;
        attackReach = 0;
        targetCol = -1;
        targetRow = -1;
        pursuing = false;
        defeated = false;
        recoiling = false;
        recoilTimer = 0;
        timer = 0;
        walkSpeed = 0;
        speed = 0;
        stunTicks = 0;
        stepsTaken = 0;
        lastDamage = 0;

        type = t;
        // An odd tileRows truncates under integer division. For example tileRows 20, cellCol 3 and
        // cellRow 2 give cols 6 and rows 9, so pixelX 6*15=90 and pixelY 9*8=72.
        cols = cellCol + cellRow + 1;
        rows = tileRows / 2 - cellCol + cellRow;
        pixelX = cols * GameCanvas.TILE_WIDTH;
        pixelY = rows * GameCanvas.TILE_HEIGHT;
        actionState = 0;
        heading = 1;
    }

    public GameBoard(int t, int cellCol, int cellRow, int startHeading, int tileRows, int[][] g) {
        patrolIndex = 0;
        patrolForward = true;
        selectedIndex = -1;
        attackTimer = 0;
        viewRange = 0;
        attackReach = 0;
        targetCol = -1;
        targetRow = -1;
        pursuing = false;
        defeated = false;
        recoiling = false;
        recoilTimer = 0;
        timer = 0;
        walkSpeed = 0;
        speed = 0;
        stunTicks = 0;
        stepsTaken = 0;
        lastDamage = 0;

        type = t;
        // This is the same cell-to-position formula as in the first constructor, so units built by
        // either constructor sit on the same grid.
        cols = cellCol + cellRow + 1;
        rows = tileRows / 2 - cellCol + cellRow;
        pixelX = cols * GameCanvas.TILE_WIDTH;
        pixelY = rows * GameCanvas.TILE_HEIGHT;
        actionState = 0;

        heading = startHeading;
        patrolPath = g;
        // View range is set to 4 before the type check, so only type 11 changes it, raising it to
        // 5.
        viewRange = 4;

        // initialize the attributes
        if (type == 11) {
            attackReach = 4;
            viewRange = 5;
            speed = 10;
        } else if (type == 3 || type == 6) {
            attackReach = 2;
            speed = 7;
        } else {
            attackReach = 2;
            speed = 7;
        }
        pursuing = false;
    }

    /**
     * Unlike the constructor above, attackReach and speed stay 0 here.
     */
    public GameBoard(int t, int cellCol, int cellRow, int startHeading, int tileRows) {
        patrolIndex = 0;
        patrolForward = true;
        selectedIndex = -1;
        attackTimer = 0;
        viewRange = 0;
        attackReach = 0;
        targetCol = -1;
        targetRow = -1;
        pursuing = false;
        defeated = false;
        recoiling = false;
        recoilTimer = 0;
        timer = 0;
        walkSpeed = 0;
        speed = 0;
        stunTicks = 0;
        stepsTaken = 0;
        lastDamage = 0;
        this.type = t;
        this.cols = cellCol + cellRow + 1;
        this.rows = tileRows / 2 - cellCol + cellRow;
        this.pixelX = cols * GameCanvas.TILE_WIDTH;
        this.pixelY = this.rows * GameCanvas.TILE_HEIGHT;
        this.actionState = 0;
        this.heading = startHeading;
        this.patrolPath = patrolPath;
        // The view range of 4 matches the six-argument constructor, but no type-based values are
        // set after it.
        viewRange = 4;
        pursuing = false;
    }
}
