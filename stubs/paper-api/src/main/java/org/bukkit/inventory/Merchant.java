// Stand-in of the Paper server API.
package org.bukkit.inventory;

import java.util.List;

public interface Merchant
{
    List<MerchantRecipe> getRecipes();

    void setRecipes(List<MerchantRecipe> recipes);
}
