/*
 * A resource is a type id plus a double amount. Type ids index two parallel tables, one of
 * drawables and one of name strings. init turns each drawable into a bitmap once, and the getBMD
 * methods wrap those bitmaps into map marker descriptors, cached per type or per type and count.
 * Static helpers add up storage space and weight over lists, or over sparse arrays of type to
 * amount. toJSON and the JSONObject constructor share the keys "t" and "a", so values round-trip.
 * init must run before getBMP or getBMD are used, because only init fills bmpCache.
 */
package eu.obdalia.primitivevillage.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import eu.obdalia.lib.checksum.HashCodeBuilder;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Resource {
    /**
     * Ids run from 1 to 32 and are used directly as indexes into images and RESOURCE_NAMES. A new
     * id therefore needs an entry at the same position in both arrays.
     */
    public static final int TREE_LEAF =1;
    public static final int WOOD =2;
    public static final int STONE_INV =3;
    public static final int SKIN =4;
    public static final int FOOD =5;
    public static final int GOLD =6;
    public static final int SILVER =7;
    public static final int DOMESTIC_ANIMAL =8;
    public static final int FISH =9;
    public static final int DEER =10;
    public static final int STONE_NATURE =11;
    public static final int IRON_ORE =12;
    public static final int IRON_TOOLS =13;
    public static final int CROP =14;
    public static final int ROPE =15;
    public static final int WOOL =16;
    public static final int CLOTH =17;
    public static final int GLASS =18;
    public static final int IRON =19;
    public static final int BARREL =20;
    public static final int SAND=21;
    public static final int FLAX = 22;
    public static final int ANGELICA = 23;
    public static final int NUTS = 24;
    public static final int BIRD = 25;
    public static final int FEATHER = 26;
    public static final int TREE_PINE = 27;
    public static final int BERRIES = 28;
    public static final int COOPER_MASTER = 29;
    public static final int GLASS_MASTER = 30;
    public static final int INCENSE_HERBS = 31;
    public static final int REED = 32;


    // what a nature resource turns into when collected
    private static SparseArray<Resource[]> collectEffect=new SparseArray<> ();
    static {
        // Collecting a deer gives two resources: 1 skin and 10 food.
        collectEffect.put(DEER, new Resource[]{new Resource(SKIN,1),new Resource(FOOD,10)});
        collectEffect.put(BIRD, new Resource[]{new Resource(FOOD,1),new Resource(FEATHER,1)});
        collectEffect.put(ANGELICA, new Resource[]{new Resource(FOOD,3)});
        collectEffect.put(NUTS, new Resource[]{new Resource(FOOD,2)});
        collectEffect.put(BERRIES, new Resource[]{new Resource(FOOD,1)});
        // Flax, reed and incense herbs are collected as themselves, 1 unit each.
        collectEffect.put(FLAX, new Resource[]{new Resource(FLAX,1)});
        collectEffect.put(REED, new Resource[]{new Resource(REED,1)});
        collectEffect.put(INCENSE_HERBS, new Resource[]{new Resource(INCENSE_HERBS,1)});
        collectEffect.put(STONE_NATURE, new Resource[]{new Resource(STONE_INV,1)});
        collectEffect.put(TREE_LEAF, new Resource[]{new Resource(WOOD,1)});
        collectEffect.put(TREE_PINE, new Resource[]{new Resource(WOOD,1)});
        collectEffect.put(FISH, new Resource[]{new Resource(FOOD,4)});
    }


    /**
     * Returns null for types without an entry, such as GOLD or WOOD. The array and its Resource
     * objects are the shared static instances, not copies.
     */
    public static Resource[] natureResourceToCollectedForm(int r) {
        return collectEffect.get(r);
    }

    /**
     * Position equals the type id, so entry 10 is the deer drawable. The 0 at index 0 fills the
     * unused id and is skipped by init.
     */
    static final int images[]={0,
            R.drawable.tree_leaf,
            R.drawable.wood,
            R.drawable.rock,
            R.drawable.skin,
            R.drawable.food,
            R.drawable.gold,
            R.drawable.silver,
            R.drawable.goat,
            R.drawable.fish,
            R.drawable.deer,
            R.drawable.stone_small_low,
            R.drawable.iron_ore,
            R.drawable.iron_tools,
            R.drawable.crop,
            R.drawable.rope,
            R.drawable.wool,
            R.drawable.cloth,
            R.drawable.glass,
            R.drawable.iron_ingot,
            R.drawable.barrel,
            R.drawable.sand,
            R.drawable.flower_flax,
            R.drawable.plant,
            R.drawable.nut,
            R.drawable.duck,
            R.drawable.feathers,
            R.drawable.tree_pine,
            R.drawable.blueberries,

            R.drawable.barrel_maker,
            R.drawable.glass_maker,
            R.drawable.herb,
            R.drawable.reed,
    };

    /**
     * Uses the same layout as images. STONE_INV and STONE_NATURE share one name, as do TREE_LEAF
     * and TREE_PINE. The 0 at index 0 makes getName fall back to the unknown-name string.
     */
    static final int RESOURCE_NAMES[]={
            0,
            R.string.resTrees,
            R.string.resWood,
            R.string.resStone,
            R.string.resSkin,
            R.string.resFood,
            R.string.resGold,
            R.string.resSilver,
            R.string.resDomesticAnimals,
            R.string.resFish,
            R.string.resDeer,
            R.string.resStone,
            R.string.resIronOre,
            R.string.resIronTools,
            R.string.resCrop,
            R.string.resRope,
            R.string.resWool,
            R.string.resCloth,
            R.string.resGlass,
            R.string.resIron,
            R.string.resBarrel,
            R.string.resSand,
            R.string.resFlax,
            R.string.resPlants,
            R.string.resNuts,
            R.string.resBird,
            R.string.resFeathers,
            R.string.resTrees,
            R.string.resBerries,

            R.string.resCooperMaster,
            R.string.resGlassMaster,
            R.string.resIncense,
            R.string.resReed,
    };



    /**
     * Per-type marker descriptors, created lazily by getBMD() from bmpCache.
     */
    static SparseArray<BitmapDescriptor> bmdCache = new SparseArray<> ();
    /**
     * Per-type bitmaps, filled only by init.
     */
    static SparseArray<Bitmap> bmpCache = new SparseArray<> ();

    // markers with a number, keyed by type and number
    HashMap<String,BitmapDescriptor> bmpNumberCache = new HashMap<> ();

    int type;
    double amount;

    public Resource(int type, double amount) {
        this.type = type;
        this.amount = amount;
    }

    public Resource(Resource r) {
        this.type = r.type;
        this.amount = r.amount;
    }

    /**
     * Reads the keys written by toJSON. getInt and getDouble throw JSONException when a key is
     * missing.
     */
    public Resource(JSONObject jo) throws JSONException {
        this.type = jo.getInt("t");
        this.amount = jo.getDouble("a");
    }

    public static void init(Context c) {
        // Zero entries have no drawable, so their types get no bitmap.
        for(int i=0;i<images.length;i++) {
            if(images[i]>0) {
                bmpCache.put(i, ImageUtil.vectorToBitmap(c, Resource.images[i]));
            }
        }

        // Reading the preference here means markers match the setting from the first draw on.
        updateShowResourceNumbers(c);
    }

    /**
     * Shared by all instances. getBMD(Context,int) reads it, and updateShowResourceNumbers sets
     * it.
     */
    static boolean showResourceNumbers = false;

    public static void updateShowResourceNumbers(Context c) {
        showResourceNumbers = Preferences.getBooleanUserPreference(c,"ui","resource_numbers",false);
    }

    /**
     * When numbers are off, i_num is ignored and the shared per-type descriptor is returned.
     * Otherwise the type image is merged with the count and cached per type and count. Counts of 1
     * or less draw no text, but they still get their own cache entry.
     */
    public BitmapDescriptor getBMD(Context c, int i_num) {
        if(!showResourceNumbers) return getBMD();

        String hash = type+"_"+i_num;

        BitmapDescriptor bmd = bmpNumberCache.get(hash);
        if(bmd!=null) return bmd;

        ImageUtil.ImageMerge m = ImageUtil.startImageInMerge(c,getImage(type));

        if(i_num>1) {
            // Count text at size 12, white in dark mode and black otherwise, so it stays readable
            // on the map.
            m.applyRightText("" + i_num, 12, ImageUtil.usingDarkMode(c) ? Color.WHITE : Color.BLACK);
        }

        bmd = m.getBitmapDescriptor();

        bmpNumberCache.put(hash,bmd);

        return bmd;
    }

    public BitmapDescriptor getBMD() {
        BitmapDescriptor bmd = bmdCache.get(type);
        if(bmd!=null) return bmd;

        // Relies on init having stored a bitmap for this type.
        bmd= BitmapDescriptorFactory.fromBitmap(bmpCache.get(type));

        bmdCache.put(type, bmd);

        return bmd;
    }

    public Bitmap getBMP() {
        return bmpCache.get(type);
    }

    public String getTitleWithIntegerAmount(Context c) {
        // The amount is floored before printing, so 3.7 shows as "3" followed by the name.
        return String.format("%1$.0f %2$s",Math.floor(amount),getName(c));
    }
    public String getTitleWithProdAmountPerDay(Context c) {
        // The name comes first and the floored amount second, for example the name followed by
        // "5/day".
        return String.format("%2$s %1$.0f/day",Math.floor(amount),getName(c));
    }

    public String getTitleWithAmount(Context c) {
        // Truncates to two decimals rather than rounding: 2.349 becomes floor(234.9)/100 = 2.34.
        return String.format("%1$.2f %2$s",Math.floor(amount*100.0d)/100.0d,getName(c));
    }

    public String getTitleWithAmountAndSign(Context c) {
        // The %+ flag always prints a sign. The floor moves negative values down, so -1.234
        // becomes floor(-123.4)/100 = -1.24.
        return String.format("%1$+.2f %2$s",Math.floor(amount*100.0d)/100.0d,getName(c));
    }


    public int getImage() {
        // Ids past the table get the unknown drawable. Id 0 returns 0.
        return type>=images.length ? R.drawable.unknown : images[type];
    }

    public static int getImage(int type) {
        return type>=images.length ? R.drawable.unknown : images[type];
    }

    public int getAmountInt() {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return (int)amount;
    }

    public double getInBuildingStorageSpace() {
        return getInBuildingStorageSpace(type,amount);
    }

    public int getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public static String getName(Context c,int type) {
        // An id past the table or one whose entry is 0 yields the unknown-name string, formatted
        // with the id.
        int name= type>=RESOURCE_NAMES.length ? 0 : RESOURCE_NAMES[type];
        if(name==0) {
            return c.getString(R.string.generalUnknownN,type);
        }
        return c.getString(name);
    }

    public String getName(Context c) {
        return getName(c,type);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonWrite = new JSONObject();
        jsonWrite.put("t", type);
        jsonWrite.put("a", amount);
        return jsonWrite;
    }


    /**
     * Keys are type ids and values are amounts. A null array counts as 0 space.
     */
    public static double getInBuildingStorageChange(SparseArray<Double> changes) {
        double inStorage=0;
        if(changes!=null) {
            for(int n=0;n<changes.size();n++) {
                inStorage += getInBuildingStorageSpace(changes.keyAt(n), changes.valueAt(n));
            }
        }
        return inStorage;
    }

    //gold and silver is allowed outside a warehouse
    public boolean mayRemovedFromBuildingStoragePriority() {
        // Returns false only for GOLD and SILVER.
        return type!=GOLD && type!=SILVER;
    }

    /**
     * A null list counts as 0. Otherwise the per-resource space is added up, using the rules of
     * the static getInBuildingStorageSpace.
     */
    public static double getInBuildingStorage(ArrayList<Resource> res) {
        double inStorage=0;
        if(res==null) {
            return 0.d;
        }

        for(Resource r:res) {
            inStorage+=r.getInBuildingStorageSpace();
        }
        return inStorage;
    }

    /**
     * Adds up the per-resource weights. A null array or an empty one gives 0.
     */
    public static double getWeight(Resource... res) {
        double weight=0;
        if(res==null) { return 0d; }

        for(Resource r:res) {
            weight+=r.getWeight();
        }
        return weight;
    }

    public static double getWeight(ArrayList<Resource> res) {
        if(res==null) {
            return 0d;
        }
        // Copies the list into an array so the varargs overload does the summing.
        return getWeight(res.toArray(new Resource[]{}));
    }

    /**
     * Weight per unit: wood 40, stone and reed 10, skin 5, everything else 1. For example, 3 wood
     * weighs 120.
     */
    public double getWeight() {
        double factor=1d;
        switch(type) {
            case WOOD: factor=40;break;
            case STONE_INV: factor=10;break;
            case REED: factor=10;break;
            case SKIN: factor=5;break;
        }
        return factor*amount;
    }

    /**
     * Appends an icon, then the floored amount and name, then a space for each cost entry. A null
     * cost appends the free text, and an empty array appends nothing.
     */
    public static void formatCost(Context c, SpannableStringBuilder s, int scaleImage, Resource... cost) {
        if(cost==null) {
            s.append(c.getString(R.string.resCostFree));
            return;
        }

        for (Resource r:cost) {
            ImageUtil.addImage(c,s,r.getImage(),scaleImage);
            s.append(r.getTitleWithIntegerAmount(c)).append(" ");
        }
    }

    /**
     * Feeds the amount and then the type into the shared checksum builder.
     */
    void checksum(HashCodeBuilder h, int version) {
        h.addDouble(amount);
        h.addInt(type);
    }

    boolean isGrowing() {
        // Only the two tree types count as growing.
        return type==TREE_LEAF || type==TREE_PINE;
    }

    boolean isLiving() {
        // Only fish and deer count as living.
        return type==FISH || type==DEER;
    }

    /**
     * Treats amount as collections per day. For example, 4 gives 86,400,000 / 4 = 21,600,000 ms,
     * which is 6 hours. Amounts below 1 give 0.
     */
    public long getCollectTime() {
        if(amount < 1) return 0L;
        //milliseconds in a day divided by the number of collections per day
        return (long)(24d*60d*60d*1000d/amount);
    }

    public static double getInBuildingStorageSpace(int type,double amount) {
        // These bulk materials take up no building storage at all.
        if (type == STONE_INV ||
                type==WOOD ||
                type==SAND ||
                type == IRON_ORE ||
                type == IRON_TOOLS ||
                type == IRON ||
                type==GLASS) {

            return 0;
        } else if(type==GOLD || type==SILVER) {
            // Gold and silver take 1% of their amount, so 50 gold takes 0.5.
            return 0.01*amount;
        }

        // Any other type takes one unit of space per unit of amount.
        return amount;
    }
}
