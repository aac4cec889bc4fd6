/*
 * Runs a tile-clearing puzzle on a grid of 12-pixel cells sized to the canvas, along with its
 * menu, high-score list, about screen and name entry. The board holds color codes, with 0 meaning
 * empty. Pressing fire on a tile that has a same-colored neighbor clears its whole connected group
 * through removeGroup; applyGravity then drops tiles and collapseColumns shifts empty columns
 * right. keyPressed and commandAction move between modes through the flags inMenu, showingScores,
 * showingAbout, nameEntry and gameOver, and paint draws the board plus the overlay for the first
 * flag it finds set. When no adjacent equal pair remains, checkCompletion compares the remaining
 * tile count with the score store to choose between name entry and the menu.
 */
package sollerio;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BlockCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Shared by every instance and by the static helpers, and set from the canvas size in the
     * constructor by integer division. For example, a 176x208 canvas gives 14 columns and 17 rows.
     */
    static int cols, rows;
    boolean gameOver=false;
    final static int cellSize = 12;
    /**
     * Indexed [col][row]. 0 marks an empty cell, and 1 to 6 select colors in setTileColor;
     * initBoard only deals 1 to 5.
     */
    int[][] board;
    /**
     * Snapshot taken when a board is dealt or loaded; the '*' key copies it back into board.
     */
    int[][] startBoard;
    /**
     * Copy of the board taken just before each group removal, so '#' undoes only the most recent
     * move.
     */
    int[][] undoBoard;
    boolean visible;
    long frameDelay = 50;
    
    Display display;
    MainMidlet midlet;
    
    /**
     * Controls whether drawMenu offers the fifth menu item and whether selecting it leaves the
     * menu.
     */
    boolean canContinue=false;
    boolean showingScores=false;
    /**
     * Column and row of the highlighted cell; movement in play wraps around the board edges.
     */
    int cursorX = 0, cursorY = 0;
    int[] columnCounts;
    static int cellCount;
    boolean inMenu=true;
 
    ScoreStore saveStore;
    ScoreStore scoreStore;
    String[] scoreLines;
    
    /**
     * Five name slots. '_' is the blank placeholder and is kept in the name stored with a score.
     */
    char[] nameChars={'_','_','_','_','_'};
    int nameCursor;
    
    Image backgroundImage;


    /**
     * Order matters here: rows and cols must be known before the arrays are allocated and
     * initBoard fills them. A saved board, if present, then overwrites the freshly dealt one and
     * enables continuing.
     */
    public BlockCanvas(MainMidlet midlet) {


         try {
            // A missing or unreadable image is ignored, which leaves backgroundImage null.
            backgroundImage = Image.createImage("/0.png");
        } catch (Exception ex) {}


        rows = getHeight() / cellSize;
        cols = getWidth() / cellSize;
        cellCount = rows * cols;

        board = new int[cols][rows];
        startBoard= new int[cols][rows];
        undoBoard= new int[cols][rows];
        columnCounts = new int[cols];
        for (int i = 0; i < cols; i++) {
            columnCounts[i] = 0;
        }

        this.midlet = midlet;

        initBoard();
        
        saveStore=new ScoreStore("save",false);
        
        scoreStore=new ScoreStore("rez",true);

        
        if (saveStore.hasBoard()==true){
            canContinue=true;
            loadBoard();
            }

        try {
            addCommands();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void addCommands() throws Exception {
        setCommandListener(this);
        addCommand(new Command("Izlaz", Command.EXIT, 1));
        addCommand(new Command("Meni", Command.OK, 1));


    }

    /**
     * Only the command type is checked. The OK command works as a toggle: during play it opens the
     * menu and allows continuing unless the game is over, and from the menu it returns to the
     * board and recomputes gameOver with noMovesLeft. In the scores, about or name screens it only
     * repaints.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.EXIT) {
            MainMidlet.quit();
        }
        if (c.getCommandType() == Command.OK) {

        if (inMenu==false && showingScores==false && 
                nameEntry==false) {
            inMenu=true;
            if (gameOver==false) canContinue=true;
            else canContinue=false;
        } else if(inMenu==true) 
        {
            inMenu=false;
            if(noMovesLeft()){ 
                gameOver=true;
                nameEntry=false;
            } else gameOver=false;
        }
       
         repaint();

        }




    }

    /**
     * The board and cursor are always drawn first. At most one overlay follows, chosen in the
     * order menu, scores, about, name entry, so a set inMenu hides every other mode.
     */
    protected void paint(Graphics g) {
        
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
               setTileColor(board[col][row], g);
                g.fillRect(col * cellSize, row * cellSize, cellSize, cellSize);
                g.setColor(0x000000);
                g.drawRect(col * cellSize, row * cellSize, cellSize, cellSize);
            }
        }

       //draw cursor
       g.setColor(0xffffff);
       g.drawRect(cursorX * cellSize, cursorY * cellSize, cellSize, cellSize);


       
       if (inMenu == true) {
            drawMenu(g);
        }  else if (showingScores==true) {
            drawScores(g);
        } else if (showingAbout==true){ 
           drawAbout(g);
        } else if (nameEntry==true) {
             // Brackets mark the slot being edited; for example, nameCursor 1 with "AB___" renders
             // "A[B]___".
             String nameText="";
             for(int i=0;i<nameChars.length;i++){ 
                 if (i==nameCursor) nameText+="[";
                 nameText+=nameChars[i];
                 if (i==nameCursor) nameText+="]";
                 }


                
            g.setColor(0x7615d1);
            g.fillRect(getWidth()/2-40,getHeight()/2-30,80, 60);
            g.setColor(255, 255, 255);
            g.drawString("Upiši se !", getWidth()/2, getHeight()/2-15, Graphics.HCENTER | Graphics.TOP);
            g.drawString(nameText, getWidth()/2,getHeight()/2+5, Graphics.HCENTER | Graphics.TOP);

            
        }

    }

    /**
     * Re-queues itself on the event thread through callSerially for as long as visible is true.
     * stop clears the flag, which ends the loop after the current pass.
     */
    public void run() {
        tick();

        if (visible) {
            display.callSerially(this);
        }
    }

    /**
     * Only records when more than frameDelay (50 ms) has passed since the last tick; no game state
     * changes here.
     */
    void tick() {
        if (System.currentTimeMillis() - lastTick > frameDelay) {
            lastTick = System.currentTimeMillis();

        }
    }

   
    /**
     * Dispatches on the current mode, so only one branch runs per key, and every key press ends
     * with a repaint.
     */
    protected void keyPressed(int keyCode) {
        if ((inMenu==false && showingScores==false && nameEntry==false && gameOver==false && showingAbout==false)) {
            switch (getGameAction(keyCode)) {

                case UP:

                cursorY--;
                // Moving up from row 0 wraps to the bottom row; the other three directions wrap
                // the same way.
                if(cursorY<0) cursorY=rows-1;


                break;

                case LEFT:
                cursorX--;
                if(cursorX<0) cursorX=cols-1;
                break;

                case RIGHT:
                cursorX=cursorX+1;
                if(cursorX>=cols) cursorX=0;

                break;


                case DOWN:
                cursorY=cursorY+1;
                if(cursorY>=rows) cursorY=0;


                break;

                case FIRE:
                // A move needs a non-empty tile with at least one equal orthogonal neighbor, so
                // single tiles can't be cleared.
                if(board[cursorX][cursorY]!=0 && hasNeighborMatch()){

                        //store old board
                        for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < rows; row++) {
                        undoBoard[col][row]=board[col][row];
                        }}

                        // removeGroup leaves zeros that applyGravity fills from above, and
                        // collapseColumns then moves any column left without tiles to the right
                        // edge.
                        removeGroup(cursorX, cursorY, board[cursorX][cursorY]);
                        applyGravity();

                        collapseColumns();
                         // The settled board is tested for remaining pairs, and checkCompletion
                         // then decides the next mode.
                         if(noMovesLeft()) {
                            //game over
                             checkCompletion();
                             repaint();


                }

                }


                break;

            }

           // MIDP key codes for the star and pound keys equal the characters '*' and '#', so raw
           // keyCode is compared. These tests run after the switch, independently of the game
           // action.
           if (keyCode=='*') {
                restoreBoard(0);

           }
          if (keyCode=='#') {
                restoreBoard(1);

          }

        } else if (inMenu==true)  {
            //in menu


           switch (getGameAction(keyCode)) {

                case UP:

                // Menu selection clamps at both ends instead of wrapping. The upper bound uses
                // menuCount as last set by drawMenu.
                menuIndex--;
                if(menuIndex<0) menuIndex=0;


                break;

                case DOWN:
                menuIndex++;
                if(menuIndex>=menuCount) menuIndex=menuCount-1;


                break;

                case FIRE:
                // A new game deals a fresh random board and clears every mode flag.
                if(menuIndex==0) {
                    initBoard();
                    inMenu=false;
                    showingScores=false;
                    nameEntry=false;
                    gameOver=false;

                    if (saveStore.hasBoard()) {
                     saveStore.loadBoard();
                    }

                }
                 if(menuIndex==1) {
                    // The list is fetched before the scores screen is shown, since drawScores
                    // reads scoreLines.
                    scoreLines=scoreStore.getHighScores();
                    inMenu=false;
                    showingScores=true;

                }

                 if(menuIndex==2) {
                    inMenu=false;
                    showingAbout=true;

                }


                if(menuIndex==3) MainMidlet.quit();

                // Continuing only leaves the menu. The board is untouched, so play resumes where
                // it stopped.
                if(menuIndex==4 && canContinue) {
                    inMenu=false;
                    canContinue=false;
                }

                break;

            }
      
        } else if (showingAbout==true) {
            if ( getGameAction(keyCode) == FIRE) {
                showingAbout=false;
                inMenu=true;
            }

        } else if (showingScores==true) {
            if ( getGameAction(keyCode) == FIRE) {
                showingScores=false;
                inMenu=true;
            }

        }       else if (nameEntry==true) {

           //name entry
           switch (getGameAction(keyCode)) {
                case UP:

                // Characters cycle from '_' to 'z', which covers '`' and the lowercase letters.
                // Stepping up past 'z' wraps to '_', and stepping down past '_' wraps to 'z'.
                nameChars[nameCursor]++;
                if(nameChars[nameCursor]>'z') nameChars[nameCursor]='_';

                break;

                case LEFT:
                   // The name cursor clamps to the five slots rather than wrapping.
                   nameCursor--;
                   if(nameCursor<0) nameCursor=0;

                break;
                case RIGHT:
                   nameCursor++;
                   if(nameCursor>=nameChars.length) nameCursor=nameChars.length-1;

                break;
                case DOWN:

                nameChars[nameCursor]--;
                if(nameChars[nameCursor]<'_') nameChars[nameCursor]='z';

                break;
                case FIRE:
                    nameEntry=false;
                    inMenu=false;
                    canContinue=false;
                    nameCursor=0;

                    // The name with placeholders removed is only printed. The score is stored with
                    // all five raw characters, underscores included, and the count of remaining
                    // tiles as its value.
                    String name="";
                    for (int i=0;i<nameChars.length;i++) {

                        if (nameChars[i]!='_') name+=nameChars[i];
                    }
                    System.out.println(name);

                    scoreStore.addScore(countTiles(),
                            ""+nameChars[0]+nameChars[1]+nameChars[2]+nameChars[3]+nameChars[4]);
                    scoreLines=scoreStore.getHighScores();
                    // The updated list is shown after saving; fire on that screen returns to the
                    // menu.
                    showingScores=true;


                break;

           }






       }  else if (gameOver==true) {
            //game over
            // if fire show menu
            if (getGameAction(keyCode) == FIRE) {
                // Fire on the game-over screen returns to the menu without touching the board.
                gameOver=false;
                inMenu=true;
            }

        }
    repaint();
        
    }


    void start() {
        visible = true;
        run();
    }

    void stop() {
        visible = false;
    }

    /**
     * The Display is fetched before start, because run uses display.callSerially on its first
     * pass.
     */
    protected void showNotify() {
        display = Display.getDisplay(midlet);

        start();
    }


    protected void hideNotify() {
        stop();
    }

    long lastFrame;
    long lastTick;
    static Random random = new Random(System.currentTimeMillis());


    /**
     * One value is drawn and discarded before w is taken. For example, with n = 5 and w =
     * 0x80000000 (2147483648), w*n = 10737418240, and shifting right by 32 gives 2. Because w is
     * below 2^32, the result stays below n for positive n.
     */
    static int randomInt(int n) {
         // scales an unsigned 32-bit random value into the range [0, n)
         random.nextInt();
         long w=random.nextInt() & 0xffffffffL;
         return (int) ((w*n) >> 32);
    }


    final static int fixedDelay = 30;
    int menuIndex=0;
    String[] menuItems={"Nova igra", 
                        "Top lista", 
                        "O Igri" , 
                        "Izlaz",
                        "Nastavi"};
    int menuCount=0;
    boolean nameEntry=false;
    boolean showingAbout=false;

    /**
     * Gives each cell a random color from 1 to 5 and sets the start and undo snapshots to the same
     * values, so '*' and '#' both return to this deal.
     */
    void initBoard() {

        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {

                board[col][row] = randomInt(5)+1;
                startBoard[col][row]=board[col][row];
                undoBoard[col][row]=board[col][row];
            }
        }
    }

    /**
     * Codes outside 0 to 6 leave the current color of g unchanged.
     */
    void setTileColor(int color, Graphics g) {

                    switch(color) {

                    case 0:
                        g.setColor(0x000000);
                    break;

                    case 1:
                        g.setColor(0xf50b0b);
                    break;

                    case 2:
                        g.setColor(0xedf50b);
                    break;
                   case 3:
                        g.setColor(0x4df50b);
                    break;

                   case 4:
                        g.setColor(0xf50bd1);
                    break;

                   case 5:
                        g.setColor(0x0b68f5);
                    break;

                   case 6:
                        g.setColor(0xf59f0b);
                    break;

                    }

    }

   /**
    * Recursively clears the connected group of this color containing (col,row). Each match helper
    * zeroes the current cell as soon as it finds a matching neighbor, before the recursion, so the
    * neighbor no longer sees this cell as the same color and the walk cannot come back to it. The
    * last assignment clears the cell even when no neighbor matched. Callers pass the nonzero color
    * of the starting cell; with 0 the walk would spread across empty cells.
    */
   void removeGroup(int col, int row, int color) {
        if (matchRight(col,  row,  color)) {
            removeGroup(col + 1, row, color);
        }

        if (matchLeft(col,  row,  color))  {
            removeGroup(col - 1, row, color);
        }

        if (matchDown(col,  row,  color)) {
            removeGroup(col , row+1, color);
        }


        if (matchUp(col,  row,  color)) {
            removeGroup(col , row-1, color);
        }


        board[col][row] = 0;

    }

   /**
    * For each column, scans from bottom to top and counts the empty cells seen so far in
    * spaceDepth; each tile above them moves down by that count. Example with rows 0 to 3 holding
    * A,0,B,0: row 3 makes the depth 1, so B moves from row 2 to row 3. Row 1 makes it 2, so A
    * moves from row 0 to row 2, giving 0,0,A,B.
    */
   void applyGravity() {
        //apply gravity
        for (int col = 0; col < cols; col++) {
            int spaceDepth = 0;

            for (int row = rows - 1; row >= 0; row--) {
                if (board[col][row] == 0) {
                    spaceDepth++;
                }
                if (spaceDepth > 0 && board[col][row] != 0) {
                if((row+spaceDepth)<rows) {
                    board[col][row + spaceDepth] = board[col][row];

                    board[col][ row] = 0;
                } else board[col][ row] = 0;
                }


            }
        }

    }

    /**
     * Scans columns from the right. An empty column is moved to the right edge by swapping it with
     * each column to its right, so the columns with tiles close up to the left. The columns it
     * passes were already checked, so no rescan is needed. Example: X, empty, Y becomes X, Y,
     * empty.
     */
    void collapseColumns() {
                for (int col = cols - 1; col >= 0; col--) {
                boolean empty = true;
                for (int row = 0; row < rows; row++) {
                    if (board[col][row] != 0) {
                        empty = false;
                    }
                }


                if (empty) {
                   for (int a = col; a < cols - 1; a++) {
                      for (int row = 0; row < rows; row++) {
                            //collapse
                            int clr=board[a][row];
                            board[a][row] = board[a + 1][row];
                            board[a + 1][row] = clr;

                        }
                   }


                }

            }
    }
    /**
     * Checks the four orthogonal neighbors of the cursor cell, each guarded against the board
     * edge, and reports whether any holds the same value.
     */
    boolean hasNeighborMatch(){
         boolean yes=false;
         //right
        if (cursorX<cols-1 &&
                (board[cursorX][cursorY]==board[cursorX+1][cursorY])
                ) yes=true;

        if (cursorY<rows-1 &&
                (board[cursorX][cursorY]==board[cursorX][cursorY+1])
                ) yes=true;


        if (cursorX>0 &&
                (board[cursorX][cursorY]==board[cursorX-1][cursorY])
                ) yes=true;


        if (cursorY>0 &&
                (board[cursorX][cursorY]==board[cursorX][cursorY-1])
                ) yes=true;

        return yes;
        }


    /**
     * All four match helpers follow this pattern. Each returns true when the neighbor in its
     * direction is inside the board and equals color, and in that case it also clears the current
     * cell, which removeGroup relies on.
     */
    boolean matchLeft(int col, int row, int color) {
        boolean yes = false;
        if (col>0 && color== board[col-1][row]) {
            //remove tile in board
            yes = true;
            board[col][ row] = 0;
        }

        return yes;

    }

    boolean matchRight(int col, int row, int color) {
        boolean yes = false;
        if (col<cols-1 && color== board[col+1][row]) {
            //remove tile
            yes = true;

            board[col][ row] = 0;

        }


        return yes;

    }


    boolean matchUp(int col, int row, int color) {
        boolean yes = false;
        if (row>0 && color== board[col][row-1]) {
            //remove tile
            yes = true;
            board[col][ row] = 0;

        }

        return yes;
    }


    
    boolean matchDown(int col, int row, int color) {
        boolean yes = false;
        if (row<rows-1 && color== board[col][row+1]) {
            //remove tile
            yes = true;
           board[col][ row] = 0;
        }


        return yes;
        
    }


    /**
     * Checking only the right and lower neighbor of each cell covers every adjacent pair once. An
     * equal pair counts only when it is not empty, so an all-empty board reports no moves left.
     */
    boolean noMovesLeft(){
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (col + 1 < cols && board[col][row] == board[col + 1][row]) {
                    if(board[col][row]!=0) return false;
                }
                        
                 if (row + 1 < rows && board[col][row] == board[col][row + 1]) {
                    if(board[col][row]!=0) return false;
                }
                 }
                 }
        
        return true;
    }

    
   /**
    * The score is the number of non-empty cells left, so clearing more tiles gives a smaller
    * number.
    */
   int countTiles(){
            int score=0;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (board[col][row]!=0){ score++;}
                        

                 }
                 }
        return score;
    }
   
    void drawMenu(Graphics g) {


            // menuCount is only set here, during paint. "Nastavi" (the last item, index 4) can
            // only be reached when canContinue is true; menuIndex is clamped to the items offered.
            if(canContinue==true) menuCount=menuItems.length;
            else menuCount=menuItems.length-1;
            if(menuIndex>=menuCount) menuIndex=menuCount-1;


            for (int i = 0; i < menuCount; i++) {
            if (menuIndex == i) {
                // selected item
                 g.setColor(0x7615d1);
            } else
            {
                g.setColor(0xa69f7);
            }

            // Items are 10-pixel bars spaced 11 pixels apart from y = 10, across the middle half
            // of the width.
            g.fillRect(getWidth() / 4, 10 + (11 * i), getWidth() / 2, 10);
            g.setColor(0x000000);
            g.drawRect(getWidth() / 4, 10 + (11 * i), getWidth() / 2, 10);
            g.setColor(0xdef70a);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(menuItems[i], getWidth() / 2, 11 + (11 * i), Graphics.HCENTER | Graphics.TOP);
        }
    }
    /**
     * Uses the same layout as the menu, one bar per entry in scoreLines.
     */
    void drawScores(Graphics g) {
        for (int i = 0; i < scoreLines.length; i++) {
            if (i == scoreLines.length - 1) {
                // last line is highlighted
                g.setColor(0x7615d1);
            
            } else
            {
                g.setColor(0xa69f7);
            }
            g.fillRect(getWidth() / 4, 10 + (11 * i), getWidth() / 2, 10);
            g.setColor(0x000000);
            g.drawRect(getWidth() / 4, 10 + (11 * i), getWidth() / 2, 10);
            g.setColor(0xdef70a);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            g.drawString(scoreLines[i], getWidth() / 2, 11 + (11 * i), Graphics.HCENTER | Graphics.TOP);
        }

    }

    
     /**
      * Reads the saved values in column-major order, with all rows of column 0 first, so the array
      * needs at least cols*rows entries in that layout. The start and undo snapshots are reset to
      * match the loaded board.
      */
     void loadBoard(){
                int arr[]=saveStore.loadBoard();
                int k=0;
                for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    board[col][row]=arr[k++];
                    startBoard[col][row]=board[col][row];
                    undoBoard[col][row]=board[col][row];
                }}
     }
     
     /**
      * Name entry opens only when the remaining tile count is below scoreStore.getTopScore().
      * Otherwise the other mode flags are cleared and the menu opens without the continue item.
      */
     void checkCompletion(){
         if (countTiles()<scoreStore.getTopScore()){
                //name entry
               nameEntry=true;
         } else {
               //game over
               inMenu=true;
               nameEntry=false;
               showingScores=false;
               gameOver=false;
               canContinue=false;
         }

     }

    /**
     * Values other than 0 and 1 do nothing. Board cells are copied element by element, so later
     * moves leave the snapshots unchanged.
     */
    void restoreBoard(int n) {
        //0=restart,1=undo
        if(n==0) {
        //restart
            for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                board[col][row]=startBoard[col][row];
            }}

        } else if(n==1) {
            for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                board[col][row]=undoBoard[col][row];
            }}

        }
    }

    /**
     * Rows here are 10 pixels apart, so the bars touch, and only the highlighted last line gets an
     * outline. The bars span three quarters of the width, starting at width/8.
     */
    void drawAbout(Graphics g) {
         // show about lines
        String[] aboutLines={"Code","Example","dev. team","back"};

            for (int i = 0; i < aboutLines.length; i++) {
            if (aboutLines.length-1 == i) {
                // last line is highlighted
                 g.setColor(0x7615d1);
            } else
            {
                g.setColor(0xa69f7);
            }

            g.fillRect(getWidth() / 8, 10 + (10 * i), (getWidth() / 4)*3, 10);
            g.setColor(0x000000);
            if ( aboutLines.length-1 == i) g.drawRect(getWidth() / 8, 10 + (10 * i), (getWidth() / 4)*3, 10);
            g.setColor(0xdef70a);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(aboutLines[i], getWidth() / 2, 11 + (10 * i), Graphics.HCENTER | Graphics.TOP);
        }

    }


}
