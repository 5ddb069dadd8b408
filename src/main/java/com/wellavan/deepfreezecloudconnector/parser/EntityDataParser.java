package com.wellavan.deepfreezecloudconnector.parser;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * EntityDataParser is an abstraction of the JSONobject data associated with each entity.
 */
public class EntityDataParser extends WebResponseData {

	JSONObject entityObject;

	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		entityObject = jsonObject;
	}

	@Override
	public String toJson() throws JSONException {
		return entityObject.toString();
	}

	/*
	 * If the upper bound of the "min - max" range is not above oldRangeMax,
	 * the range becomes "max - 2*max". Returns true if the range was changed.
	 */
	public boolean modifyRange(int oldRangeMax) {
		if(!entityObject.has("Range")) return false;
		boolean rangeChanged = false;
		String strRange;
		try {
			strRange = entityObject.getString("Range");
			String[] parts = strRange.split(" - ");
			if(parts.length!=2) return false;
			
			int rMax = Integer.parseInt(parts[1].trim());
			if(rMax<=oldRangeMax) {
				int rMin=rMax;
				rMax=rMax*2;
				String newRangeStr = String.format(Locale.getDefault(), "%d - %d", rMin, rMax);
				entityObject.put("Range", newRangeStr);
				rangeChanged = true;
			}
		} catch (JSONException e) {
			rangeChanged = false;
		}
		return rangeChanged;
	}
	

}
