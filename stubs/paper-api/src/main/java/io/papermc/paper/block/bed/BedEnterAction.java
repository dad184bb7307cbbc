// Stand-in of the Paper server API.
package io.papermc.paper.block.bed;

/** What entering a bed came to: the problem that kept the player from sleeping, or null. */
public interface BedEnterAction
{
    BedEnterProblem problem();
}
