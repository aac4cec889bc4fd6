/*
 * Runs a time-limited trial and hands the screen to a BlockCanvas game. Each start opens the
 * "trial" store: an empty store gets the current time, and if a stored time is more than 30 days
 * old a notice is shown and the app quits. Otherwise the game canvas is shown. On shutdown,
 * saveGame serialises the canvas board into the canvas's saveStore.
 */
package sollerio;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet{
	
	private static MainMidlet instance;
	
	private BlockCanvas gameCanvas;
	ScoreStore trialStore;
	
	/**
	 * A day is 86,400,000 ms, so the 30-day limit used in startApp is 2,592,000,000 ms.
	 */
	final long hourMillis = 3600 * 1000;
	final long dayMillis = hourMillis * 24;
	
    public MainMidlet() {
    	gameCanvas = new BlockCanvas(this);

    	// The static quit() reaches the running MIDlet only through this field.
    	instance = this;
    }

    public void startApp() {
    	trialStore = new ScoreStore("trial", false);
    	
    	try{
	    	if(trialStore.recordStore.getNumRecords() == 0){
	    		long now = System.currentTimeMillis();
	    		trialStore.saveTime(now);
	    	}
	    	else{
		    	long now = System.currentTimeMillis();
		    	// The first run's time stays in the store and is never rewritten, so this
		    	// difference keeps growing across restarts.
		    	if(now - trialStore.getTimestamp() > dayMillis * 30){	//istekao
		    		Form f = new Form("Obavestenje:");
		    		f.append("Test period je istekao... ");
		    		f.append("Potrazite kompletnu verziju igre na wap.games.example");
					Display.getDisplay(this).setCurrent(f);
					try{
						// Holds the notice on screen for four seconds before quit tears the app
						// down.
						Thread.sleep(4000);
					}catch(Exception ex){}

		    		quit();
		    		return;
		    	}	    		
	    	}
    	}catch(Exception ex){
    	}
    	
    	// A failure while reading the store is swallowed above, so the game is shown anyway.
    	Display.getDisplay(this).setCurrent(gameCanvas);
        
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    	saveGame();    	
    }
    
    public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
    void saveGame(){
    	// A board is saved while play is under way, or from a menu or score screen when the game
    	// can continue and no board is stored yet.
    	if (	(!((gameCanvas.inMenu || gameCanvas.showingScores ||  gameCanvas.nameEntry)) || 
    					(gameCanvas.canContinue && !gameCanvas.saveStore.hasBoard())) ) {
			// The layout is the cell count followed by the cells column by column; for example, 8
			// columns and 10 rows give 81 ints with [0] = 80.
			int[] boardSerialized = new int[BlockCanvas.cols * BlockCanvas.rows + 1];
			boardSerialized[0] = BlockCanvas.cols * BlockCanvas.rows;
			
			int ind = 1;    		  			
			for (int col = 0; col < BlockCanvas.cols; col++)
				for (int row = 0; row < BlockCanvas.rows; row++)
					boardSerialized[ind++] = gameCanvas.board[col][row];
	    		      
			gameCanvas.saveStore.saveBoard(boardSerialized);    		
    	}
    }
}
