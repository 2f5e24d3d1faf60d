import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FiMidlet extends MIDlet {
    public FiMidlet() {
        // Lets the static exitApp reach this MIDlet.
        instance = this;
    }
    
    /**
     * Clears instance, so calling this twice throws NullPointerException.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void pauseApp() {
    }
    
    public void startApp() {
        try {
        // startApp runs again after every resume, so the canvas and thread are built only once.
        if (mainCanvas == null) {
            //we doen het hoofd canvas
            mainCanvas = new FishGame();
            //en zetten het display
            Display.getDisplay(this).setCurrent(mainCanvas);
            //applicatie core thread!
            worker = new Thread(mainCanvas);
            //applicatie core thread starten!
            worker.start();
        }
        } catch (Exception e) {
            //sluit alles af als er iets fout loopt
            destroyApp(false);
            notifyDestroyed();
        }
    }
    
    static FiMidlet instance;
    static FishGame mainCanvas;
    static Thread worker;
}
