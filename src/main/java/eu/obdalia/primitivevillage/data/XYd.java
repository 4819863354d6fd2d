/*
 * Mutable pair of double coordinates with public fields and no equality or ordering.
 */
package eu.obdalia.primitivevillage.data;

public class XYd {
    public double x,y;

    public XYd(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
