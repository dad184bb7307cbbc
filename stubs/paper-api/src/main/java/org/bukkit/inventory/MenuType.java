// Stand-in of the Paper server API.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.view.MerchantView;
import org.bukkit.inventory.view.builder.InventoryViewBuilder;
import org.bukkit.inventory.view.builder.MerchantInventoryViewBuilder;

/**
 * A kind of menu (work stations, trading). A menu's view has a top inventory of the menu's size
 * made by the server, and a trading menu has a merchant.
 */
public interface MenuType extends Keyed
{
    Typed<InventoryView, InventoryViewBuilder<InventoryView>> ANVIL = new Menu<>("anvil", 3);
    Typed<InventoryView, InventoryViewBuilder<InventoryView>> CARTOGRAPHY_TABLE = new Menu<>("cartography_table", 3);
    Typed<InventoryView, InventoryViewBuilder<InventoryView>> CRAFTING = new Menu<>("crafting", 10);
    Typed<InventoryView, InventoryViewBuilder<InventoryView>> GRINDSTONE = new Menu<>("grindstone", 3);
    Typed<InventoryView, InventoryViewBuilder<InventoryView>> LOOM = new Menu<>("loom", 4);
    Typed<MerchantView, MerchantInventoryViewBuilder<MerchantView>> MERCHANT = new Menu<>("merchant", 3);
    Typed<InventoryView, InventoryViewBuilder<InventoryView>> SMITHING = new Menu<>("smithing", 4);
    Typed<InventoryView, InventoryViewBuilder<InventoryView>> STONECUTTER = new Menu<>("stonecutter", 2);

    InventoryView create(HumanEntity player, Component title);

    interface Typed<V extends InventoryView, B extends InventoryViewBuilder<V>> extends MenuType
    {
        @Override
        V create(HumanEntity player, Component title);

        B builder();
    }
}

final class Menu<V extends InventoryView, B extends InventoryViewBuilder<V>> implements MenuType.Typed<V, B>
{
    private final String name;
    private final int size;

    Menu(String name, int size)
    {
        this.name = name;
        this.size = size;
    }

    @Override
    public NamespacedKey getKey()
    {
        return NamespacedKey.minecraft(name);
    }

    @Override
    public V create(HumanEntity player, Component title)
    {
        return builder().title(title).build(player);
    }

    @Override
    @SuppressWarnings("unchecked")
    public B builder()
    {
        return (B) new Builder();
    }

    private final class Builder implements MerchantInventoryViewBuilder<V>
    {
        private Component title = Component.empty();
        private Merchant merchant;

        @Override
        public Builder title(Component title)
        {
            this.title = title;
            return this;
        }

        @Override
        public Builder merchant(Merchant merchant)
        {
            this.merchant = merchant;
            return this;
        }

        /**
         * Ignores the flag, so built views carry no reachability check, unlike Paper's builder,
         * which keeps it.
         */
        @Override
        public Builder checkReachable(boolean checkReachable)
        {
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public V build(HumanEntity player)
        {
            // The top is a plain inventory of the menu's size, where Paper gives each menu its own
            // inventory type, such as an anvil inventory for ANVIL.
            Inventory top = Bukkit.createInventory(null, size, title);
            String plainTitle = PlainTextComponentSerializer.plainText().serialize(title);
            if(name.equals("merchant"))
            {
                return (V) new MerchantMenuView(player, top, plainTitle, merchant == null ? Bukkit.createMerchant() : merchant);
            }
            return (V) new MenuView(player, top, plainTitle);
        }
    }
}

/** The view of an open menu. */
class MenuView implements InventoryView
{
    private final HumanEntity player;
    private final Inventory top;
    private final String title;

    MenuView(HumanEntity player, Inventory top, String title)
    {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory()
    {
        return top;
    }

    @Override
    public Inventory getBottomInventory()
    {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer()
    {
        return player;
    }

    @Override
    public String getTitle()
    {
        return title;
    }
}

final class MerchantMenuView extends MenuView implements MerchantView
{
    private final Merchant merchant;

    MerchantMenuView(HumanEntity player, Inventory top, String title, Merchant merchant)
    {
        super(player, top, title);
        this.merchant = merchant;
    }

    @Override
    public Merchant getMerchant()
    {
        return merchant;
    }
}
