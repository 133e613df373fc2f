// Stand-in for org.obvavik.flint.lucene.query.SearchPaging (the maker's indexing library).
package org.obvavik.flint.lucene.query;

/** Which page of results to return; pages and hits are counted from 1. */
public final class SearchPaging {

  private int page = 1;

  private int hitsPerPage = 20;

  /** First page of 20 hits. */
  public SearchPaging() {
  }

  /**
   * @param page        the page (from 1)
   * @param hitsPerPage the number of hits on a page
   */
  public SearchPaging(int page, int hitsPerPage) {
    setPage(page);
    setHitsPerPage(hitsPerPage);
  }

  /** @param hitsPerPage the number of hits on a page (at least 1) */
  public void setHitsPerPage(int hitsPerPage) {
    this.hitsPerPage = Math.max(1, hitsPerPage);
  }

  /** @param page the page (at least 1) */
  public void setPage(int page) {
    this.page = Math.max(1, page);
  }

  /** @return the page */
  public int getPage() {
    return this.page;
  }

  /** @return the number of hits on a page */
  public int getHitsPerPage() {
    return this.hitsPerPage;
  }

  /** @return the position of the first hit of the page, from 1 */
  public int getFirstHit() {
    return (int) Math.min(Integer.MAX_VALUE, (this.page - 1L) * this.hitsPerPage + 1);
  }

  /** @return the position of the last hit of the page, from 1, at most the total */
  public int getLastHit(int totalHits) {
    return (int) Math.min(totalHits, (long) this.page * this.hitsPerPage);
  }

  /** @return the number of pages needed for the total */
  public int getPageCount(int totalHits) {
    return (totalHits + this.hitsPerPage - 1) / this.hitsPerPage;
  }
}
