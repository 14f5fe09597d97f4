/*
 * Generic holder for one page of a paged list read from JSON. It is typed by T so the same class
 * serves the timeline events and other lists. It carries the page's content with its count, plus
 * the totals and position the server reports; the content is never null.
 */
package com.cybenex.prace.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One page of a paged server list. Pages are merged in place by appending content and adding
 * numberOfElements, so numberOfElements must stay equal to content.size(): the last element's id
 * is the cursor for the next page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Page<T> {

	/**
	 * Mutable and never null.
	 */
	private List<T> content = new ArrayList<T>();

	/**
	 * Number of elements on this page. It must be kept equal to content.size() when pages are
	 * merged.
	 */
	private int numberOfElements;

	/**
	 * Number of elements across all pages. It is a long, unlike the per-page counts.
	 */
	private long totalElements;

	private int totalPages;

	/**
	 * Index of this page, from 0.
	 */
	private int number;

	/**
	 * Requested page size; the last page may hold fewer elements than this.
	 */
	private int size;

	private boolean firstPage;

	/**
	 * When true, no further page follows, so a caller stops asking for more.
	 */
	private boolean lastPage;

	public Page() {
	}

	/**
	 * Returns the live list; appending to it is how pages are merged.
	 */
	public List<T> getContent() {
		return content;
	}

	/**
	 * Null is stored as an empty list.
	 */
	public void setContent(List<T> content) {
		this.content = content == null ? new ArrayList<T>() : content;
	}

	public int getNumberOfElements() {
		return numberOfElements;
	}

	public void setNumberOfElements(int numberOfElements) {
		this.numberOfElements = numberOfElements;
	}

	public long getTotalElements() {
		return totalElements;
	}

	public void setTotalElements(long totalElements) {
		this.totalElements = totalElements;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isFirstPage() {
		return firstPage;
	}

	public void setFirstPage(boolean firstPage) {
		this.firstPage = firstPage;
	}

	public boolean isLastPage() {
		return lastPage;
	}

	public void setLastPage(boolean lastPage) {
		this.lastPage = lastPage;
	}
}
