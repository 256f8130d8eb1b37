/*
 * A consumable purchase record (name, ID, current and previous purchase times, quantity) that
 * converts to and from a comma-separated line, and groups the gap between the two purchase times
 * into coarse bands returned as text.
 */
package com.privotec.mobile.acs.services;

public class ConsumableItem
{
	public String productName, productId;
	public Long currentPurchaseDate, prevPurchaseDate;
	public Integer quantity;

	public ConsumableItem(String aProductName, String aProductId, Long currTime, Integer aQuantity, Long prevTime)
	{
		productName = aProductName;
		productId = aProductId;
		currentPurchaseDate = currTime;
		quantity = aQuantity;
		prevPurchaseDate = prevTime;
	}

	/**
	 * The argument is ignored and this object's fields are written; the order matches what
	 * newConsumableItemFromString reads back.
	 */
	public String consumableItemToString(ConsumableItem item)
	{
		return productName+","+productId+","+currentPurchaseDate+","+prevPurchaseDate+","+quantity;
	}

	public static ConsumableItem newConsumableItemFromString(String stringItem)
	{
		// Needs at least five parts, so a name or ID that contains a comma shifts the fields and
		// breaks parsing.
		String[] itemParts = stringItem.split(",");
		String itemName = itemParts[0];
		String itemId = itemParts[1];
		Long currDate = Long.valueOf(itemParts[2]);
		Long prevDate = Long.valueOf(itemParts[3]);
		String itemQuan = itemParts[4];
		ConsumableItem itemResult = new ConsumableItem(itemName, itemId, currDate, Integer.parseInt(itemQuan),prevDate );
		return itemResult;
	}

	public String getTimeDifferenceBetweenPurchases()
	{
		String difference;
		// The gap divided by 60 gives bands: below 1 is "0", below 31 is "0.5", below 61 is "1",
		// otherwise the quotient over 60 again; for example a gap of 7200 gives 120, then 2, so
		// "2".
		Long timeDiff = (currentPurchaseDate-prevPurchaseDate)/60;

		if(timeDiff < 1)
		{
			difference = "0";
		}
		else if (timeDiff < 31)
		{
			difference = "0.5";
		}
		else if (timeDiff < 61)
		{
			difference = "1";
		}
		else
		{
			Integer n = (int) (timeDiff/60);
			// Values from 61 to 119 give n = 1, the same text as the previous band; 600 or more
			// gives "10+".
			if(n < 10)
			{
				difference = n.toString();
			}
			else
			{
				difference = "10+";
			}
		}
		return difference;
	}
}
