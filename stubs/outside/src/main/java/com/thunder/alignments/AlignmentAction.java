// Stand-in of Alignments, another project's plug-in.
package com.thunder.alignments;

public enum AlignmentAction
{
    VILLAGE_REPAIR,
    VILLAGE_SUPPLY,
    VILLAGE_DAMAGE,
    VILLAGE_THEFT,
    PROTECTED_VILLAGE,
    HEALED_VILLAGER,
    COOPERATION,
    ATTACKED_VILLAGER,
    DAMAGED_VILLAGE_GOLEM;

    /** The name in lower case with hyphens, e.g. "protected-village". */
    public String key()
    {
        return name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
    }
}
