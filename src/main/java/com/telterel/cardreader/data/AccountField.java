/*
 * Builds a picklist field named "AccountID" that has one item per account, labelled with the
 * account's name and valued with its id.
 */
package com.telterel.cardreader.data;

import java.util.ArrayList;
import java.util.List;

public class AccountField extends Field {

	private static final long serialVersionUID = 1L;

	public AccountField (List<Account> accounts)
	{
		init(accounts);
	}

	private void init(List<Account> accounts)
	{
		this.setName("AccountID");
		this.setType("picklist");
		
		List<PickListItem> pickList = new ArrayList<PickListItem>();

		// Items keep the input order and duplicates are kept. An empty list gives an empty
		// picklist.
		for (Account account : accounts)
		{
			PickListItem item = new PickListItem();
			item.setLabel(account.getName());
			item.setValue(account.getId());
			pickList.add(item);
		}
		
		this.setPicklist(pickList);
	}
}
