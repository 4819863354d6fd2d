/*
 * Models one hexagonal map tile. It holds doubled hex coordinates, where neighbours in the same
 * row lie two columns apart and diagonal neighbours lie one column and one row away, plus the
 * planar centre derived from them, the terrain type, a village flag, a building and an occupation
 * end time. Static helpers turn hex coordinates into LatLng outlines, centres and six marker
 * positions through GeoUtil, and test whether a planar point falls inside a tile. Resource output
 * comes from sines of the coordinates, the terrain and the world's tech level, and is cached per
 * tile until resetResourceCache. Rendering helpers build alpha-masked bitmaps per colour, cached
 * statically, and compose dialog images, while toJSON and the JSON constructor round-trip the
 * state with times stored in seconds.
 */
package eu.obdalia.primitivevillage.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.checksum.HashCodeBuilder;
import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and ordering depend only on the hex coordinate, so two tiles at the same coordinate
 * count as equal even when their terrain differs.
 */
public class HexTile implements Comparable<HexTile> {

    /**
     * Type codes index TYPE_COLORS, TERRAIN_NAME and TYPE_COLOR_IDS. Code 9 has no constant here.
     * The colour tables keep a mountain slot at that index, but TERRAIN_NAME holds 0 there, so its
     * name resolves to the generic unknown string.
     */
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_GRASSLAND = 1;
    public final static int TYPE_WATER = 2;
    public final static int TYPE_SAND = 3;
    public final static int TYPE_ROCKY = 4;
    public final static int TYPE_ROCKY_IRON = 5;
    public final static int TYPE_FOREST_LEAF = 6;
    public final static int TYPE_FOREST_TAIGA = 7;
    public final static int TYPE_TUNDRA = 8;
    public final static int TYPE_SWAMP = 10;
    public final static int TYPE_MARSH = 11;

    public final static int[] TYPE_COLOR_IDS = new int[] {
            0,
            R.color.type_grass,
            R.color.type_water,
            R.color.type_sand,
            R.color.type_rocky,
            R.color.type_iron,
            R.color.type_broadleaf,
            R.color.type_taiga,
            R.color.type_tundra,
            R.color.type_mountain,
            R.color.type_swamp,
            R.color.type_marsh
    };
    /**
     * Colours are plain RGB with no alpha byte, and callers OR an alpha into the top bits:
     * 0x3F000000 | 0x33CC33 gives a translucent grass pixel.
     */
    final static int[] TYPE_COLORS = new int[] {
            0,
            0x33CC33, // grass
            0x3366FF, // water
            0xCCCC00, // sand
            0x666688, // rocky
            0xAA5566, // rocky iron
            0x006600, // broadleaf
            0x339933, // taiga
            0x99FFCC, // tundra
            0x9999CC, // mountain
            0x009999, // swamp
            0x3399CC, // marsh
    };

    final static int[] TERRAIN_NAME = new int[]{
            0,
            R.string.terrainGrass,
            R.string.terrainWater,
            R.string.terrainSand,
            R.string.terrainRocky,
            R.string.terrainIron,
            R.string.terrainForestBroadleaf,
            R.string.terrainTaiga,
            R.string.terrainTundra,
            0,
            R.string.terrainSwamp,
            R.string.terrainMarsh,
    };

    /**
     * Also plain RGB with no alpha, so it can be OR-ed with an alpha byte like the TYPE_COLORS
     * entries.
     */
    public final static int COLOR_VILLAGE = 0x993300;
    /**
     * Shared by every tile and keyed by RGB colour, so all tiles drawn in the same colour reuse
     * one bitmap.
     */
    static SparseArray<Bitmap> terrainBitmapCache = new SparseArray<Bitmap>();

    XY hexCoord;
    public double xCenter, yCenter;
    /**
     * A value of 0 means not yet computed (see getVillageDistance), and Integer.MAX_VALUE means
     * unreachable. getPixelAt reads the field directly, so it never triggers a calculation.
     */
    int villageDistance;
    int type;
    /**
     * Milliseconds, although JSON stores it in seconds.
     */
    public long discoveredTime;
    Building building = null;
    private boolean village = false;
    /**
     * Null means the cache must be rebuilt on the next getPossibleResourceProd call.
     */
    Resource[] resourcesCache = null;
    /**
     * Epoch milliseconds; 0 means the tile was never occupied.
     */
    long occupiedUntil;

    /**
     * Geometry of a pointy-top hexagon. halfTileMinWidth is the distance from the centre to the
     * flat left and right sides. halfTileMaxWidth ≈ 28.87 is the distance from the centre to the
     * top and bottom vertices, and halfTileSide ≈ 14.43 is half an edge. Rows are yRowDiff ≈ 43.30
     * apart, which is 1.5 × the vertex distance, so alternate rows interlock.
     */
    public static final double halfTileMinWidth = 25.0;
    static final double sqrt3 = Math.sqrt(3);
    static final double marker6dist = 50.0 / 3;

    static final double halfTileSide = 25.0 / Math.sqrt(3);
    public static final double halfTileMaxWidth = 50.0 / Math.sqrt(3);
    static final double yRowDiff = Math.sqrt(3) * 25.0;
    /**
     * A shared zero-length array, used both as the empty result and as the type argument to
     * toArray.
     */
    static final Resource[] emptyResource = new Resource[0];


    /**
     * The centre is derived at once: (xp 3, yp 1) gives xCenter 75 and yCenter ≈ 43.30.
     */
    public HexTile(int xp, int yp, int type) {
        super();
        this.hexCoord = new XY(xp, yp);
        this.xCenter = getXFromXP(xp);
        this.yCenter = getYFromYP(yp);
        this.type = type;
    }

    /**
     * Reads keys xp, yp and t as required, and b, v, o and d as optional. A present "b" creates a
     * building linked back to this tile.
     */
    public HexTile(int version, JSONObject hexObject) throws JSONException {
        super();
        this.hexCoord = new XY(
                hexObject.getInt("xp"),
                hexObject.getInt("yp")
        );
        this.xCenter = getXFromXP(hexCoord.x);
        this.yCenter = getYFromYP(hexCoord.y);
        this.type = hexObject.getInt("t");

        hexObject.optJSONArray("r");

        if (hexObject.has("b")) {
            building = new Building(hexObject.getJSONObject("b"));
            building.setTile(this);
        }

        if (hexObject.has("v"))
            this.village = true;

        // From version 3 on, files store "o" in seconds and older ones in milliseconds; either way
        // the field ends up in milliseconds.
        if (version >= 3)
            occupiedUntil = hexObject.optLong("o", 0) * 1000;
        else
            occupiedUntil = hexObject.optLong("o", 0);

        // Stored in seconds
        this.discoveredTime = hexObject.optLong("d", 0) * 1000;
    }


    /**
     * Only unseen tiles may move. The centre is recomputed so that it matches the new coordinate.
     */
    public void setHexCoord(XY x) {
        // Do not allow changing coords on hexes that has already been seen
        if (type != TYPE_UNKNOWN)
            throw new RuntimeException("NOOOO!");

        this.hexCoord = x;
        this.xCenter = getXFromXP(hexCoord.x);
        this.yCenter = getYFromYP(hexCoord.y);
    }

    @NonNull
    public static LatLng[] getCross(@NonNull LatLng base, int xp, int yp, double magnify) {
        double xCenter = getXFromXP(xp), yCenter = getYFromYP(yp);
        double min = HexTile.halfTileMinWidth, max = HexTile.halfTileMaxWidth, amp = HexTile.halfTileSide;
        LatLng[] ret = new LatLng[13];
        ret[0] = GeoUtil.getMovedLatLng(base, xCenter, yCenter);
        ret[1] = GeoUtil.getMovedLatLng(base, xCenter + magnify * min, yCenter - magnify * amp);
        ret[2] = GeoUtil.getMovedLatLng(base, xCenter, yCenter);
        ret[3] = GeoUtil.getMovedLatLng(base, xCenter + magnify * min, yCenter + magnify * amp);
        ret[4] = GeoUtil.getMovedLatLng(base, xCenter, yCenter);
        ret[5] = GeoUtil.getMovedLatLng(base, xCenter, yCenter + magnify * max);
        ret[6] = GeoUtil.getMovedLatLng(base, xCenter, yCenter);
        ret[7] = GeoUtil.getMovedLatLng(base, xCenter - magnify * min, yCenter + magnify * amp);
        ret[8] = GeoUtil.getMovedLatLng(base, xCenter, yCenter);
        ret[9] = GeoUtil.getMovedLatLng(base, xCenter - magnify * min, yCenter - magnify * amp);
        ret[10] = GeoUtil.getMovedLatLng(base, xCenter, yCenter);
        ret[11] = GeoUtil.getMovedLatLng(base, xCenter, yCenter - magnify * HexTile.halfTileMaxWidth);
        ret[12] = GeoUtil.getMovedLatLng(base, xCenter, yCenter);
        return ret;
    }

    @NonNull
    public static LatLng[] getHexagon(@NonNull LatLng base, int xp, int yp, double magnify) {
        double xCenter = getXFromXP(xp), yCenter = getYFromYP(yp);
        double min = HexTile.halfTileMinWidth, max = HexTile.halfTileMaxWidth, side = HexTile.halfTileSide;
        LatLng[] ret = new LatLng[6];
        ret[0] = GeoUtil.getMovedLatLng(base, xCenter + magnify * min, yCenter - magnify * side);
        ret[1] = GeoUtil.getMovedLatLng(base, xCenter + magnify * min, yCenter + magnify * side);
        ret[2] = GeoUtil.getMovedLatLng(base, xCenter, yCenter + magnify * max);
        ret[3] = GeoUtil.getMovedLatLng(base, xCenter - magnify * min, yCenter + magnify * side);
        ret[4] = GeoUtil.getMovedLatLng(base, xCenter - magnify * min, yCenter - magnify * side);
        ret[5] = GeoUtil.getMovedLatLng(base, xCenter, yCenter - magnify * HexTile.halfTileMaxWidth);
        return ret;
    }

    public static LatLng getTileCenter(@NonNull LatLng base, @NonNull XY hexCoor) {
        return GeoUtil.getMovedLatLng(base, getXFromXP(hexCoor.x), getYFromYP(hexCoor.y));
    }

    @Nullable
    public static LatLng getMarker6Pos(@NonNull LatLng base, @NonNull XY hexCoor, int posNum) {
        double xCenter = getXFromXP(hexCoor.x), yCenter = getYFromYP(hexCoor.y);
        double angle = posNum * 2 * Math.PI / 6;
        final double dist = marker6dist * (0.9 + 0.2 * Math.sin(hexCoor.x * 7 + hexCoor.y * 11 + posNum * 13));
        double x = xCenter + dist * Math.cos(angle);
        double y = yCenter + dist * Math.sin(angle);
        return GeoUtil.getMovedLatLng(base, x, y);
    }

    /**
     * Scales marker6dist by 0.7 to 1.3 and divides by the half widths, giving fractions of the
     * tile's half width and half height. For posNum 0 on (0,0) this yields x = 16.67/25 ≈ 0.67 and
     * y = 0; getDialogImage turns these fractions into pixels.
     */
    public static XYd getMarker6RelativeToTileCenter(@NonNull XY hexCoor, int posNum) {
        double angle = posNum * 2 * Math.PI / 6;
        final double dist = marker6dist * (1.0 + 0.3 * Math.sin(hexCoor.x * 7 + hexCoor.y * 11 + posNum * 13));
        double x = dist * Math.cos(angle);
        double y = dist * Math.sin(angle);

        return new XYd(
                x / HexTile.halfTileMinWidth,
                y / halfTileMaxWidth);
    }

    /**
     * Inverse of getYFromYP; the result is fractional for points between rows.
     */
    public static double getYPFromY(double y) {
        return (y / HexTile.yRowDiff);
    }

    private static double getYFromYP(double py) {
        return HexTile.yRowDiff * py;
    }

    /**
     * Renders the tile at 3 pixels per unit into a 150 × 173 ARGB bitmap. Each pixel is mapped
     * back to tile-centred coordinates, and the RGB colour is combined with the alpha from
     * getPixelAlphaAt at a fixed opacity of 50, so only a band along the edges is tinted.
     */
    static Bitmap generateBackgroundBitmap(int color) {
        final float scale = 3.0f;
        int outImgW = (int) (halfTileMinWidth * 2 * scale);
        int outImgH = (int) (halfTileMaxWidth * 2 * scale);

        int[] colorISA = new int[outImgW * outImgH];
        final int defOpacity = 50;

        for (int y=0; y < outImgH; y++) {
            for (int x=0; x < outImgW; x++) {
                float gx = (x - outImgW / 2.0f) / scale;
                float gy = (y - outImgH / 2.0f) / scale;

                int i = x + y * outImgW;
                colorISA[i] = getPixelAlphaAt(gx, gy, defOpacity) | color;
            }
        }
        Bitmap ret = Bitmap.createBitmap(outImgW, outImgH, Bitmap.Config.ARGB_8888);
        ret.setPixels(colorISA, 0, outImgW, 0,0, outImgW, outImgH);
        return ret;
    }

    /** Returns a bitmap for the background image, cached per ground color. */
    Bitmap getBackgroundImage() {
        int groundColor = getTypeColor();
        // The key is the colour, not the type, so a village tile shares its bitmap with every
        // other tile drawn in the village colour.
        Bitmap bmp = terrainBitmapCache.get(groundColor);
        if (bmp != null)
            return bmp;

        bmp = generateBackgroundBitmap(groundColor);
        terrainBitmapCache.put(groundColor, bmp);
        return bmp;
    }

    /**
     * The merge canvas and the area the background is drawn into are both half the background's
     * height.
     */
    public Bitmap getTiltedBackgroundImage(Context c) {
        Bitmap bg = getBackgroundImage();

        ImageUtil.ImageMerge m = ImageUtil.startRawImageInMerge(c, bg.getWidth(), bg.getHeight() / 2);
        m.applyImage(bg, 0, 0, bg.getWidth(), bg.getHeight() / 2);

        return m.getBitmap();
    }

    public static int getPixelAlphaAt(double wx, double wy, int defOpacity) {
        // Folding both coordinates into the first quadrant lets one containment test and one
        // edge-distance formula serve all six edges.
        double ax = Math.abs(wx);
        double ay = Math.abs(wy);
        if (!containsRelToTileCenter(ax, ay))
            return 0;

        // Relative distance to the nearest edge of the hexagon
        double dst = Math.min(halfTileMinWidth - ax,
                Math.abs(ax + sqrt3 * (ay - halfTileMaxWidth)) / 2) / halfTileMinWidth;

        // With defOpacity 50 the maximum alpha is 50 × 256 / 100 − 1 = 127. dst is 0 on an edge
        // and 1 at the centre.
        final int alpha = ((100 - defOpacity) * 256 / 100 - 1);

        // Alpha falls linearly from the maximum at an edge to 0 halfway to the centre. At dst 0.25
        // it is 127 − 63.5 = 63.5, truncated to 63 and shifted to 0x3F000000. The byte cast still
        // yields top byte 0xFF for defOpacity 0, since (byte)255 is −1.
        if (dst < 0.5) {
            double sm = alpha * 2 * dst;
            return (byte) (alpha - sm) << 24;
        } else {
            return 0;
        }
    }

    /**
     * Codes past the end of the table and zero entries, which include TYPE_UNKNOWN and 9, fall
     * back to the generic string formatted with the numeric code.
     */
    public static String getTerrainName(Context c, int t) {
        int res = 0;
        if (t < TERRAIN_NAME.length)
            res = TERRAIN_NAME[t];
        if (res == 0)
            return c.getString(R.string.generalUnknownN, t);
        else
            return c.getString(res);
    }

    /**
     * Villages wrap the terrain name in the village format string instead of replacing it.
     */
    public CharSequence getTerrainName(Context c) {
        String terrain = getTerrainName(c, type);
        if (village) {
            return c.getString(R.string.terrainVillage, terrain);
        } else {
            return terrain;
        }
    }

    /**
     * Returns nothing for villages and a warning-coloured text for unreachable tiles. Otherwise it
     * shows the distance and floor(100 × distFactor), so a distance of 10 gives 83.
     */
    public CharSequence getVillageDistanceInfo(Context c) {
        if (village) {
            return "";
        } else if (villageDistance == Integer.MAX_VALUE) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int start = ssb.length();
            ssb.append(c.getString(R.string.areaDistUnreachable));
            ssb.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(c, R.color.warning_dark)),
                    start, ssb.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return ssb;
        } else {
            return c.getString(R.string.areaDist, villageDistance, Math.floor(100 * distFactor()));
        }
    }

    /**
     * The factor halves at distance 50, since 50/(50+50) = 0.5, and a village at distance 0 gives
     * 1.0. It goes through getVillageDistance, so it may start the world's distance calculation.
     */
    public double distFactor() {
        return 50.0 / (getVillageDistance() + 50);
    }

    /**
     * wx and wy are planar coordinates in the same space as xCenter and yCenter; they are shifted
     * to tile-centred values before the shape tests.
     */
    public int getPixelAt(double wx, double wy, boolean tilt, int defOpacity) {
        double gx = wx - xCenter;
        double gy = wy - yCenter;

        // When tilted, a tile next to a village on terrain fit for a village gets a
        // village-coloured disc of radius halfTileSide/2 ≈ 7.2. The disc is at full alpha in the
        // centre and fades to 0 at its rim; pixels outside it fall through to the ground colour.
        if (tilt && villageDistance == 1 && okTypeForVillage()) {
            int alpha = ((100 - defOpacity) * 256 / 100 - 1);
            double dst = Math.sqrt(gx * gx + gy * gy) * 2 / halfTileSide;
            if (dst < 1.0) {
                double sm = alpha * (dst);
                return (byte) (alpha - sm) << 24 | COLOR_VILLAGE;
            }
        }

        int groundColor = getTypeColor();
        int opacity = getPixelAlphaAt(gx, gy, defOpacity);
        return opacity | groundColor;
    }

    /**
     * Villages on any terrain except water take the village colour. Codes outside 1 to 11 give 0,
     * which is black with no alpha.
     */
    public int getTypeColor() {
        int ret;
        if (village && type != TYPE_WATER) {
            ret = COLOR_VILLAGE;
        } else if (type >= 1 && type < TYPE_COLORS.length) {
            ret = TYPE_COLORS[type];
        } else {
            // Without alpha, like the table's colors
            ret = Color.BLACK & 0xFFFFFF;
        }
        return ret;
    }

    /**
     * Distance in tile steps under doubled coordinates: rows cost one step each, and any leftover
     * column gap costs one step per two columns. (0,0) to (3,1): t = 3, p = 1, q = 2, giving 1 + 1
     * = 2 steps.
     */
    int hexTileDist(int xp, int yp) {
        int t = Math.abs(xp - hexCoord.x);
        int p = Math.abs(yp - hexCoord.y);
        int q = t - p;
        if (q < 0)
            q = 0;
        return p + q / 2;
    }

    /**
     * Inverse of getXFromXP; a column is 25 units wide, half a tile.
     */
    public static double getXPFromX(double x) {
        return x / 25.0;
    }

    private static double getXFromXP(double xp) {
        return xp * 25.0;
    }

    public boolean contains(double x, double y) {
        double dx = x - xCenter;
        double dy = y - yCenter;
        return containsRelToTileCenter(dx, dy);
    }

    /**
     * Within the bounding box, only the top and bottom caps need the slanted-edge test. For dx =
     * 20 and dy = −25, the edge lies at 20/√3 − 28.87 ≈ −17.32, and −25 is below it, so the point
     * is outside. When dx is 0, the bounding box alone decides.
     */
    static boolean containsRelToTileCenter(double dx, double dy) {
        if (Math.abs(dx) > halfTileMinWidth) return false;
        if (Math.abs(dy) > halfTileMaxWidth) return false;

        if (dy < -halfTileSide) {
            if (dx > 0) {
                if (dy < (dx / sqrt3) - halfTileMaxWidth)
                    return false;
            } else if (dx < 0) {
                if (dy < -(dx / sqrt3) - halfTileMaxWidth)
                    return false;
            }
        } else if (dy > halfTileSide) {
            if (dx > 0) {
                if (dy > -(dx / sqrt3) + halfTileMaxWidth)
                    return false;
            } else if (dx < 0) {
                if (dy > (dx / sqrt3) + halfTileMaxWidth)
                    return false;
            }
        }

        return true;
    }

    public boolean isSeen() {
        return (this.type != TYPE_UNKNOWN);
    }

    @Override
    public boolean equals(@Nullable Object x) {
        if (x instanceof HexTile) {
            return ((HexTile)x).hexCoord.equals(hexCoord);
        } else {
            return super.equals(x);
        }
    }

    @Override
    public int compareTo(@NonNull HexTile x) {
        return hexCoord.compareTo(x.hexCoord);
    }

    /**
     * A stable rotation from 0 to 5, so each tile gets its own icon layout that does not change
     * between draws; at (0,0) it is 600 % 6 = 0.
     */
    private int firstResourcePosToShow() {
        int ret = (int) (600 * (Math.sin(hexCoord.x) + Math.cos(hexCoord.y)));
        return (Math.abs(ret) % 6);
    }

    /**
     * Places up to six resources into rotated slots, and ignores any beyond six. With rotation 4
     * and three resources, the slots filled are 4, 5 and 0; the rest stay null.
     */
    @Nullable
    public Resource[] getDisplayResourceIcons() {
        Resource[] resources = getPossibleResourceProd();
        if (resources == null || resources.length == 0)
            return null;

        Resource[] ret = new Resource[6];

        int probPos = firstResourcePosToShow();
        int i = 0;
        for (Resource resource : resources) {
            if (i < 6)
                ret[(i + probPos) % 6] = resource;
            i++;
        }

        return ret;
    }

    public String hashKeyString() {
        return hexCoord.hashKeyString();
    }

    public XY getHexCoord() {
        return hexCoord;
    }

    @Nullable
    public LatLng getTileCenter(@NonNull LatLng base) {
        return getTileCenter(base, hexCoord);
    }

    @Nullable
    public LatLng getMarker6Pos(@NonNull LatLng base, int posNum) {
        return getMarker6Pos(base, hexCoord, posNum);
    }

    public XYd getMarker6RelativeToTileCenter(int posNum) {
        return getMarker6RelativeToTileCenter(hexCoord, posNum);
    }

    /**
     * Holds an icon and its pixel position on the dialog canvas so the icons can be sorted before
     * drawing.
     */
    private class AddImage implements Comparable<AddImage> {
        Bitmap bmp;
        int x;
        int y;

        public AddImage(Bitmap bmp, int x, int y) {
            this.bmp = bmp;
            this.x = x;
            this.y = y;
        }

        @Override
        public int compareTo(AddImage v) {
            // Sort on y first, then on x, so that images higher up are drawn first
            int c = Double.compare(y, v.y);
            if (c == 0) {
                c = Double.compare(x, v.x);
            }
            return c;
        }
    }

    @Nullable
    public Building getBuilding() {
        return building;
    }

    /**
     * Uses the uncached list, so it reflects the current tech level. It answers from the first
     * entry of the requested type only.
     */
    public boolean hasNormallyResource(int type) {
        Resource[] r = getPossibleResourceProdNoCache();
        for (Resource x : r) {
            if (x.type == type)
                return x.amount >= 1.0f;
        }
        return false;
    }

    /**
     * Uses the cached list, which may lag behind tech-level changes until resetResourceCache is
     * called.
     */
    public double getResourceAmount(int type) {
        Resource[] r = getPossibleResourceProd();
        for (Resource res : r) {
            if (res.type == type)
                return res.amount;
        }
        return 0;
    }

    /**
     * The cached array reflects the tech level at the moment it was filled. A change of tech
     * level, terrain or village status shows up only after resetResourceCache.
     */
    @NonNull
    public Resource[] getPossibleResourceProd() {
        if (resourcesCache != null)
            return resourcesCache;

        if (village) {
            resourcesCache = emptyResource;
        } else {
            resourcesCache = getPossibleResourceProdNoCache();
        }

        return resourcesCache;
    }

    @NonNull
    private Resource[] getPossibleResourceProdNoCache() {
        int techLevel = Db.getInstance().getWorld().getTechLevel();

        if (village)
            return emptyResource;

        List<Resource> resources = new ArrayList<Resource>();

        // Amounts depend only on coordinates, terrain and tech level, so the same tile always
        // yields the same output. On grassland at (1,0), angelica is (int)(8 × sin 7 + 0.2) =
        // (int)5.46 = 5, while deer is 0 because sin 0 = 0.
        switch (type) {
            case TYPE_GRASSLAND: {
                // The + 0.2 lets an amount reach 1 a little before sin would alone. Here deer
                // appear when the sine product is at least 0.8/3 ≈ 0.27.
                int deer = (int) (3 * Math.max(Math.sin(hexCoord.x * 3) * Math.sin(hexCoord.y * 5), 0) + 0.2);
                if (deer >= 1)
                    resources.add(new Resource(10, deer));

                int angelica = (int) (8 * Math.max(Math.sin(hexCoord.x * 7 + hexCoord.y * 5), 0) + 0.2);
                if (angelica >= 1)
                    resources.add(new Resource(23, angelica));

                if (techLevel >= 1) {
                    int flax = (int) (2 * Math.max(Math.sin(hexCoord.x * 13 + hexCoord.y * 17), 0) + 0.2);
                    if (flax >= 1)
                        resources.add(new Resource(22, flax));
                }
                break;
            }

            case TYPE_WATER: {
                final int FISH_MAX = 9;
                // Up to 10 × sin x; a full sine would give 10, so the cap of 9 applies.
                int fish = (int) (10 * Math.max(Math.sin(hexCoord.x), 0));
                if (fish > FISH_MAX) fish = FISH_MAX;
                if (fish >= 1)
                    resources.add(new Resource(9, fish));
                break;
            }

            case TYPE_SAND: {
                if (techLevel >= 10) {
                    // A zero amount lists the resource but does not count for hasAnyResourceProd.
                    resources.add(new Resource(21, 0));
                }
                break;
            }

            case TYPE_ROCKY: {
                final int STONE_MAX = 9;
                // The + 1 gives every rocky tile at least 1 stone; a full sine would reach 10,
                // which the cap cuts to 9.
                int stone = (int) (STONE_MAX * Math.max(Math.sin(hexCoord.x * 5 + hexCoord.y * 7), 0) + 1);
                if (stone > STONE_MAX) stone = STONE_MAX;
                if (stone >= 1)
                    resources.add(new Resource(11, stone));
                break;
            }

            case TYPE_ROCKY_IRON: {
                if (techLevel >= 3)
                    resources.add(new Resource(12, 0));
                break;
            }

            case TYPE_FOREST_LEAF: {
                int amount = (int) (6 * Math.max(Math.sin(hexCoord.x * 7 + hexCoord.y * 5), 0) + 0.2);
                if (amount >= 1)
                    resources.add(new Resource(23, amount));
            }
            // falls through: broadleaf forest also gets the common forest resources

            case TYPE_FOREST_TAIGA: {
                // Shared by both forest types because broadleaf falls through to here. The + 1
                // guarantees wood on every forest tile, and the resource id depends on which type
                // entered.
                int wood = (int) (9 * Math.max(Math.sin(hexCoord.x * 3 + hexCoord.y * 5), 0) + 1);
                resources.add(new Resource(type == TYPE_FOREST_LEAF ? 1 : 27, wood));

                int amount = (int) (3 * Math.max(Math.sin(hexCoord.x * 3 + hexCoord.y * 5), 0) + 0.2);
                if (amount >= 1)
                    resources.add(new Resource(10, amount));

                amount = (int) (1 * Math.max(Math.sin(hexCoord.x * 3 + hexCoord.y * 5), 0) + 0.2);
                if (amount >= 1)
                    resources.add(new Resource(25, amount));

                amount = (int) (5 * Math.max(Math.sin(hexCoord.x * 11 + hexCoord.y * 5), 0) + 0.2);
                if (amount >= 1)
                    resources.add(new Resource(24, amount));

                break;
            }

            case TYPE_TUNDRA: {
                int berries = (int) (5 * Math.max(Math.sin(hexCoord.x * 3 + hexCoord.y * 5), 0) + 0.2);
                if (berries >= 1)
                    resources.add(new Resource(28, berries));
                break;
            }

            case TYPE_SWAMP: {
                int amount = (int) (2 * Math.max(Math.sin(hexCoord.x * 3 + hexCoord.y * 5), 0) + 0.2);
                if (amount >= 1)
                    resources.add(new Resource(1, amount));

                amount = (int) (4 * Math.max(Math.sin(hexCoord.x * 13 + hexCoord.y * 7), 0) + 0.2);
                if (amount >= 1)
                    resources.add(new Resource(25, amount));

                if (techLevel >= 8) {
                    // The 1.2 factor plus 0.2 reaches 1 only when the sine is at least about 0.67.
                    amount = (int) (1.2 * Math.max(Math.sin(hexCoord.x * 9 + hexCoord.y * 19), 0) + 0.2);
                    if (amount >= 1)
                        resources.add(new Resource(31, amount));
                }
                break;
            }

            case TYPE_MARSH: {
                int amount = (int) (5 * Math.max(Math.sin(hexCoord.x * 3 + hexCoord.y * 5), 0) + 0.2);
                if (amount >= 1)
                    resources.add(new Resource(25, amount));

                amount = (int) (8 * Math.max(Math.sin(hexCoord.x * 11 + hexCoord.y * 17), 0) + 0.2);
                if (amount >= 1)
                    resources.add(new Resource(32, amount));

                if (techLevel >= 8) {
                    amount = (int) (1.2 * Math.max(Math.sin(hexCoord.x * 9 + hexCoord.y * 19), 0) + 0.2);
                    if (amount >= 1)
                        resources.add(new Resource(31, amount));
                }
                break;
            }

            // Unknown tiles and any code without a case produce nothing.
            default:
                return emptyResource;
        }
        return resources.toArray(emptyResource);
    }

    /**
     * Entries with amount 0, such as sand or iron at their tech thresholds, do not count.
     */
    public boolean hasAnyResourceProd() {
        Resource[] ret = getPossibleResourceProd();
        if (ret.length == 0)
            return false;
        for (Resource r : ret) {
            if (r.amount > 0)
                return true;
        }
        return false;
    }

    /**
     * Forces the next getPossibleResourceProd call to recompute the list.
     */
    public void resetResourceCache() {
        resourcesCache = null;
    }

    /**
     * Village tiles offer a fixed list that grows with tech level. Other tiles offer types based
     * on terrain and on whether they produce any resource, with wet and dry terrain getting
     * different types.
     */
    public ArrayList<BuildingType> getPossibleBuildingTypes(World world) {
        final int techLevel = world.getTechLevel();
        ArrayList<BuildingType> ret = new ArrayList<BuildingType>();
        if (village) {
            ret.add(new BuildingType(1));
            if (techLevel >= 2)
                ret.add(new BuildingType(5));
            if (techLevel >= 3)
                ret.add(new BuildingType(2));
            if (techLevel >= 5)
                ret.add(new BuildingType(7));
            if (techLevel >= 7)
                ret.add(new BuildingType(10));
        } else {
            if (techLevel >= 3 && type == TYPE_ROCKY_IRON)
                ret.add(new BuildingType(9));
            if (techLevel >= 10 && type == TYPE_SAND)
                ret.add(new BuildingType(9));

            if (!isWet() && hasAnyResourceProd())
                ret.add(new BuildingType(4));

            if (isWet() && hasAnyResourceProd() && techLevel >= 1)
                ret.add(new BuildingType(6));
        }

        return ret;
    }

    /**
     * Swamp is not wet here, so with a producing resource it takes the dry-tile branch in
     * getPossibleBuildingTypes.
     */
    public boolean isWet() {
        return type == TYPE_WATER || type == TYPE_MARSH;
    }

    public boolean okTypeForVillage() {
        return type == TYPE_GRASSLAND || type == TYPE_FOREST_LEAF || type == TYPE_FOREST_TAIGA;
    }

    /**
     * Returns the tile followed by its six neighbours under doubled coordinates: same row at ±2
     * columns, and the rows above and below at ±1 column.
     */
    public XY[] getTileCoordsSelfAndAround() {
        XY[] ret = new XY[] {
                hexCoord,
                new XY(hexCoord.x - 2, hexCoord.y),
                new XY(hexCoord.x + 2, hexCoord.y),
                new XY(hexCoord.x - 1, hexCoord.y - 1),
                new XY(hexCoord.x + 1, hexCoord.y - 1),
                new XY(hexCoord.x - 1, hexCoord.y + 1),
                new XY(hexCoord.x + 1, hexCoord.y + 1),
        };
        return ret;
    }

    /**
     * Starts at +2 columns and continues through (+1,−1), (−1,−1), −2, (−1,+1) and (+1,+1). The
     * order differs from getTileCoordsSelfAndAround.
     */
    public HexTile[] getThisAndNearbyTiles() {
        World w = Db.getInstance().getWorld();
        HexTile[] ret = new HexTile[] {
                this,
                w.getSeenTile(hexCoord.x + 2, hexCoord.y),
                w.getSeenTile(hexCoord.x + 1, hexCoord.y - 1),
                w.getSeenTile(hexCoord.x - 1, hexCoord.y - 1),
                w.getSeenTile(hexCoord.x - 2, hexCoord.y),
                w.getSeenTile(hexCoord.x - 1, hexCoord.y + 1),
                w.getSeenTile(hexCoord.x + 1, hexCoord.y + 1),
        };
        return ret;
    }

    /**
     * For a 150 × 173 background, the margin is 37 and the canvas 224 × 173. The background is
     * drawn into the lower part at height 86. An icon at relative (0,0) gets x = 75 − 37 + 37 = 75
     * and y = 129 − 86 = 43, so its bottom sits at the flattened tile's centre, y 129.
     */
    public Bitmap getDialogImage(Context c) {
        Bitmap bg = getBackgroundImage();
        int margin = bg.getWidth() / 4;

        ImageUtil.ImageMerge m = ImageUtil.startRawImageInMerge(c, bg.getWidth() + margin * 2, bg.getHeight());
        m.applyImage(bg, margin, bg.getHeight() / 2, bg.getWidth(), bg.getHeight() / 2);

        final int innerW = bg.getWidth() / 2;
        final int innerH = bg.getHeight() / 2;

        ArrayList<AddImage> images = new ArrayList<>();
        Resource[] resources = getDisplayResourceIcons();
        for (int i=0; i < 6; i++) {
            if (resources == null || resources[i] == null)
                continue;

            XYd pos = getMarker6RelativeToTileCenter(i);
            Bitmap bmp = resources[i].getBMP();
            images.add(new AddImage(
                    bmp,
                    (int)(bg.getWidth() / 2 + bg.getWidth() / 2 * pos.x - innerW / 2) + margin,
                    (int)(bg.getHeight() * 3 / 4 - bg.getHeight() / 4 * pos.y - innerH)));
        }
        // Sorted by y, then by x, so icons lower on the canvas are drawn later and overlap the
        // ones behind them.
        Collections.sort(images);
        for (AddImage x : images) {
            m.applyImage(x.bmp, x.x, x.y, innerW, innerH);
        }

        // Drawn last so that it sits on top of the resource icons, centred horizontally with its
        // bottom at the tile centre.
        if (building != null) {
            int w = bg.getWidth() / 2;
            int h = bg.getHeight() / 2;
            Bitmap bmp = building.getBitmap(c);
            m.applyImage(bmp, margin + bg.getWidth() / 2 - w / 2, bg.getHeight() * 3 / 4 - h, w, h);
        }
        return m.getBitmap();
    }

    /**
     * The order in which fields are added decides the hash. From version 3 on, occupiedUntil goes
     * in as seconds, matching the stored form. discoveredTime and villageDistance are not
     * included.
     */
    void checksum(HashCodeBuilder cb, int version) {
        cb.addInt(hexCoord.x);
        cb.addInt(hexCoord.y);
        cb.addInt(type);
        if (building != null)
            building.checksum(cb, version);
        if (village)
            cb.addInt(1);
        if (occupiedUntil != 0) {
            if (version >= 3)
                cb.addLong(occupiedUntil / 1000);
            else
                cb.addLong(occupiedUntil);
        }
    }

    public boolean isVillage() {
        return village;
    }

    public void setVillage(boolean x) {
        this.village = x;
    }

    /**
     * Villages always report 0. The stored 0 doubles as "not computed", so the world's calculation
     * runs before the field is read. Integer.MAX_VALUE means unreachable.
     */
    public int getVillageDistance() {
        if (this.village)
            return 0;

        if (villageDistance == 0) {
            Db.getInstance().getWorld().calcVillageDistance(this.hexCoord);
        }

        return villageDistance;
    }

    public boolean isReachableFromVillage() {
        return getVillageDistance() < Integer.MAX_VALUE;
    }

    /**
     * Omits the building, village, occupation and discovery entries when they are at their
     * defaults, and writes both times in seconds, dividing by 1000 and truncating.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject ret = new JSONObject();

        ret.put("xp", hexCoord.x);
        ret.put("yp", hexCoord.y);
        ret.put("t", type);

        if (building != null)
            ret.put("b", building.toJSON());

        if (village)
            ret.put("v", 1);

        if (occupiedUntil != 0)
            ret.put("o", occupiedUntil / 1000);

        if (discoveredTime != 0)
            ret.put("d", discoveredTime / 1000);

        return ret;
    }

    public void setBuilding(Building b) {
        this.building = b;
    }

    /**
     * Returns null when the tile was never occupied or its occupation has already ended; otherwise
     * it formats the time remaining.
     */
    @Nullable
    public CharSequence getOccupiedWarning(Context c) {
        if (occupiedUntil == 0)
            return null;
        long now = System.currentTimeMillis();
        if (occupiedUntil < now)
            return null;
        return c.getString(R.string.generalOccupied,
                Util.formatShortTime(c, occupiedUntil - now, true));
    }

    /**
     * Replaces any earlier occupation rather than extending it.
     */
    public void setOccupiedForMS(long ms) {
        occupiedUntil = System.currentTimeMillis() + ms;
    }
}
