// Stand-in of the Paper server API.
package org.bukkit.block.data;

public interface Ageable extends BlockData
{
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
