/*
 * Maps integer building type codes to display names, icons, per-size images and expansion costs,
 * and builds styled descriptive text from them. Every lookup table is indexed directly by the type
 * code, so index 0 and the unused codes hold 0 or null placeholders. getExpandCostArr is the one
 * lookup into the nested cost table. getInfo and appendBuildCost use it to render costs, while
 * appendInfo and appendBuildCost combine getImage, getTitle and cost text into a
 * SpannableStringBuilder that the caller supplies. Instances only wrap a type code and delegate to
 * the static methods.
 */
package eu.obdalia.primitivevillage.data;

import android.content.Context;
import android.text.SpannableStringBuilder;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.primitivevillage.R;

public class BuildingType
{
	/**
	 * Type code given to the constructor; it is not checked against the constants below.
	 */
	int type;
	public static final int WOODEN = 1;
	public static final int STONE = 2;
	public static final int BRICK = 3;
	public static final int CAMP = 4;
	public static final int FIELD = 5;
	public static final int RAFT = 6;
	public static final int SHIP = 7;
	public static final int BOAT = 8;
	public static final int QUARRY = 9;
	public static final int HIVE = 10;

	/**
	 * Indexed by type code. Entry 0 and the BRICK and BOAT slots hold 0, which getTitle treats as
	 * "no name" and replaces with the generic unknown text carrying the number.
	 */
	static final int[] TYPE_NAME =
	{
		0,
		R.string.buildingTypeWood,
		R.string.buildingTypeStone,
		0, // BRICK
		R.string.buildingTypeCamp,
		R.string.buildingTypeField,
		R.string.buildingTypeRaft,
		R.string.buildingTypeShip,
		0, // BOAT
		R.string.buildingTypeQuarry,
		R.string.buildingTypeSkep,
	};

	/**
	 * Indexed by type code for every type except WOODEN and STONE, which getImage sends to the
	 * per-size tables instead. BOAT has an icon here even though it has no name and no costs.
	 */
	public static final int[] IMAGES =
	{
		R.drawable.unknown,
		R.drawable.house_small,
		R.drawable.building_stone,
		R.drawable.unknown, // BRICK
		R.drawable.camp,
		R.drawable.field,
		R.drawable.raft,
		R.drawable.ship,
		R.drawable.boat,
		R.drawable.pickaxe,
		R.drawable.beehive,
	};

	/**
	 * Indexed by size number, so only sizes 0 to 5 are valid. Entries 0 and 1 share the tiny
	 * image, so the size-0 icon used by appendInfo and appendBuildCost matches the first real
	 * size.
	 */
	public static final int[] IMAGES_WOODEN =
	{
		R.drawable.building_wood_tiny,
		R.drawable.building_wood_tiny,
		R.drawable.building_wood_small,
		R.drawable.building_wood_medium,
		R.drawable.building_wood_large,
		R.drawable.building_wood_huge,
	};

	/**
	 * Same layout as IMAGES_WOODEN: six entries indexed by size number, with sizes 0 and 1 sharing
	 * the tiny image.
	 */
	public static final int[] IMAGES_STONE =
	{
		R.drawable.building_stone_tiny,
		R.drawable.building_stone_tiny,
		R.drawable.building_stone_small,
		R.drawable.building_stone_medium,
		R.drawable.building_stone_large,
		R.drawable.building_stone_huge,
	};

	//----------------------------------------------------------------------
	// Costs
	//----------------------------------------------------------------------

	static final Resource ROPE2 = new Resource(Resource.ROPE, 2.0);
	static final Resource ROPE4 = new Resource(Resource.ROPE, 4.0);
	static final Resource ROPE8 = new Resource(Resource.ROPE, 8.0);
	static final Resource ROPE10 = new Resource(Resource.ROPE, 10.0);
	static final Resource ROPE16 = new Resource(Resource.ROPE, 16.0);
	static final Resource ROPE32 = new Resource(Resource.ROPE, 32.0);
	static final Resource WOOD2 = new Resource(Resource.WOOD, 2.0);
	static final Resource WOOD4 = new Resource(Resource.WOOD, 4.0);
	static final Resource WOOD6 = new Resource(Resource.WOOD, 6.0);
	static final Resource WOOD8 = new Resource(Resource.WOOD, 8.0);
	static final Resource WOOD10 = new Resource(Resource.WOOD, 10.0);
	static final Resource WOOD16 = new Resource(Resource.WOOD, 16.0);
	static final Resource WOOD24 = new Resource(Resource.WOOD, 24.0);
	static final Resource WOOD32 = new Resource(Resource.WOOD, 32.0);
	static final Resource WOOD50 = new Resource(Resource.WOOD, 50.0);
	static final Resource REED2 = new Resource(Resource.REED, 2.0);
	static final Resource REED6 = new Resource(Resource.REED, 6.0);
	static final Resource REED10 = new Resource(Resource.REED, 10.0);
	static final Resource REED16 = new Resource(Resource.REED, 16.0);
	static final Resource REED32 = new Resource(Resource.REED, 32.0);
	static final Resource STONE1 = new Resource(Resource.STONE_INV, 1.0);
	static final Resource STONE2 = new Resource(Resource.STONE_INV, 2.0);
	static final Resource STONE6 = new Resource(Resource.STONE_INV, 6.0);
	static final Resource STONE8 = new Resource(Resource.STONE_INV, 8.0);
	static final Resource STONE10 = new Resource(Resource.STONE_INV, 10.0);
	static final Resource STONE16 = new Resource(Resource.STONE_INV, 16.0);
	static final Resource STONE24 = new Resource(Resource.STONE_INV, 24.0);
	static final Resource STONE32 = new Resource(Resource.STONE_INV, 32.0);
	static final Resource STONE50 = new Resource(Resource.STONE_INV, 50.0);
	/**
	 * The only negative amount among these constants; it is used only in EXPAND_COST_FIELD.
	 */
	static final Resource STONE1MINUS = new Resource(Resource.STONE_INV, -1.0);
	static final Resource IRON_TOOLS1 = new Resource(Resource.IRON_TOOLS, 1.0);
	static final Resource IRON_TOOLS2 = new Resource(Resource.IRON_TOOLS, 2.0);
	static final Resource IRON_TOOLS4 = new Resource(Resource.IRON_TOOLS, 4.0);
	static final Resource IRON_TOOLS8 = new Resource(Resource.IRON_TOOLS, 8.0);
	static final Resource GLASS1 = new Resource(Resource.GLASS, 1.0);
	static final Resource CLOTH4 = new Resource(Resource.CLOTH, 4.0);
	static final Resource CLOTH8 = new Resource(Resource.CLOTH, 8.0);
	static final Resource CLOTH16 = new Resource(Resource.CLOTH, 16.0);
	static final Resource BARREL2 = new Resource(Resource.BARREL, 2.0);
	static final Resource BARREL4 = new Resource(Resource.BARREL, 4.0);


	//------------------------------------------
	// Expand cost Wooden House
	//------------------------------------------

	static final Resource[][] EXPAND_COST_WOODEN =
	{
		// Starter costs
		{ STONE1, WOOD2, },

		// Expand it once
		{ STONE6, WOOD6, WOOD6, REED6, },

		// Expand it twice
		{ STONE10, WOOD10, WOOD10, WOOD10, ROPE10, REED10, STONE10, WOOD10, WOOD10, WOOD10, REED10, REED10, },

		// Expand it a third time
		{
			IRON_TOOLS2, STONE16, WOOD16, WOOD16, WOOD16, WOOD16, WOOD16, WOOD16, ROPE16, REED16, REED16, REED16,
			IRON_TOOLS2, STONE16, WOOD16, WOOD16, WOOD16, WOOD16, WOOD16, WOOD16, ROPE16, REED16, REED16, REED16
		},

		// Expand it a fourth and final time
		{
			GLASS1, STONE32, WOOD32, WOOD32, WOOD32, IRON_TOOLS4, WOOD32, WOOD32, ROPE32, REED32, REED32, REED32,
			GLASS1, STONE32, WOOD32, WOOD32, WOOD32, IRON_TOOLS4, WOOD32, WOOD32, ROPE32, REED32, REED32, REED32
		},
	};

	//------------------------------------------
	// Expand cost Stone House
	//------------------------------------------

	static final Resource[][] EXPAND_COST_STONE =
	{
		// Starter costs
		{ STONE8, STONE8, },

		// Expand it once
		{ STONE16, STONE16, STONE16, STONE16, },

		// Expand it twice
		{ STONE24, STONE24, STONE24, STONE24, STONE24, STONE24, STONE24, STONE24, STONE24, STONE24, STONE24, STONE24, },

		// Expand it a third time
		{
			IRON_TOOLS2, STONE32, STONE32, STONE32, WOOD32, STONE32, STONE32, STONE32, IRON_TOOLS2, STONE32, STONE32, STONE32,
						IRON_TOOLS2, STONE32, STONE32, STONE32, WOOD32, STONE32, STONE32, STONE32, IRON_TOOLS2, STONE32, STONE32, STONE32
		},

		// Expand it a fourth and final time
		{
			GLASS1, STONE50, STONE50, STONE50, WOOD50, STONE50, STONE50, STONE50, IRON_TOOLS4, STONE50, STONE50, STONE50,
						GLASS1, STONE50, STONE50, STONE50, WOOD50, STONE50, STONE50, STONE50, IRON_TOOLS4, STONE50, STONE50, STONE50
		},
	};

	/**
	 * Each outer entry is one expansion level, and level 0 is the cost to build. The number of
	 * levels sets how many sizes appendBuildCost lists, which is two here. A resource may repeat
	 * within a level because entries are listed one by one, not summed.
	 */
	static final Resource[][] EXPAND_COST_CAMP =
	{
		// Starter costs
		{ WOOD2, STONE2, },

		// Expand it once
		{ WOOD2, WOOD2, WOOD2, WOOD2, },
	};

	/**
	 * Three levels, so appendBuildCost lists sizes 1 to 3 for this type.
	 */
	static final Resource[][] EXPAND_COST_HIVE =
	{
		// Starter costs
		{ REED2, ROPE2, },

		// Expand it once
		{ REED2, ROPE2, REED2, ROPE2, },

		// Expand it twice
		{ REED2, ROPE2, REED2, ROPE2, REED2, ROPE2, },
	};

	static final Resource[][] EXPAND_COST_RAFT =
	{
		// Starter costs.
		{ ROPE2, WOOD4, },

		// Expand it once
		{ ROPE4, WOOD4, ROPE4, WOOD4, },
	};

	static final Resource[][] EXPAND_COST_QUARRY =
	{
		// Starter costs.
		{ WOOD8, ROPE4 },
		// Expand it once.
		{ IRON_TOOLS1, WOOD16, ROPE4, WOOD16, },
		// Expand it twice.
		{ IRON_TOOLS4, WOOD24, ROPE8, WOOD24, IRON_TOOLS4, WOOD24, ROPE8, WOOD24, },
	};

	static final Resource[][] EXPAND_COST_SHIP =
	{
		// Starter costs.
		{ WOOD16, ROPE8, CLOTH4, WOOD8, },
		// Expand it once.
		{ IRON_TOOLS4, CLOTH8, ROPE8, WOOD24, BARREL2, IRON_TOOLS4, WOOD24, ROPE8, WOOD24, BARREL2, },
		// Expand it twice. Final size.
		{ IRON_TOOLS8, CLOTH16, ROPE16, WOOD32, BARREL4, IRON_TOOLS8, WOOD32, ROPE10, WOOD32, BARREL4, },
	};

	/**
	 * Both levels contain negative stone entries, so printed costs for this type show -1 amounts
	 * next to the stone icon.
	 */
	static final Resource[][] EXPAND_COST_FIELD =
	{
		// Starter costs.
		{ WOOD4, STONE1MINUS, STONE1MINUS, STONE1MINUS, },
		// Expand it once.
		{ IRON_TOOLS1, STONE1MINUS, STONE1MINUS, STONE1MINUS, STONE1MINUS, STONE1MINUS, STONE1MINUS, },
	};

	// Expand costs: buildingType, expandLevel, resource
	public final static Resource[][][] EXPAND_COST =
	{
		null,
		EXPAND_COST_WOODEN,	// 1
		EXPAND_COST_STONE,
		null,
		EXPAND_COST_CAMP,
		EXPAND_COST_FIELD,	// 5
		EXPAND_COST_RAFT,
		EXPAND_COST_SHIP,
		null,
		EXPAND_COST_QUARRY,
		EXPAND_COST_HIVE,
	};

	/**
	 * Returns null for a code outside 1 to EXPAND_COST.length-1, for placeholder codes (0, BRICK,
	 * BOAT), or for a level past the last one. appendBuildCost uses this null as its end marker.
	 * For example, CAMP has two levels, so level 1 returns the second row and level 2 returns
	 * null. expandLevel is checked only against the upper bound.
	 */
	public static Resource[] getExpandCostArr(int type, final int expandLevel)
	{
		if ((type >= EXPAND_COST.length) || (type <= 0))
			return null;
		// The row may be null for placeholder codes, and the next check catches that before it is
		// indexed.
		Resource[][] costs = EXPAND_COST[type];
		if ((costs == null) || (expandLevel >= costs.length))
			return null;
		return costs[expandLevel];
	}


	public BuildingType(int buildingType)
	{
		type = buildingType;
	}

	public CharSequence getTitle(Context context)
	{
		return getTitle(context, type);
	}

	/**
	 * Codes at or past the end of TYPE_NAME, or whose entry is 0, fall back to generalUnknownN
	 * formatted with the numeric code.
	 */
	public static CharSequence getTitle(Context context, int buildingType)
	{
		final int resId;
		if (buildingType < TYPE_NAME.length)
			resId = TYPE_NAME[buildingType];
		else
			resId = 0;
		if (resId == 0)
			return context.getString(R.string.generalUnknownN, buildingType);
		return context.getString(resId);
	}

	public CharSequence getInfo(Context context)
	{
		return getInfo(context, type, true);
	}

	/**
	 * Builds a description from string resources that differ per type. When hasStyledText is true,
	 * it appends a line with the first-size (level 0) cost rendered at icon size 16. Unknown codes
	 * get only the generic unknown text before that cost line.
	 */
	public static CharSequence getInfo(Context context, int buildingType, boolean hasStyledText)
	{
		SpannableStringBuilder str = new SpannableStringBuilder();

		switch (buildingType)
		{
			case BuildingType.CAMP:
				str.append(context.getString(R.string.buildingTypeInfoCamp));
				str.append(" ");
				str.append(context.getString(R.string.buildingTypeInfoSpecialize));
				break;

			case BuildingType.QUARRY:
				str.append(context.getString(R.string.buildingTypeInfoQuarry));
				break;

			case BuildingType.HIVE:
				str.append(context.getString(R.string.buildingTypeInfoHive));
				break;

			case BuildingType.RAFT:
				str.append(context.getString(R.string.buildingTypeInfoRaft));
				break;

			case BuildingType.FIELD:
				str.append(context.getString(R.string.buildingTypeInfoField));
				break;

			case BuildingType.SHIP:
				str.append(context.getString(R.string.buildingTypeInfoShip));
				break;

			case BuildingType.STONE:
			case BuildingType.WOODEN:
				str.append(context.getString(R.string.buildingTypeInfoVillageGeneric));
				str.append(" ");
				str.append(context.getString(R.string.buildingTypeInfoExpandALot));
				str.append(" ");
				// WOODEN and STONE share the leading text; this picks the type-specific tail.
				// STONE also gets an extra cost sentence.
				if (buildingType == WOODEN)
					str.append(context.getString(R.string.buildingTypeWoodenSpec));
				else if (buildingType == STONE)
				{
					str.append(context.getString(R.string.buildingTypeStoneCost));
					str.append(" ");
					str.append(context.getString(R.string.buildingTypeStoneSpec));
				}
				break;

			default:
				str.append(context.getString(R.string.generalUnknownN, buildingType));
		}

		if (hasStyledText)
		{
			// The label is a literal, so it is not localized like the rest of the text.
			str.append("\n").append("Cost for first size:");
			Resource.formatCost(context, str, 16, BuildingType.getExpandCostArr(buildingType, 0));
		}

		return str;
	}

	public int getImage(int sizeNumber)
	{
		return getImage(type, sizeNumber);
	}

	/**
	 * Only WOODEN and STONE use sizeNumber, which must be 0 to 5 for their tables. Other types
	 * ignore it, and any code outside IMAGES falls back to the unknown drawable.
	 */
	public static int getImage(int buildingType, int sizeNumber)
	{
		if (buildingType == WOODEN)
			return IMAGES_WOODEN[sizeNumber];
		else if (buildingType == STONE)
			return IMAGES_STONE[sizeNumber];
		else
		{
			if ((buildingType >= 0) && (buildingType < IMAGES.length))
				return IMAGES[buildingType];
			else
				return R.drawable.unknown;
		}
	}

	public int getType()
	{
		return type;
	}

	// ----------------------------------------------------------------------
	// Write Info
	// ----------------------------------------------------------------------

	public static void appendInfo(Context context, SpannableStringBuilder str, int buildingType)
	{
		// Uses size 0 so wooden and stone buildings show their tiny image, drawn at size 24.
		ImageUtil.addImage(context, str, BuildingType.getImage(buildingType, 0), 24);

		// Always true here, so the appended info always ends with the first-size cost line.
		boolean hasStyledText = true;

		str.append(BuildingType.getTitle(context, buildingType));
		str.append("\n").append(BuildingType.getInfo(context, buildingType, hasStyledText));
	}

	public static void appendBuildCost(Context context, SpannableStringBuilder str, int buildingType)
	{
		// Separates this block from earlier content with a blank line, but only when the builder
		// is not empty.
		if (str.length() > 0)
			str.append("\n\n");

		ImageUtil.addImage(context, str, BuildingType.getImage(buildingType, 0), 24);
		str.append(BuildingType.getTitle(context, buildingType));

		// Walks the cost levels from 0 until getExpandCostArr returns null. Types without cost
		// tables therefore print only the icon and title.
		int buildSizeId = 0;
		Resource[] costs = BuildingType.getExpandCostArr(buildingType, buildSizeId);

		while (costs != null)
		{
			// Incremented before the label, so level 0 is shown as size 1. For CAMP, level 0 is
			// labelled with size name 1, level 1 with size name 2, and level 2 returns null and
			// ends the loop.
			buildSizeId += 1;

			str.append("\n").append(Building.getSizeName(context, buildSizeId)).append(":");

			for (final Resource res2 : costs)
			{
				ImageUtil.addImage(context, str, res2.getImage(), 16);
				// Each entry is printed separately as icon plus integer amount, so repeated
				// resources in a level appear repeatedly rather than as a total.
				str.append(Integer.toString(res2.getAmountInt())).append(" ");
			}
			costs = BuildingType.getExpandCostArr(buildingType, buildSizeId);
		}
	}
}
