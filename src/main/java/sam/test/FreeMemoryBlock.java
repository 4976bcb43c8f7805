/*
 * Shows a form with the heap's free space and the largest byte array it can allocate, both filled
 * in when the Memory command is chosen. The lifecycle callbacks build the form on start and null
 * every field on pause, destroy or exit, so allocate must run again before commandAction touches
 * the items.
 */
package sam.test;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class FreeMemoryBlock extends MIDlet implements CommandListener
{
    Display display;
    Form statusForm;
    StringItem freeSpace;
    StringItem largestBlock;
    Command mem;
    Command exit;

    protected void startApp()
    {
        // Rebuilds all fields on each start, because a previous pause nulled them.
        allocate();
    }

    protected void pauseApp()
    {
        deallocate();
    }

    protected void destroyApp(boolean unconditional)
    {
        deallocate();
    }

    void allocate()
    {
        display = Display.getDisplay(this);

        freeSpace = new StringItem("Free Space", "(uncalculated)");

        largestBlock = new StringItem("Largest Block", "(uncalculated)");

        mem = new Command("Memory", Command.SCREEN, 1);
        exit = new Command("Exit", Command.EXIT, 1);

        statusForm = new Form("Memory");

        statusForm.append(freeSpace);
        statusForm.append(largestBlock);

        statusForm.addCommand(mem);
        statusForm.addCommand(exit);

        statusForm.setCommandListener(this);

        display.setCurrent(statusForm);
    }

    void deallocate()
    {
        display = null;
        statusForm = null;
        freeSpace = null;
        largestBlock = null;
        mem = null;
        exit = null;
    }

    public void commandAction(Command c, Displayable s)
    {
        if (c == mem)
        {
            // Probing runs before the garbage collection below, so the arrays it discards are
            // reclaimed before freeMemory is read.
            int largest = calculateLargestFreeBlock(1);

            System.gc();
            int free = (int)Runtime.getRuntime().freeMemory();

            freeSpace.setText(Integer.toString(free));
            largestBlock.setText(Integer.toString(largest));
        }

        else if (c == exit)
        {
            // The platform does not call destroyApp after notifyDestroyed, so fields are cleared
            // here first.
            deallocate();
            notifyDestroyed();
        }
    }

    // Grows a trial allocation step by step, halving the step on each
    // OutOfMemoryError until it drops to the given granularity.
    public static int calculateLargestFreeBlock(int mingranularity)
    {
        int increment = 16384;
        int curr = 0;
        // Stays -1 if every attempt fails, down to the granularity.
        int best = -1;

        byte[] hog = null;

        System.gc();

        // With granularity 1 the step halves until it reaches 1, so the result is found to within
        // 2 bytes.
        while (increment > mingranularity)
        {
            try {
                hog = new byte[curr + increment];
                // Drops the array so that the next, larger attempt can reuse its memory.
                hog = null;
                // Example: if 49152 fails, the step becomes 8192; if 40960 then fails, it becomes
                // 4096 and 36864 is tried.
                curr += increment;
                if (curr > best) best = curr;
            }
            catch (OutOfMemoryError error) { increment /= 2; }
        }

        System.gc();

        return best;
    }
}
