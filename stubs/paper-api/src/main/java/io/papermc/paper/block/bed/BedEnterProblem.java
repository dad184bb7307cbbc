// Stand-in of the Paper server API.
package io.papermc.paper.block.bed;

public enum BedEnterProblem
{
    NOT_SAFE,
    OTHER
}
