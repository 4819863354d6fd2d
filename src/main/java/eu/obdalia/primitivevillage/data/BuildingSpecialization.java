package eu.obdalia.primitivevillage.data;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.primitivevillage.R;

/**
 * Static lookup tables for every specialization of a building: what it makes and uses, what it
 * costs, how many people it houses and what it stores. An instance holds one candidate
 * specialization for the chooser.
 */
public class BuildingSpecialization
{
	int specialization;
	/** Set by checkIfAllowed. Null means the candidate may be chosen */
	CharSequence blockingWarning = null;

	/**
	 * Specialization ids are used directly as indexes into TITLES, DESCRIPTIONS, IMAGES,
	 * SPECIALIZE_COST, RATES, GATHERS and MAX_COUNT. Id 0 means no specialization and id 13 is not
	 * used, so both stay placeholders.
	 *
	 *  1 Homes (village houses): housing, no workers
	 *  2 Herders (village houses): crop into food, wool and animals
	 *  3 Storehouse (village houses): storage, no workers
	 *  4 Woodcutters (camp, raft): wood from the trees of the tile
	 *  5 Hunters and gatherers (camp, raft): food, skins and feathers from the animals and plants
	 *  6 Fishers (boat, raft): food from the fish of the tile
	 *  7 Farmers (field): food and crop
	 *  8 Collectors (camp, raft): stone, flax, reed and incense herbs of the tile
	 *  9 Ropemakers (village houses): flax into rope
	 * 10 Smelters (stone and brick houses): iron ore and wood into iron
	 * 11 Smiths (stone and brick houses): iron and wood into iron tools
	 * 12 Sand diggers (quarry on sand): sand
	 * 14 Iron miners (quarry on iron rock): iron ore
	 * 15 Trade ship (ship): used by trades, no workers
	 * 16 Coopers (village houses): wood and iron into barrels
	 * 17 Midwives (village houses, one per village): use cloth, faster growth (World.getGrowRate)
	 * 18 Temple (village houses, one per village): uses incense, faster growth (World.getGrowRate)
	 * 19 Glassblowers (stone and brick houses): sand and wood into glass
	 * 20 Weavers (village houses): wool and flax into cloth
	 * 21 Beekeepers (hive): food, and a bonus for nearby fields
	 * 22 School (village houses, one per village): a bonus for nearby working buildings
	 * 23 Guild hall (village houses, one per village): a bonus for nearby craft workshops
	 */
	static final int[] TITLES =
	{
		0,
		R.string.buildingSpecHouses,
		R.string.buildingSpecHerders,
		R.string.buildingSpecStorage,
		R.string.buildingSpecWoodcutters,
		R.string.buildingSpecHunters,	// 5
		R.string.buildingSpecFishers,
		R.string.buildingSpecFarmers,
		R.string.buildingSpecCollectors,
		R.string.buildingSpecRopemakers,
		R.string.buildingSpecSmelters,	// 10
		R.string.buildingSpecSmiths,
		R.string.buildingSpecSandDiggers,
		0, // unused
		R.string.buildingSpecMiners,
		R.string.buildingSpecTradeShip,	// 15
		R.string.buildingSpecCoopers,
		R.string.buildingSpecMidwives,
		R.string.buildingSpecTemple,
		R.string.buildingSpecGlassblowers,
		R.string.buildingSpecWeavers,	// 20
		R.string.buildingSpecBeekeepers,
		R.string.buildingSpecSchool,
		R.string.buildingSpecGuildHall,
	};

	static final int[] DESCRIPTIONS =
	{
		0,
		R.string.buildingSpecHousesDesc,
		R.string.buildingSpecHerdersDesc,
		R.string.buildingSpecStorageDesc,
		R.string.buildingSpecWoodcuttersDesc,
		R.string.buildingSpecHuntersDesc,	// 5
		R.string.buildingSpecFishersDesc,
		R.string.buildingSpecFarmersDesc,
		R.string.buildingSpecCollectorsDesc,
		R.string.buildingSpecRopemakersDesc,
		R.string.buildingSpecSmeltersDesc,	// 10
		R.string.buildingSpecSmithsDesc,
		R.string.buildingSpecSandDiggersDesc,
		0, // unused
		R.string.buildingSpecMinersDesc,
		R.string.buildingSpecTradeShipDesc,	// 15
		R.string.buildingSpecCoopersDesc,
		R.string.buildingSpecMidwivesDesc,
		R.string.buildingSpecTempleDesc,
		R.string.buildingSpecGlassblowersDesc,
		R.string.buildingSpecWeaversDesc,	// 20
		R.string.buildingSpecBeekeepersDesc,
		R.string.buildingSpecSchoolDesc,
		R.string.buildingSpecGuildHallDesc,
	};

	/**
	 * Indexed by specialization id. Specializations that make one main resource show that
	 * resource's picture.
	 */
	static final int[] IMAGES =
	{
		R.drawable.unknown,
		R.drawable.spec_houses,
		R.drawable.goat,
		R.drawable.spec_storage,
		R.drawable.wood,
		R.drawable.deer,	// 5
		R.drawable.fish,
		R.drawable.crop,
		R.drawable.spec_collectors,
		R.drawable.rope,
		R.drawable.iron_ingot,	// 10
		R.drawable.iron_tools,
		R.drawable.sand,
		R.drawable.unknown, // unused
		R.drawable.iron_ore,
		R.drawable.spec_trade,	// 15
		R.drawable.barrel,
		R.drawable.spec_midwives,
		R.drawable.spec_temple,
		R.drawable.glass,
		R.drawable.cloth,	// 20
		R.drawable.beehive,
		R.drawable.spec_school,
		R.drawable.spec_guild,
	};

	//----------------------------------------------------------------------
	// Production
	//----------------------------------------------------------------------

	/**
	 * What one worker makes (positive) and uses (negative) in a day, indexed by specialization id.
	 * Null for specializations without workers and for those that only gather from their tile
	 * (see GATHERS). Both sides scale with the building's performance and distance factor.
	 */
	static final Resource[][] RATES =
	{
		null,
		null, // 1 Homes
		{ new Resource(Resource.CROP, -4), new Resource(Resource.FOOD, 8), new Resource(Resource.WOOL, 3), new Resource(Resource.DOMESTIC_ANIMAL, 0.5), },
		null, // 3 Storehouse
		null, // 4 Woodcutters gather
		null, // 5 Hunters gather
		null, // 6 Fishers gather
		{ new Resource(Resource.FOOD, 30), new Resource(Resource.CROP, 6), },
		null, // 8 Collectors gather
		{ new Resource(Resource.FLAX, -4), new Resource(Resource.ROPE, 4), },
		{ new Resource(Resource.IRON_ORE, -4), new Resource(Resource.WOOD, -2), new Resource(Resource.IRON, 2), },	// 10
		{ new Resource(Resource.IRON, -2), new Resource(Resource.WOOD, -1), new Resource(Resource.IRON_TOOLS, 1), },
		{ new Resource(Resource.SAND, 8), },
		null, // unused
		{ new Resource(Resource.IRON_ORE, 6), },
		null, // 15 Trade ship
		{ new Resource(Resource.WOOD, -4), new Resource(Resource.IRON, -1), new Resource(Resource.BARREL, 1), },
		{ new Resource(Resource.CLOTH, -1), },
		{ new Resource(Resource.INCENSE_HERBS, -1), },
		{ new Resource(Resource.SAND, -4), new Resource(Resource.WOOD, -2), new Resource(Resource.GLASS, 1), },
		{ new Resource(Resource.WOOL, -2), new Resource(Resource.FLAX, -2), new Resource(Resource.CLOTH, 2), },	// 20
		{ new Resource(Resource.FOOD, 8), },
		null, // 22 School gives a bonus only
		null, // 23 Guild hall gives a bonus only
	};

	/**
	 * The nature resources of its own tile that a specialization gathers, indexed by specialization
	 * id. Each collection per day of the tile (HexTile.getResourceAmount) gives a worker
	 * GATHER_RATE collections a day, turned into goods by Resource.natureResourceToCollectedForm.
	 */
	static final int[][] GATHERS =
	{
		null, null, null, null,
		{ Resource.TREE_LEAF, Resource.TREE_PINE, },	// 4 Woodcutters
		{ Resource.DEER, Resource.BIRD, Resource.ANGELICA, Resource.NUTS, Resource.BERRIES, },	// 5 Hunters
		{ Resource.FISH, },	// 6 Fishers
		null,
		{ Resource.STONE_NATURE, Resource.FLAX, Resource.REED, Resource.INCENSE_HERBS, },	// 8 Collectors
	};

	static final double GATHER_RATE = 2.0;

	/**
	 * People housed by Homes (id 1), indexed by building size. Other specializations house nobody.
	 */
	static final double[] HOLD_PEOPLE = { 0, 2, 4, 8, 12, 16 };

	/**
	 * Storage units of a Storehouse (id 3) per building size, indexed by building type: WOODEN 40,
	 * STONE and BRICK 80. Other specializations store nothing.
	 */
	static final int[] STORAGE_PER_SIZE = { 0, 40, 80, 80 };

	/**
	 * How many buildings of the village may hold or work toward a specialization, indexed by
	 * specialization id. 0 means no limit.
	 */
	static final int[] MAX_COUNT =
	{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		1, // 17 Midwives
		1, // 18 Temple
		0, 0, 0,
		1, // 22 School
		1, // 23 Guild hall
	};

	/**
	 * A bonus a specialized building gives to the buildings of the target specializations around
	 * it. World.applyBonus adds effect (percent points) times the source's perfFactor to their
	 * performance, within as many tiles as the source has workers.
	 */
	public static class BuildingBonus
	{
		final int effect;
		final int[] targetSpec;

		BuildingBonus(int effect, int... targetSpec)
		{
			this.effect = effect;
			this.targetSpec = targetSpec;
		}
	}

	/**
	 * Keyed by specialization id: Beekeepers help fields, the Guild hall the workshops and the
	 * School every specialization with workers.
	 */
	public static final SparseArray<BuildingBonus> buildingBonus = new SparseArray<>();
	static
	{
		buildingBonus.put(21, new BuildingBonus(10, 7));
		buildingBonus.put(23, new BuildingBonus(20, 9, 10, 11, 16, 19, 20));
		buildingBonus.put(22, new BuildingBonus(10, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 16, 19, 20, 21));
	}

	//----------------------------------------------------------------------
	// Costs
	//----------------------------------------------------------------------

	/**
	 * The cost tables below use BuildingType's constants and these, which it lacks. As in
	 * BuildingType, each entry of a row is one specialization step.
	 */
	static final Resource STONE4 = new Resource(Resource.STONE_INV, 4.0);
	static final Resource SKIN2 = new Resource(Resource.SKIN, 2.0);
	static final Resource DOMESTIC_ANIMAL2 = new Resource(Resource.DOMESTIC_ANIMAL, 2.0);
	static final Resource IRON_ORE8 = new Resource(Resource.IRON_ORE, 8.0);
	static final Resource CROP8 = new Resource(Resource.CROP, 8.0);
	static final Resource WOOL4 = new Resource(Resource.WOOL, 4.0);
	static final Resource WOOL8 = new Resource(Resource.WOOL, 8.0);
	static final Resource CLOTH2 = new Resource(Resource.CLOTH, 2.0);
	static final Resource GLASS2 = new Resource(Resource.GLASS, 2.0);
	static final Resource GLASS4 = new Resource(Resource.GLASS, 4.0);
	static final Resource IRON2 = new Resource(Resource.IRON, 2.0);
	static final Resource IRON4 = new Resource(Resource.IRON, 4.0);
	static final Resource IRON8 = new Resource(Resource.IRON, 8.0);
	static final Resource BARREL1 = new Resource(Resource.BARREL, 1.0);
	static final Resource SAND8 = new Resource(Resource.SAND, 8.0);
	static final Resource SAND16 = new Resource(Resource.SAND, 16.0);
	static final Resource FLAX4 = new Resource(Resource.FLAX, 4.0);
	static final Resource FLAX8 = new Resource(Resource.FLAX, 8.0);
	static final Resource COOPER_MASTER1 = new Resource(Resource.COOPER_MASTER, 1.0);
	static final Resource GLASS_MASTER1 = new Resource(Resource.GLASS_MASTER, 1.0);
	static final Resource INCENSE4 = new Resource(Resource.INCENSE_HERBS, 4.0);
	static final Resource REED4 = new Resource(Resource.REED, 4.0);
	static final Resource REED8 = new Resource(Resource.REED, 8.0);

	/**
	 * Each table has one row per building size, the first row for size 1. Specializations of
	 * village houses have five rows, those of camps, rafts and fields two, those of quarries,
	 * ships and hives three.
	 */
	static final Resource[][] SPEC_COST_HOUSES =
	{
		{ BuildingType.WOOD2, BuildingType.STONE1, },
		{ BuildingType.WOOD4, REED4, BuildingType.WOOD4, },
		{ BuildingType.WOOD8, REED8, BuildingType.ROPE4, BuildingType.WOOD8, },
		{ BuildingType.WOOD16, BuildingType.REED16, BuildingType.ROPE8, BuildingType.STONE16, BuildingType.WOOD16, },
		{ BuildingType.WOOD24, BuildingType.REED16, BuildingType.ROPE16, BuildingType.STONE24, BuildingType.GLASS1, BuildingType.WOOD24, },
	};

	static final Resource[][] SPEC_COST_HERDERS =
	{
		{ DOMESTIC_ANIMAL2, CROP8, },
		{ BuildingType.WOOD8, BuildingType.ROPE4, CROP8, },
		{ BuildingType.WOOD16, BuildingType.ROPE8, DOMESTIC_ANIMAL2, CROP8, },
		{ BuildingType.WOOD16, BuildingType.ROPE8, DOMESTIC_ANIMAL2, CROP8, BuildingType.IRON_TOOLS1, },
		{ BuildingType.WOOD24, BuildingType.ROPE16, DOMESTIC_ANIMAL2, CROP8, BuildingType.IRON_TOOLS2, BuildingType.WOOD24, },
	};

	static final Resource[][] SPEC_COST_STORAGE =
	{
		{ BuildingType.WOOD4, BuildingType.STONE2, },
		{ BuildingType.WOOD8, STONE4, BuildingType.ROPE2, },
		{ BuildingType.WOOD16, BuildingType.STONE8, BuildingType.ROPE4, BuildingType.WOOD16, },
		{ BuildingType.WOOD24, BuildingType.STONE16, BuildingType.ROPE8, BARREL1, BuildingType.WOOD24, },
		{ BuildingType.WOOD32, BuildingType.STONE24, BuildingType.ROPE16, BuildingType.BARREL2, BuildingType.IRON_TOOLS2, BuildingType.WOOD32, },
	};

	static final Resource[][] SPEC_COST_WOODCUTTERS =
	{
		{ BuildingType.STONE2, BuildingType.WOOD2, },
		{ BuildingType.STONE2, BuildingType.WOOD4, BuildingType.STONE2, },
	};

	static final Resource[][] SPEC_COST_HUNTERS =
	{
		{ BuildingType.WOOD2, BuildingType.STONE1, },
		{ BuildingType.WOOD4, BuildingType.STONE2, SKIN2, },
	};

	static final Resource[][] SPEC_COST_FISHERS =
	{
		{ BuildingType.WOOD2, BuildingType.ROPE2, },
		{ BuildingType.WOOD4, BuildingType.ROPE4, BuildingType.WOOD4, },
	};

	static final Resource[][] SPEC_COST_FARMERS =
	{
		{ BuildingType.WOOD4, BuildingType.STONE2, },
		{ BuildingType.IRON_TOOLS1, BuildingType.WOOD4, STONE4, },
	};

	static final Resource[][] SPEC_COST_COLLECTORS =
	{
		{ BuildingType.WOOD2, BuildingType.WOOD2, },
		{ BuildingType.WOOD4, BuildingType.ROPE2, BuildingType.WOOD4, },
	};

	static final Resource[][] SPEC_COST_ROPEMAKERS =
	{
		{ BuildingType.WOOD4, FLAX4, },
		{ BuildingType.WOOD8, FLAX8, BuildingType.WOOD8, },
		{ BuildingType.WOOD16, FLAX8, BuildingType.STONE8, BuildingType.WOOD16, },
		{ BuildingType.WOOD16, FLAX8, BuildingType.IRON_TOOLS1, BuildingType.STONE8, BuildingType.WOOD16, },
		{ BuildingType.WOOD24, FLAX8, BuildingType.IRON_TOOLS2, BuildingType.STONE16, BuildingType.WOOD24, FLAX8, },
	};

	static final Resource[][] SPEC_COST_SMELTERS =
	{
		{ BuildingType.STONE8, BuildingType.WOOD8, IRON_ORE8, },
		{ BuildingType.STONE16, BuildingType.WOOD8, IRON_ORE8, BuildingType.STONE16, },
		{ BuildingType.STONE24, BuildingType.WOOD16, IRON_ORE8, BuildingType.STONE24, BuildingType.IRON_TOOLS1, },
		{ BuildingType.STONE24, BuildingType.WOOD16, IRON_ORE8, BuildingType.STONE24, BuildingType.IRON_TOOLS2, BuildingType.STONE24, },
		{ BuildingType.STONE24, BuildingType.WOOD24, IRON_ORE8, BuildingType.STONE24, BuildingType.IRON_TOOLS4, BuildingType.STONE24, BuildingType.GLASS1, },
	};

	static final Resource[][] SPEC_COST_SMITHS =
	{
		{ BuildingType.STONE8, BuildingType.WOOD8, IRON2, },
		{ BuildingType.STONE16, BuildingType.WOOD8, IRON4, BuildingType.STONE16, },
		{ BuildingType.STONE24, BuildingType.WOOD16, IRON4, BuildingType.STONE24, BuildingType.IRON_TOOLS1, },
		{ BuildingType.STONE24, BuildingType.WOOD16, IRON8, BuildingType.STONE24, BuildingType.IRON_TOOLS2, BuildingType.STONE24, },
		{ BuildingType.STONE24, BuildingType.WOOD24, IRON8, BuildingType.STONE24, BuildingType.IRON_TOOLS4, BuildingType.STONE24, BuildingType.GLASS1, },
	};

	static final Resource[][] SPEC_COST_SAND_DIGGERS =
	{
		{ BuildingType.WOOD8, BuildingType.IRON_TOOLS1, },
		{ BuildingType.WOOD16, BuildingType.IRON_TOOLS1, BuildingType.ROPE4, },
		{ BuildingType.WOOD24, BuildingType.IRON_TOOLS2, BuildingType.ROPE8, BARREL1, },
	};

	// Iron tools come from ore, so the first size asks for none
	static final Resource[][] SPEC_COST_MINERS =
	{
		{ BuildingType.WOOD8, BuildingType.STONE8, },
		{ BuildingType.WOOD16, BuildingType.IRON_TOOLS1, BuildingType.ROPE4, },
		{ BuildingType.WOOD24, BuildingType.IRON_TOOLS2, BuildingType.ROPE8, BuildingType.WOOD24, },
	};

	static final Resource[][] SPEC_COST_TRADE_SHIP =
	{
		{ BuildingType.ROPE4, BuildingType.CLOTH4, },
		{ BuildingType.ROPE8, BuildingType.CLOTH8, BuildingType.BARREL2, },
		{ BuildingType.ROPE16, BuildingType.CLOTH8, BuildingType.BARREL4, BuildingType.IRON_TOOLS2, },
	};

	// A cooper master, bought from traders, starts every size
	static final Resource[][] SPEC_COST_COOPERS =
	{
		{ COOPER_MASTER1, BuildingType.WOOD8, IRON2, },
		{ COOPER_MASTER1, BuildingType.WOOD16, IRON2, BuildingType.WOOD16, },
		{ COOPER_MASTER1, BuildingType.WOOD16, IRON4, BuildingType.WOOD16, BuildingType.IRON_TOOLS1, },
		{ COOPER_MASTER1, BuildingType.WOOD24, IRON4, BuildingType.WOOD24, BuildingType.IRON_TOOLS2, BuildingType.WOOD24, },
		{ COOPER_MASTER1, BuildingType.WOOD32, IRON8, BuildingType.WOOD32, BuildingType.IRON_TOOLS2, BuildingType.WOOD32, BuildingType.GLASS1, },
	};

	static final Resource[][] SPEC_COST_MIDWIVES =
	{
		{ BuildingType.CLOTH4, BuildingType.WOOD8, },
		{ BuildingType.CLOTH4, BuildingType.WOOD8, BuildingType.CLOTH4, },
		{ BuildingType.CLOTH8, BuildingType.WOOD16, BuildingType.CLOTH8, BARREL1, },
		{ BuildingType.CLOTH8, BuildingType.WOOD16, BuildingType.CLOTH8, BARREL1, BuildingType.IRON_TOOLS1, },
		{ BuildingType.CLOTH8, BuildingType.WOOD24, BuildingType.CLOTH8, BuildingType.BARREL2, BuildingType.IRON_TOOLS2, BuildingType.GLASS1, },
	};

	static final Resource[][] SPEC_COST_TEMPLE =
	{
		{ BuildingType.STONE16, INCENSE4, },
		{ BuildingType.STONE16, INCENSE4, BuildingType.STONE16, },
		{ BuildingType.STONE24, INCENSE4, BuildingType.STONE24, BuildingType.CLOTH4, },
		{ BuildingType.STONE24, INCENSE4, BuildingType.STONE24, BuildingType.CLOTH8, BuildingType.IRON_TOOLS2, },
		{ BuildingType.STONE24, INCENSE4, BuildingType.STONE24, BuildingType.CLOTH8, BuildingType.IRON_TOOLS2, GLASS2, },
	};

	// A glass master, bought from traders, starts every size
	static final Resource[][] SPEC_COST_GLASSBLOWERS =
	{
		{ GLASS_MASTER1, BuildingType.STONE8, SAND8, },
		{ GLASS_MASTER1, BuildingType.STONE16, SAND8, BuildingType.STONE16, },
		{ GLASS_MASTER1, BuildingType.STONE24, SAND16, BuildingType.STONE24, BuildingType.IRON_TOOLS1, },
		{ GLASS_MASTER1, BuildingType.STONE24, SAND16, BuildingType.STONE24, BuildingType.IRON_TOOLS2, BuildingType.STONE24, },
		{ GLASS_MASTER1, BuildingType.STONE24, SAND16, BuildingType.STONE24, BuildingType.IRON_TOOLS4, BuildingType.STONE24, BuildingType.WOOD24, },
	};

	static final Resource[][] SPEC_COST_WEAVERS =
	{
		{ BuildingType.WOOD8, WOOL4, },
		{ BuildingType.WOOD8, WOOL4, BuildingType.ROPE4, },
		{ BuildingType.WOOD16, WOOL8, BuildingType.ROPE4, BuildingType.WOOD16, },
		{ BuildingType.WOOD16, WOOL8, BuildingType.ROPE8, BuildingType.WOOD16, BuildingType.IRON_TOOLS1, },
		{ BuildingType.WOOD24, WOOL8, BuildingType.ROPE8, BuildingType.WOOD24, BuildingType.IRON_TOOLS2, BuildingType.WOOD24, },
	};

	static final Resource[][] SPEC_COST_BEEKEEPERS =
	{
		{ BuildingType.REED2, BuildingType.WOOD2, },
		{ REED4, BuildingType.WOOD4, CLOTH2, },
		{ REED8, BuildingType.WOOD8, CLOTH2, BARREL1, },
	};

	static final Resource[][] SPEC_COST_SCHOOL =
	{
		{ BuildingType.STONE16, BuildingType.CLOTH4, BuildingType.GLASS1, },
		{ BuildingType.STONE16, BuildingType.CLOTH4, BuildingType.GLASS1, BuildingType.STONE16, },
		{ BuildingType.STONE24, BuildingType.CLOTH8, GLASS2, BuildingType.STONE24, BARREL1, },
		{ BuildingType.STONE24, BuildingType.CLOTH8, GLASS2, BuildingType.STONE24, BuildingType.BARREL2, BuildingType.IRON_TOOLS2, },
		{ BuildingType.STONE24, BuildingType.CLOTH8, GLASS4, BuildingType.STONE24, BuildingType.BARREL2, BuildingType.IRON_TOOLS4, BuildingType.STONE24, },
	};

	static final Resource[][] SPEC_COST_GUILD_HALL =
	{
		{ BuildingType.STONE16, BuildingType.IRON_TOOLS2, BARREL1, },
		{ BuildingType.STONE16, BuildingType.IRON_TOOLS2, BARREL1, BuildingType.STONE16, },
		{ BuildingType.STONE24, BuildingType.IRON_TOOLS2, BuildingType.BARREL2, BuildingType.STONE24, BuildingType.CLOTH4, },
		{ BuildingType.STONE24, BuildingType.IRON_TOOLS4, BuildingType.BARREL2, BuildingType.STONE24, BuildingType.CLOTH8, BuildingType.WOOD24, },
		{ BuildingType.STONE24, BuildingType.IRON_TOOLS4, BuildingType.BARREL4, BuildingType.STONE24, BuildingType.CLOTH8, BuildingType.WOOD24, BuildingType.GLASS1, },
	};

	// Specialize costs: specialization, building size - 1, resource
	public final static Resource[][][] SPECIALIZE_COST =
	{
		null,
		SPEC_COST_HOUSES,	// 1
		SPEC_COST_HERDERS,
		SPEC_COST_STORAGE,
		SPEC_COST_WOODCUTTERS,
		SPEC_COST_HUNTERS,	// 5
		SPEC_COST_FISHERS,
		SPEC_COST_FARMERS,
		SPEC_COST_COLLECTORS,
		SPEC_COST_ROPEMAKERS,
		SPEC_COST_SMELTERS,	// 10
		SPEC_COST_SMITHS,
		SPEC_COST_SAND_DIGGERS,
		null, // unused
		SPEC_COST_MINERS,
		SPEC_COST_TRADE_SHIP,	// 15
		SPEC_COST_COOPERS,
		SPEC_COST_MIDWIVES,
		SPEC_COST_TEMPLE,
		SPEC_COST_GLASSBLOWERS,
		SPEC_COST_WEAVERS,	// 20
		SPEC_COST_BEEKEEPERS,
		SPEC_COST_SCHOOL,
		SPEC_COST_GUILD_HALL,
	};

	/**
	 * Returns the steps to specialize a building of this size, or null for id 0, 13 and ids out
	 * of range. Size 0 pays the first row and sizes past the last row pay the last one, so every
	 * building the chooser offers a specialization for gets a cost.
	 */
	public static Resource[] getSpecializeCostArr(int spec, int size)
	{
		if ((spec >= SPECIALIZE_COST.length) || (spec <= 0))
			return null;
		Resource[][] costs = SPECIALIZE_COST[spec];
		if (costs == null)
			return null;
		int row = Math.min(Math.max(size, 1), costs.length) - 1;
		return costs[row];
	}


	public BuildingSpecialization(int spec)
	{
		specialization = spec;
	}

	public CharSequence getTitle(Context context)
	{
		return getTitle(context, specialization);
	}

	/**
	 * Appended after the size and type in building titles, so id 0 gives an empty text.
	 */
	public static CharSequence getTitle(Context context, int spec)
	{
		if (spec == 0)
			return "";
		final int resId;
		if ((spec > 0) && (spec < TITLES.length))
			resId = TITLES[spec];
		else
			resId = 0;
		if (resId == 0)
			return context.getString(R.string.generalUnknownN, spec);
		return context.getString(resId);
	}

	public int getImage()
	{
		return getImage(specialization);
	}

	public static int getImage(int spec)
	{
		if ((spec >= 0) && (spec < IMAGES.length))
			return IMAGES[spec];
		return R.drawable.unknown;
	}

	public CharSequence getBlockingWarning()
	{
		return blockingWarning;
	}

	/**
	 * Blocks the candidate when the village already has MAX_COUNT buildings holding or working
	 * toward it. Returns this so it can be chained into the chooser's list.
	 */
	public BuildingSpecialization checkIfAllowed(Context context, World world)
	{
		final int maxCount = (specialization < MAX_COUNT.length) ? MAX_COUNT[specialization] : 0;
		if ((maxCount > 0) && (world.countSpecAndWantedSpec(specialization) >= maxCount))
			blockingWarning = context.getString(R.string.buildingSpecMaxReached, maxCount);
		return this;
	}

	/**
	 * Effects of this candidate on that building, per worker.
	 */
	public CharSequence getEffectsInfo(Context context, Building building)
	{
		return getEffectsInfo(context, building, specialization, true);
	}

	//----------------------------------------------------------------------
	// Economy
	//----------------------------------------------------------------------

	private static void add(SparseArray<Double> summary, int type, double amount)
	{
		summary.put(type, summary.get(type, 0.0) + amount);
	}

	/**
	 * Adds to summary what the building makes (positive) and uses (negative) in a day with this
	 * specialization and number of workers. Entries already in summary are added to.
	 */
	public static void applyChangesToSummary(SparseArray<Double> summary, Building building, int spec, int workers)
	{
		if ((workers <= 0) || (spec <= 0) || (spec >= RATES.length))
			return;
		final HexTile tile = building.getTile();
		// Work done in worker days. The distance factor is 1 on village tiles.
		final double work = workers * building.perfFactor() * tile.distFactor();

		if (RATES[spec] != null)
		{
			for (final Resource rate : RATES[spec])
				add(summary, rate.type, rate.amount * work);
		}

		if ((spec < GATHERS.length) && (GATHERS[spec] != null))
		{
			for (final int natureType : GATHERS[spec])
			{
				final double collections = tile.getResourceAmount(natureType) * GATHER_RATE;
				if (collections <= 0)
					continue;
				for (final Resource collected : Resource.natureResourceToCollectedForm(natureType))
					add(summary, collected.type, collected.amount * collections * work);
			}
		}
	}

	/**
	 * Applies the building's day summary, scaled to a step of ms milliseconds, to the village
	 * inventory. When the village holds less of a used resource than the step needs, the whole
	 * step is scaled down to what is there, outputs included.
	 */
	public static void applyChangesToVillageInventory(World world, Building building, long ms)
	{
		SparseArray<Double> summary = new SparseArray<>();
		applyChangesToSummary(summary, building, building.specialization, building.workers);

		final double dayPart = ms / 86400000.0;
		double share = 1.0;
		for (int n = 0; n < summary.size(); n++)
		{
			final double needed = -summary.valueAt(n) * dayPart;
			if (needed <= 0)
				continue;
			final double held = world.getVillageInventoryResourceAmount(summary.keyAt(n));
			if (held < needed)
				share = Math.min(share, held / needed);
		}

		// With share 0 nothing changes, so a missing entry is never taken from.
		for (int n = 0; n < summary.size(); n++)
			world.changeVillageInventory(summary.keyAt(n), summary.valueAt(n) * dayPart * share);
	}

	/**
	 * Sum of everything one worker of the building makes in a day. Used resources do not count.
	 */
	public static double getTotalProductionPerWorker(Building building)
	{
		SparseArray<Double> summary = new SparseArray<>();
		applyChangesToSummary(summary, building, building.specialization, 1);
		double total = 0;
		for (int n = 0; n < summary.size(); n++)
		{
			if (summary.valueAt(n) > 0)
				total += summary.valueAt(n);
		}
		return total;
	}

	/**
	 * What one worker of the building makes of a resource type in a day, 0 if it makes none.
	 */
	public static double getProductionPerWorker(Building building, int resourceType)
	{
		SparseArray<Double> summary = new SparseArray<>();
		applyChangesToSummary(summary, building, building.specialization, 1);
		final double amount = summary.get(resourceType, 0.0);
		return (amount > 0) ? amount : 0;
	}

	/**
	 * Housing for Homes (id 1) by building size from 0 to 5, before the performance factor.
	 */
	public static double holdPeople(int spec, int size)
	{
		if (spec != 1)
			return 0;
		return HOLD_PEOPLE[size];
	}

	/**
	 * Storage units of a Storehouse (id 3) of this building type and size, before the performance
	 * factor.
	 */
	public static int storage(int buildingType, int spec, int size)
	{
		if ((spec != 3) || (buildingType < 0) || (buildingType >= STORAGE_PER_SIZE.length))
			return 0;
		return STORAGE_PER_SIZE[buildingType] * size;
	}

	/**
	 * True when the building's tile has something the specialization gathers. Specializations
	 * that gather nothing are never useful here.
	 */
	public static boolean isSpecUsefulOnBuilding(Building building, int spec)
	{
		if ((spec < 0) || (spec >= GATHERS.length) || (GATHERS[spec] == null))
			return false;
		for (final int natureType : GATHERS[spec])
		{
			if (building.getTile().hasNormallyResource(natureType))
				return true;
		}
		return false;
	}

	/**
	 * What the specialization does on this building: housing, storage, goods made and used in a
	 * day, growth and bonus. With perWorker, or while the building has no workers, goods are
	 * shown for one worker.
	 */
	public static CharSequence getEffectsInfo(Context context, Building building, int spec, boolean perWorker)
	{
		SpannableStringBuilder str = new SpannableStringBuilder();

		final double people = holdPeople(spec, building.size) * building.perfFactor();
		if (people > 0)
			str.append(context.getString(R.string.buildingSpecHolds, people));

		final int stores = (int) (storage(building.type, spec, building.size) * building.perfFactor());
		if (stores > 0)
		{
			if (str.length() > 0)
				str.append("\n");
			str.append(context.getString(R.string.buildingSpecStores, stores));
		}

		final boolean forOneWorker = perWorker || (building.workers == 0);
		SparseArray<Double> summary = new SparseArray<>();
		applyChangesToSummary(summary, building, spec, forOneWorker ? 1 : building.workers);
		for (int n = 0; n < summary.size(); n++)
		{
			Resource change = new Resource(summary.keyAt(n), summary.valueAt(n));
			if (str.length() > 0)
				str.append("\n");
			ImageUtil.addImage(context, str, change.getImage(), 16);
			str.append(context.getString(forOneWorker ? R.string.buildingSpecPerWorkerPerDay : R.string.buildingSpecPerDay,
					change.getTitleWithAmountAndSign(context)));
		}

		// World.getGrowRate gives these two their effect
		if ((spec == 17) || (spec == 18))
		{
			if (str.length() > 0)
				str.append("\n");
			str.append(context.getString(R.string.buildingSpecGrowth));
		}

		BuildingBonus bonus = buildingBonus.get(spec);
		if (bonus != null)
		{
			if (str.length() > 0)
				str.append("\n");
			str.append(context.getString(R.string.buildingSpecBonus, bonus.effect));
			for (int n = 0; n < bonus.targetSpec.length; n++)
				str.append((n == 0) ? " " : ", ").append(getTitle(context, bonus.targetSpec[n]));
		}

		return str;
	}

	// ----------------------------------------------------------------------
	// Write Info
	// ----------------------------------------------------------------------

	public static void appendInfo(Context context, SpannableStringBuilder str, int spec)
	{
		ImageUtil.addImage(context, str, getImage(spec), 24);

		str.append(getTitle(context, spec));
		final int resId = ((spec > 0) && (spec < DESCRIPTIONS.length)) ? DESCRIPTIONS[spec] : 0;
		if (resId != 0)
			str.append("\n").append(context.getString(resId));
		str.append("\n").append(context.getString(R.string.buildingSpecCostFirstSize));
		Resource.formatCost(context, str, 16, getSpecializeCostArr(spec, 1));
	}

	public static void appendBuildCost(Context context, SpannableStringBuilder str, int spec)
	{
		// The blank line only separates this block from text already in the builder.
		if (str.length() > 0)
			str.append("\n\n");

		ImageUtil.addImage(context, str, getImage(spec), 24);
		str.append(getTitle(context, spec));

		// Row n is printed under the size name for n+1.
		final Resource[][] costs = ((spec > 0) && (spec < SPECIALIZE_COST.length)) ? SPECIALIZE_COST[spec] : null;
		if (costs == null)
			return;

		for (int row = 0; row < costs.length; row++)
		{
			str.append("\n").append(Building.getSizeName(context, row + 1)).append(":");

			for (final Resource res2 : costs[row])
			{
				ImageUtil.addImage(context, str, res2.getImage(), 16);
				str.append(Integer.toString(res2.getAmountInt())).append(" ");
			}
		}
	}
}
