// Stand-in of the Paper server API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/** A trade: a result for its ingredients (uses and rewards are not kept by the stand-in). */
public class MerchantRecipe implements Recipe
{
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int maxUses)
    {
        this(result, 0, maxUses, false, 0, 0.0F);
    }

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience, float priceMultiplier)
    {
        this.result = result;
    }

    @Override
    public ItemStack getResult()
    {
        return result;
    }

    public void addIngredient(ItemStack item)
    {
        ingredients.add(item.clone());
    }

    public List<ItemStack> getIngredients()
    {
        List<ItemStack> copy = new ArrayList<>();
        for(ItemStack item : ingredients)
        {
            copy.add(item.clone());
        }
        return copy;
    }
}
