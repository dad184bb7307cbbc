// Stand-in server: a merchant's list of trades, for menus that are not a villager's.
package dev.thunder.minecraftplugins.standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public final class StandInMerchant implements Merchant
{
    private final List<MerchantRecipe> recipes = new ArrayList<>();

    @Override
    public List<MerchantRecipe> getRecipes()
    {
        return new ArrayList<>(recipes);
    }

    @Override
    public void setRecipes(List<MerchantRecipe> recipes)
    {
        this.recipes.clear();
        this.recipes.addAll(recipes);
    }
}
