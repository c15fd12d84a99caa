/*
 * Shows an alert with an OK command whose behaviour depends on the message. A null or empty
 * message gives an info alert with a fixed text that returns to the file listing after 1500 ms.
 * Any other text gives an error alert that stays until OK is pressed.
 */
package app.ui;

import app.compat.Strings;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MessageAlert extends ProgressAlert implements Runnable, CommandListener {
   /**
    * Started by the constructor. It sleeps only when autoDismiss is set and otherwise ends at
    * once.
    */
   private Thread messageThread;
   private boolean autoDismiss;

   public MessageAlert(String msg) {
      super("","",null,null);
      if(msg==null||msg.length()==0) {
         setAlertType(AlertType.INFO);
         setIcon(PlayerUiTheme.getAlertIcon(AlertType.INFO));
         setTitle(Strings.getString(this,164));
         setMessage(Strings.getString(this,84));
         autoDismiss=true;
      } else {
         setAlertType(AlertType.ERROR);
         setIcon(PlayerUiTheme.getAlertIcon(AlertType.ERROR));
         setTitle(Strings.getString(this,22));
         setMessage(msg);
         autoDismiss=false;
      }
      addCommand(new Command(Strings.getString(this,40),Command.OK,1));
      setCommandListener(this);
      messageThread=new Thread(this,"Message/Delay");
      messageThread.start();
   }

   public final void run() {
      if(autoDismiss) {
         try {
            Thread.sleep(1500);
         } catch(InterruptedException e) {
            // Ignore
         }
         ListingCanvas.showPath(AppContext.fileList,AppContext.currentEntry);
      }
   }

   public final void commandAction(Command c, Displayable d) {
      if(c.getCommandType()==Command.OK) {
         // Stop auto-close thread (if any)
         messageThread.interrupt();
         if(!autoDismiss) ListingCanvas.showPath(AppContext.fileList,AppContext.currentEntry);
      }
   }
}
