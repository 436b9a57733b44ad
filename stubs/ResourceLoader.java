// Stand-in for an outside add-on that is not part of this project. The game hands it the MIDlet,
// the Display and the screen size at loading step 8 and keeps isReady() in GameScreen.isUnlocked,
// which with the debug menu open stops the claw's slips (DialogScene.rollHit). This stand-in does
// nothing and reports not ready.
final class ResourceLoader
{
    static void load(Object midlet, Object display, int width, int height)
    {
    }

    static boolean isReady()
    {
        return false;
    }
}
