// Stand-in of the Paper server API.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask
{
    void cancel();

    boolean isCancelled();
}
