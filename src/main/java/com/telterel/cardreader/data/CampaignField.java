/*
 * Builds a picklist field named "CampaignID" that has one item per campaign, using the campaign's
 * name as the label and its id as the value.
 */
package com.telterel.cardreader.data;

import java.util.ArrayList;
import java.util.List;

public class CampaignField extends Field {
	private static final long serialVersionUID = 1L;

	public CampaignField(List<Campaign> campaigns)
	{
		init(campaigns);
	}

	private void init(List<Campaign> campaigns) { 
		this.setName("CampaignID");
		this.setType("picklist");
		
		List<PickListItem> pickList = new ArrayList<PickListItem>();

		// Items keep the order of the input list. An empty list still sets a picklist, but one
		// with no items.
		for (Campaign campaign : campaigns)
		{
			PickListItem item = new PickListItem();
			item.setLabel(campaign.getName());
			item.setValue(campaign.getId());
			pickList.add(item);
		}
		
		this.setPicklist(pickList);
	}
}
