package com.evrovex.carpark.dbtool;

/**
 * Offset paging over a known number of records. Pages count from 1: page p of size n starts at
 * offset (p-1)*n and takes n records.
 */
public class Pagination {

	private boolean needQueryCount = true;
	private long recordsCount;
	private int gotoPage = 1;
	private int pageSize;
	private long offset;
	private boolean haveNext;

	public void setNeedQueryCount(boolean needQueryCount) {
		this.needQueryCount = needQueryCount;
	}

	public void setRecordsCount(long recordsCount) {
		this.recordsCount = recordsCount;
	}

	public void setGotoPage(int gotoPage) {
		this.gotoPage = gotoPage;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Example: 120 records in pages of 50 give 3 pages; page 1 has offset 0 and a next page, page
	 * 3 has offset 100 and none.
	 */
	public void calculatePage() {
		long pageCount = (recordsCount + pageSize - 1) / pageSize;
		offset = (long) (gotoPage - 1) * pageSize;
		haveNext = gotoPage < pageCount;
	}

	public int getLimit() {
		return pageSize;
	}

	public long getOffset() {
		return offset;
	}

	public boolean isHaveNext() {
		return haveNext;
	}

}
