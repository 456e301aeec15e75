/* Stand-in for Minecraft's Items: registers the common vanilla item ids (the launcher's world knows no others until used). */
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class Items {
	private static final String IDS = """
			air stone granite diorite andesite deepslate cobblestone cobbled_deepslate dirt grass_block coarse_dirt podzol
			mud clay sand red_sand gravel sandstone red_sandstone glass obsidian crying_obsidian netherrack soul_sand
			soul_soil basalt blackstone end_stone ice packed_ice blue_ice snow snow_block terracotta calcite tuff
			oak_log spruce_log birch_log jungle_log acacia_log dark_oak_log mangrove_log cherry_log crimson_stem warped_stem
			oak_planks spruce_planks birch_planks jungle_planks acacia_planks dark_oak_planks mangrove_planks cherry_planks
			bamboo_planks crimson_planks warped_planks oak_leaves stone_bricks bricks quartz_block prismarine sea_lantern
			glowstone white_wool black_wool red_wool blue_wool white_concrete gray_concrete black_concrete
			coal charcoal raw_iron raw_gold raw_copper iron_ingot gold_ingot copper_ingot netherite_ingot netherite_scrap
			diamond emerald lapis_lazuli redstone quartz amethyst_shard iron_nugget gold_nugget
			coal_ore iron_ore gold_ore diamond_ore emerald_ore lapis_ore redstone_ore copper_ore ancient_debris
			coal_block iron_block gold_block diamond_block emerald_block lapis_block redstone_block copper_block netherite_block
			stick string feather gunpowder leather paper book bone bone_meal slime_ball ender_pearl ender_eye blaze_rod
			blaze_powder ghast_tear nether_star shulker_shell phantom_membrane experience_bottle name_tag saddle lead
			wheat wheat_seeds bread apple golden_apple enchanted_golden_apple carrot golden_carrot potato baked_potato
			beetroot melon_slice pumpkin sugar_cane sugar egg milk_bucket cocoa_beans cactus kelp dried_kelp bamboo
			beef cooked_beef porkchop cooked_porkchop chicken cooked_chicken mutton cooked_mutton cod cooked_cod salmon
			cooked_salmon rotten_flesh spider_eye honey_bottle honeycomb sweet_berries glow_berries
			bucket water_bucket lava_bucket torch lantern chest barrel hopper furnace crafting_table anvil enchanting_table
			shulker_box oak_sign totem_of_undying elytra trident shield bow crossbow arrow firework_rocket
			wooden_sword stone_sword iron_sword golden_sword diamond_sword netherite_sword
			wooden_pickaxe stone_pickaxe iron_pickaxe golden_pickaxe diamond_pickaxe netherite_pickaxe
			wooden_axe stone_axe iron_axe golden_axe diamond_axe netherite_axe
			wooden_shovel stone_shovel iron_shovel golden_shovel diamond_shovel netherite_shovel
			iron_hoe diamond_hoe netherite_hoe
			leather_helmet iron_helmet diamond_helmet netherite_helmet leather_chestplate iron_chestplate diamond_chestplate
			netherite_chestplate leather_leggings iron_leggings diamond_leggings netherite_leggings leather_boots iron_boots
			diamond_boots netherite_boots potion enchanted_book player_head map compass clock spyglass
			""";

	/** Registers the list (called once by BuiltInRegistries). */
	public static void bootstrap() {
		for (String id : IDS.strip().split("\\s+")) {
			// Each id goes through Item.byId, so its stack size comes from the name patterns there
			// rather than from Minecraft's item properties; milk_bucket, for one, stacks to 64
			// here but to 1 in the game.
			Item.byId(Identifier.withDefaultNamespace(id));
		}
	}
}
