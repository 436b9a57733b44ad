import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCARN extends MIDlet
{
    public GloftCARN()
    {
        instance = this;
    }

    public final void startApp()
    {
        // Only the first start builds the engine; later startApp calls, such as a resume after
        // pause, go to engine.onResume instead.
        if(engine == null)
        {
            display = Display.getDisplay(this);
            engine = new GameScreen(instance, display);
            ((GameBase) (engine)).initialize();
            getAppProperty("MIDlet-Version");
            return;
        }
        engine.onResume();
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
    }

    static GloftCARN instance;
    static GameScreen engine = null;
    static Display display;
}
