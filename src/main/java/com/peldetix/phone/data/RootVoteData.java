/*
 * Parses a vote response into a tree: RootVoteData holds a list of VoteData, each VoteData holds
 * its OptionData, and each option adds its numeric amount to its parent's totalAmount as it is
 * built. Parsing errors are caught and printed, so a bad entry leaves the lists holding only the
 * entries read before it.
 */
package com.peldetix.phone.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RootVoteData implements Serializable {

	private static final long serialVersionUID = 2812248966724064923L;

	public Boolean result;
	public int voteNumber;
	public List<VoteData> voteDatas;
	public int currentVoteIndex;

	public RootVoteData(JSONObject jsonObject) {
		result = jsonObject.optBoolean("result");
		try {
			voteNumber = jsonObject.optInt("voteNumber");
			voteDatas = new ArrayList<VoteData>();
			// If voteData is absent, optJSONArray returns null, the length() call throws, and the
			// catch leaves voteDatas as an empty list.
			JSONArray voteDataAry = jsonObject.optJSONArray("voteData");
			for (int i = 0; i < voteDataAry.length(); i++) {
				JSONObject voteDataObj = voteDataAry.getJSONObject(i);
				VoteData voteData = new VoteData(voteDataObj);
				voteDatas.add(voteData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final class VoteData implements Serializable {
		private static final long serialVersionUID = -387343292772111416L;

		public String id;
		public String title;
		public String amount;
		public int type;
		public int isOpen;
		public int optionNumber;
		public List<OptionData> optionDatas;
		public int totalAmount;

		public VoteData(JSONObject jsonObject) {
			try {
				// totalAmount starts at zero and grows as each OptionData constructor adds its
				// amount; for option amounts "3" and "5" it ends at 8.
				totalAmount = 0;
				id = jsonObject.optString("id");
				title = jsonObject.optString("title");
				amount = jsonObject.optString("amount");
				type = jsonObject.optInt("type");
				isOpen = jsonObject.optInt("isOpen");
				optionNumber = jsonObject.optInt("optionNumber");
				optionDatas = new ArrayList<OptionData>();
				JSONArray optionDataAry = jsonObject.optJSONArray("optionData");
				for (int i = 0; i < optionDataAry.length(); i++) {
					JSONObject optionDataObj = optionDataAry.getJSONObject(i);
					OptionData optionData = new OptionData(optionDataObj, this);
					optionDatas.add(optionData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final class OptionData implements Serializable {
		private static final long serialVersionUID = -7747836378260805443L;

		public String id;
		public String option;
		public String amount;
		public VoteData parent;

		public OptionData(JSONObject jsonObject, VoteData voteData) {
			this.parent = voteData;
			id = jsonObject.optString("id");
			option = jsonObject.optString("option");
			amount = jsonObject.optString("amount");
			// Integer.valueOf throws NumberFormatException for an empty or non-numeric amount; it
			// leaves this constructor and is caught in VoteData, so the options after it are not
			// parsed.
			parent.totalAmount = parent.totalAmount + Integer.valueOf(amount);
		}
	}
}
