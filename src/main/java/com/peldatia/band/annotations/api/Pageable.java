/*
 * Holds one page of items with the parameters for the previous and next pages and a total count,
 * as built by ResponseDataParser.createPageable.
 */
package com.peldatia.band.annotations.api;

import java.util.List;

import org.json.JSONObject;

public class Pageable<T> {
	private Page previousPage;
	private Page nextPage;
	private List<T> items;
	private int totalCount;
	
	public Pageable(List<T> items, Page previousPage, Page nextPage, int totalCount, JSONObject resultData) {
		this.items = items;
		this.previousPage = previousPage;
		this.nextPage = nextPage;
		this.totalCount = totalCount; 
	}
	
	public Page getPreviousPage() {
		return previousPage;
	}

	public Page getNextPage() {
		return nextPage;
	}
	
	public List<T> getItems() {
		return items;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public boolean hasNextPage() {
		// Needs a next page and at least one item, so an empty page ends paging even when next
		// parameters exist.
		return (nextPage != null && items!= null && items.size() > 0);
	}

	public boolean hasPreviousPage() {
		return previousPage != null;
	}
}
