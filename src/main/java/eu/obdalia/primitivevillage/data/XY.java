/*
 * Integer grid coordinate that sorts by row (y) and then column (x). Its equals, hashCode and
 * "y_x" string key all use both fields, so any of them can serve as a map key.
 */
package eu.obdalia.primitivevillage.data;

public class XY implements Comparable<XY> {
    public int x,y;

    public XY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public int compareTo(XY xy) {
        // Sorting is by y first, so (5,1) comes before (0,2).
        int c1 = Integer.compare(y, xy.y);
        if(c1==0)
            return Integer.compare(x, xy.x);
        else
            return c1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XY ? (x==((XY) o).x && y==((XY) o).y) : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Different points can share a hash: (31,0) and (0,1) both give 31.
        return 31 * y + x;
    }

    public String hashKeyString() {
        // Puts y first, so x=3, y=7 gives "7_3". This matches the static overload.
        return this.y+"_"+this.x;
    }

    @Override
    public String toString() {
        return "XY{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }

    public static String hashKeyString(int x, int y) {
        return y+"_"+x;
    }
}
