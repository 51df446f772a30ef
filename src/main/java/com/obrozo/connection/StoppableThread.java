/*
 * Base for worker threads that stop on request. Subclasses call resetStopRequested and
 * bindCurrentThread at the start of run, then loop while isStopRequested is false; requestStop
 * sets the volatile flag and interrupts the bound thread.
 */
package com.obrozo.connection;

class StoppableThread extends Thread
{
    private Thread workerThread;
    private volatile boolean stopRequested;
    
    public StoppableThread()
    {
        stopRequested = false;
        workerThread = null;
    }

    public final void resetStopRequested(boolean flag)
    {
        stopRequested = false;
    }

    public final boolean isStopRequested()
    {
        return stopRequested;
    }

    public final void bindCurrentThread()
    {
        workerThread = Thread.currentThread();
    }

    public final void requestStop()
    {
        stopRequested = true;
        Thread worker = workerThread;
        if(worker != null)
            worker.interrupt();
    }
}
