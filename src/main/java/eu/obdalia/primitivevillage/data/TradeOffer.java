/*
 * A trade offer swaps a cost resource for an offered resource and is identified by an integer id,
 * which alone decides equality and hashing. Each accept is stored as a millisecond timestamp. An
 * accept completes after getTimeToAccept, which depends on the required ship size or on whether
 * the offer is local (negative id). The JSON form stores the accept times as the "tas" array, and
 * checksum adds the id, both resources and the accept times in whole seconds.
 */
package eu.obdalia.primitivevillage.data;

import android.content.Context;
import android.text.SpannableStringBuilder;

import eu.obdalia.lib.checksum.HashCodeBuilder;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeOffer {
    /**
     * A negative id marks a local offer.
     */
    int id;
    int state;
    Resource offer,cost;
    String byPlayerName,acceptedByPlayerName;
    /**
     * Accept timestamps in milliseconds, in the order they were added. The list stays null until
     * the first accept or a load that has accept data.
     */
    ArrayList<Long> acceptedTimes;
    /**
     * 0 means no ship is needed. toJSON leaves the field out when it is 0.
     */
    int requireShipSize=0;

    public TradeOffer(int id,Resource cost,Resource offer,String byPlayerName,int requireShipSize) {
        this.id=id;
        this.offer=offer;
        this.cost=cost;
        this.byPlayerName=byPlayerName;
        this.requireShipSize=requireShipSize;
    }

    public TradeOffer(JSONObject jobj) throws JSONException {
        id = jobj.getInt("i");
        offer = new Resource(jobj.getJSONObject("o"));
        cost = new Resource(jobj.getJSONObject("c"));
        byPlayerName = jobj.getString("pn");
        // A missing "ss" key means no ship is required.
        requireShipSize = jobj.optInt("ss", 0);

        // "tas" holds accept times already in milliseconds.
        JSONArray tas = jobj.optJSONArray("tas");
        if(tas!=null) {
            acceptedTimes = new ArrayList<> ();
            for (int n = 0; n < tas.length(); n++) {
                acceptedTimes.add(tas.getLong(n));
            }
        }

        // A non-zero "ta" replaces any list read from "tas". A "ta" of 0 is ignored.
        if(jobj.has("ta")) {
            // single accepted time stored in seconds
            long ta = jobj.getLong("ta") * 1000;
            if (ta != 0) {
                acceptedTimes = new ArrayList<> ();
                acceptedTimes.add(ta);
            }
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jobj = new JSONObject();

        jobj.put("i", id);
        jobj.put("o", offer.toJSON());
        jobj.put("c", cost.toJSON());
        jobj.put("pn", byPlayerName);
        if(requireShipSize>0) {
            jobj.put("ss",requireShipSize);
        }
        // With no accepts the "tas" key is left out, and "ta" is never written.
        if(acceptedTimes!=null && !acceptedTimes.isEmpty()) {
            //multiple accepted times as a json array
            JSONArray tas = new JSONArray();
            for (Long t : acceptedTimes) {
                tas.put(t);
            }
            jobj.put("tas", tas);
        }

        return jobj;
    }

    /**
     * Same as the main constructor with ship size 0, meaning no ship.
     */
    public TradeOffer(int id,Resource cost,Resource offer,String byPlayerName) {
        this(id,cost,offer,byPlayerName,0);

    }

    public Resource getOffer() {
        return offer;
    }

    public Resource getCost() {
        return cost;
    }

    public String getInfo() {
        return byPlayerName;
    }

    @Override
    public boolean equals(Object obj) {
        // Only ids are compared, so two offers with the same id but different resources are equal.
        // This matches hashCode.
        if(obj instanceof TradeOffer) {
            return ((TradeOffer)obj).id==this.id;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id;
    }

    public long getTimeToAccept() {
        if(requireShipSize>0) {
            // Ship offers take (1 + size³) hours, so size 2 takes 9 hours.
            return (1+requireShipSize*requireShipSize*requireShipSize)*(1000L*60*60);
        }
        // Without a ship, local offers take 1 hour and other offers take 24 hours.
        return !isLocal() ? (1000L*60*60*24) : (1000L*60*60);
    }

    /**
     * Builds one line per accept with the time left, computed as accept time + duration − now,
     * which is negative once that time has passed. acceptedTimes must not be null here, so check
     * hasAnyAccept first.
     */
    public SpannableStringBuilder getAcceptedInfo(Context c) {
        SpannableStringBuilder s=new SpannableStringBuilder();
        long now = System.currentTimeMillis();
        for(Long t:acceptedTimes) {
            if(s.length()>0) s.append("\n");
            if(requireShipSize>0) {
                s.append(c.getString(R.string.tradeShipArriveIn, Util.formatTime(c, t + getTimeToAccept() - now, false)));
            }
            else {
                s.append(c.getString(R.string.tradeArriveIn, Util.formatTime(c, t + getTimeToAccept() - now, false)));
            }
        }
        return s;
    }

    public Long getFirstDoneTime() {
        // The first entry is the earliest added, because addAccept appends. Returns null when
        // there are no accepts.
        return acceptedTimes!=null && !acceptedTimes.isEmpty() ? (acceptedTimes.get(0)+getTimeToAccept()) : null;
    }

    public void addAccept() {
        if(acceptedTimes==null)
            acceptedTimes = new ArrayList<> ();

        // Records the current time in milliseconds as a new accept.
        acceptedTimes.add(System.currentTimeMillis());
    }

    public boolean hasAnyAccept() {
        return acceptedTimes!=null && !acceptedTimes.isEmpty();
    }

    public int getAcceptedCount() {
        return acceptedTimes!=null ? acceptedTimes.size() : 0;
    }

    public Long getFirstAcceptTime() {
        return acceptedTimes!=null && !acceptedTimes.isEmpty() ? (acceptedTimes.get(0)) : null;
    }

    /**
     * Because the argument is a Long, this calls remove(Object) and drops the first equal
     * timestamp, rather than removing by index.
     */
    public void removeAccept(Long ta) {
        if(acceptedTimes!=null)
            acceptedTimes.remove(ta);
    }

    /**
     * Local offers complete in 1 hour instead of 24 when no ship is required.
     */
    public boolean isLocal() {
        return id<0;
    }

    @Override
    public String toString() {
        return "TradeOffer{" +
                "id=" + id +
                ", state=" + state +
                ", offer=" + offer +
                ", cost=" + cost +
                ", byPlayerName='" + byPlayerName + '\'' +
                ", acceptedByPlayerName='" + acceptedByPlayerName + '\'' +
                ", acceptedTimes=" + acceptedTimes +
                '}';
    }

    void checksum(HashCodeBuilder h, int version) {
        h.addInt(id);
        if(offer!=null) offer.checksum(h,version);
        if(cost!=null) cost.checksum(h,version);
        if(acceptedTimes!=null && !acceptedTimes.isEmpty())
            for(Long aL:acceptedTimes) {
                // Dividing by 1000 drops the milliseconds, so 1500 and 1999 both add 1 and the
                // checksum does not change with sub-second differences.
                h.addLong(aL/1000L); // second (removed ms)
            }
    }

    /**
     * Changing the id changes equals and hashCode. Set it before the offer is put into a
     * hash-based collection.
     */
    public void setId(int id) {
        this.id=id;
    }

    public boolean getRequireShip() {
        return requireShipSize>0;
    }

    public int getRequireShipSize() {
        return requireShipSize;
    }
}
