// Stand-in of the Paper server API.
package org.bukkit.attribute;

public interface AttributeInstance
{
    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
