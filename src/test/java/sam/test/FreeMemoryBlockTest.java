/*
 * JUnit tests that launch the FreeMemoryBlock MIDlet in headless MicroEmulator and drive it
 * through commands and lifecycle calls. Four of the five tests get a fresh instance from start(),
 * which waits until the status form is current with both labels reading "(uncalculated)"; the last
 * test calls a static method directly.
 */
package sam.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class FreeMemoryBlockTest
{
    // Starts the MIDlet as the host does and waits until its form is current.
    static FreeMemoryBlock start() throws InterruptedException
    {
        // The cast on the next line needs the MIDlet loaded by the same class loader as the test,
        // hence the system loader option.
        Headless.main(new String[] {"--appclassloader", "system", "sam.test.FreeMemoryBlock"});
        FreeMemoryBlock midlet = (FreeMemoryBlock)MIDletBridge.getCurrentMIDlet();
        awaitForm(midlet);
        return midlet;
    }

    // setCurrent is asynchronous in MicroEmulator.
    static void awaitForm(FreeMemoryBlock midlet) throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, about five seconds, until the form exists and is
        // current; the assertion below fails the test on timeout.
        for (int i = 0; i < 100 && (midlet.statusForm == null || midlet.display.getCurrent() != midlet.statusForm); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(midlet.statusForm != null && midlet.display.getCurrent() == midlet.statusForm);
        // Also checked after a resume, so a rebuilt form must start uncalculated too.
        assertEquals("(uncalculated)", midlet.freeSpace.getText());
        assertEquals("(uncalculated)", midlet.largestBlock.getText());
    }

    @Test
    public void startShowsForm() throws InterruptedException
    {
        start();
    }

    @Test
    public void memoryFillsBothNumbers() throws InterruptedException
    {
        FreeMemoryBlock midlet = start();
        // Called on the test thread; the assertions that follow rely on both labels being set by
        // the time it returns.
        midlet.commandAction(midlet.mem, midlet.statusForm);
        assertTrue(Integer.parseInt(midlet.freeSpace.getText()) > 0);
        assertTrue(Integer.parseInt(midlet.largestBlock.getText()) > 0);
    }

    @Test
    public void exitDestroysMIDlet() throws InterruptedException
    {
        FreeMemoryBlock midlet = start();
        midlet.commandAction(midlet.exit, midlet.statusForm);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseReleasesAndResumeRebuildsForm() throws Exception
    {
        FreeMemoryBlock midlet = start();
        Form before = midlet.statusForm;
        // Pausing must drop the form reference, and resuming must build a new Form, checked by
        // identity rather than equality.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertNull(midlet.statusForm);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        awaitForm(midlet);
        assertNotSame(before, midlet.statusForm);
    }

    @Test
    public void granularityOfOneStepOrMoreFindsNothing()
    {
        // Static and needs no running MIDlet; an argument of 16384 is expected to give -1.
        assertEquals(-1, FreeMemoryBlock.calculateLargestFreeBlock(16384));
    }
}
