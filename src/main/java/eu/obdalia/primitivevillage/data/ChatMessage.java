/*
 * Holds one chat message decoded from a JSON object with short keys. getInfo formats the sender
 * name and send time as a header line.
 */
package eu.obdalia.primitivevillage.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage
{
	int id;
	int userId;
	String userName;
	int villageId;
	String villageName;
	long time;
	String message;

	public ChatMessage(JSONObject jsonObject) throws JSONException
	{
		id = jsonObject.getInt("i");
		userId = jsonObject.getInt("ui");
		userName = jsonObject.getString("un");
		villageId = jsonObject.optInt("wi", 0);
		villageName = jsonObject.optString("wn");
		// "t" is read as seconds and multiplied by 1000 into milliseconds for Date. The village
		// keys are optional.
		time = jsonObject.getLong("t") * 1000;
		message = jsonObject.getString("m");
	}

	public String getText()
	{
		return message;
	}

	public CharSequence getInfo()
	{
		// Renders the name, then the date as year-month-day (%tF), then the 24-hour hour:minute
		// (%tR), using the default time zone.
		return String.format("%1$s %2$tF %2$tR", userName, new Date(time));
	}

	public int getId()
	{
		return id;
	}
}
