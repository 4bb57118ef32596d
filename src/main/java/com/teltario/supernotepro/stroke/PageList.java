/*
 * Keeps pages in a doubly linked list through Page.prev and Page.next, with head, tail and count
 * updated together by add and remove. It also measures the union of the pages' bounds against a
 * width limit that setLargeText selects.
 */
package com.teltario.supernotepro.stroke;

import android.graphics.RectF;

public final class PageList
{
  public Page tail;
  public Page head;
  /**
   * Kept only by add and remove; nothing here recounts the links.
   */
  public int count;
  private boolean largeText;
  
  /**
   * Union of all page bounds, with left and top clamped at 0 and right at 1164, or 966 with
   * largeText; bottom is never clamped. Example: without largeText a union of (-10, 5, 1200, 900)
   * gives (0, 5, 1164, 900). Returns null when no page has bounds.
   */
  public final RectF getBounds() {
	    RectF result = null;
	    Page page = head;
	    // Set once any page has bounds, so result is non-null whenever the clamping runs.
	    int updated = 0;
	    while (page != null) {
	      RectF rect = page.getBounds();
	      if (rect != null) {
	    	  if (result == null) {
	    		  result = new RectF(rect);
	    	  } else {
	    		  result.union(rect);
	    	  }
	    	  updated = 1;
	      }
	      page = page.next;
	    }
	    if (updated != 0) {
			if (result.left < 0)
				result.left = 0;
			if (result.top < 0)
				result.top = 0;
			if (!largeText) {
				if (result.right > 1164)
					result.right = 1164;
			} else {
				if (result.right > 966)
					result.right = 966;
			}
	    }
	    return result;
	  }
  
  public void setLargeText(boolean largeText)
  {
	  this.largeText = largeText;
  }
  
  /**
   * Appends at the tail and overwrites the page's links. The page must not already be in a list,
   * since its old neighbours are not updated.
   */
  public final void add(Page page) {
    if (this.head == null)
    {
      this.head = page;
      this.tail = page;
      this.count = 1;
      page.next = null;
      page.prev = null;
    }
    else
    {
      this.tail.next = page;
      page.prev = this.tail;
      page.next = null;
      this.tail = page;
      this.count += 1;
    }
  }
  
  /**
   * Unlinks a page and decrements count. A page with no links is removed only when it is the head,
   * which empties the list. A page without prev that is not the head is left untouched.
   */
  public final void remove(Page page){
    if (this.head != null) {
      if ((page.prev != null) || (page.next != null)) {
    	  if (page.prev != null) {
    		  page.prev.next = page.next;
    	  } else if (this.head == page) {
   			  this.head = page.next;
    	  } else {
	    	  return;
    	  }
	      if (page.next != null) {
	    	  page.next.prev = page.prev;
	      } else {
		      if (this.tail == page) {
		    	  this.tail = page.prev;
		      } else {
		        return;
		      }
	      }
	      page.prev = null;
	      page.next = null;
	      this.count -= 1;
      } else if (this.head == page) {
    	  this.tail = null;
   		  this.head = null;
   		  this.count = 0;
      }
    }
  }
}
