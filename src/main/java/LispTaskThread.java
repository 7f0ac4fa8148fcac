/*
 * Background worker that runs queued s-expressions one at a time. enqueue appends under the queue
 * lock; run takes the head, forces it, then shows whatever Displayable the task left in display,
 * or an error Alert if it threw, and sleeps 100 ms whenever the queue is empty. The loop runs
 * until stopped is set true.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class LispTaskThread extends Thread {
    public LispTaskThread() {
	}
	
	public final void enqueue( SExpression task ) {
		synchronized( queue ) {
			queue.addElement( task );
		}
	}
	
	public final void run() {
		stopped = false;
		// Loops until stop() sets stopped.
		while( !stopped ) {
			if( queue.size() > 0 ) {
				SExpression task = (SExpression) queue.elementAt( 0 );
				synchronized( queue ) {
					queue.removeElementAt( 0 );
				}
				try {
					if( AppController.logLevel != 0 ) SExpression.logMessage( "Executing s-exp: " + task.toString() );
					System.gc();
					// Cleared before each task so only a screen set by this task gets shown.
					display = null;

					task.force();

					if( display != null ) {
						if( display instanceof Alert ) {
							AppController.instance.display.setCurrent( (Alert) display, AppController.instance.canvas );
						} else AppController.show( display );
					}

				} catch( Exception e ) {
					SExpression.logMessage( "Exception in LispTask:" );
					SExpression.logMessage( e.getMessage() );
					e.printStackTrace();
					Alert alert = new Alert( "Error", e.getMessage(), null, AlertType.ERROR );
					alert.setTimeout( Alert.FOREVER );
					AppController.show( alert );
				}
				Thread.yield();
			} else {
				try {
					sleep( 100 );
				} catch( InterruptedException e ) {}
			}
		}
	}


	public Displayable display;
	public static LispTaskThread current;
	public boolean stopped;
	public Vector queue = new Vector( 5 );
}
