package com.teltario.supernotepro.stroke;

import android.graphics.RectF;

public final class PageList
{
  public Page tail;
  public Page head;
  public int count;
  private boolean landscape;
  
  /**
   * Union of all page bounds, with left and top clamped at 0 and right at 1164 (portrait) or 966
   * (landscape); bottom is never clamped. Example: a portrait union of (-10, 5, 1200, 900) gives
   * (0, 5, 1164, 900). Returns null when no page has bounds.
   */
  public final RectF getBounds() {
	    RectF tempObj = null;
	    Page e = head;
	    int updated = 0;
	    while (e != null) {
	      RectF localRectF2 = e.getBounds();
	      if (localRectF2 != null) {
	    	  if (tempObj == null) {
	    		  tempObj = new RectF(localRectF2);
	    	  } else {
	    		  tempObj.union(localRectF2);
	    	  }
	    	  updated = 1;
	      }
	      e = e.next;
	    }
	    if (updated != 0) {
			if (tempObj.left < 0)
				tempObj.left = 0;
			if (tempObj.top < 0)
				tempObj.top = 0;
			if (!landscape) {
				if (tempObj.right > 1164)
					tempObj.right = 1164;
			} else {
				if (tempObj.right > 966)
					tempObj.right = 966;
			}
	    }
	    return tempObj;
	  }
  
  public void setLandscape(boolean paramBoolean)
  {
	  landscape = paramBoolean;
  }
  
  /**
   * The page's prev and next are overwritten, so it must not already be linked into a list.
   */
  public final void add(Page paramPage) {
    if (this.head == null)
    {
      this.head = paramPage;
      this.tail = paramPage;
      this.count = 1;
      paramPage.next = null;
      paramPage.prev = null;
    }
    else
    {
      this.tail.next = paramPage;
      paramPage.prev = this.tail;
      paramPage.next = null;
      this.tail = paramPage;
      this.count += 1;
    }
  }
  
  public final void remove(Page paramPage){
    if (this.head != null) {
      // A page with no links is removed only when it is this list's single head; otherwise nothing
      // changes.
      if ((paramPage.prev != null) || (paramPage.next != null)) {
    	  if (paramPage.prev != null) {
    		  paramPage.prev.next = paramPage.next;
    	  } else if (this.head == paramPage) {
   			  this.head = paramPage.next;
    	  } else {
	    	  return;
    	  }
	      if (paramPage.next != null) {
	    	  paramPage.next.prev = paramPage.prev;
	      } else {
		      if (this.tail == paramPage) {
		    	  this.tail = paramPage.prev;
		      } else {
		        return;
		      }
	      }
	      paramPage.prev = null;
	      paramPage.next = null;
	      this.count -= 1;
      } else if (this.head == paramPage) {
    	  this.tail = null;
   		  this.head = null;
   		  this.count = 0;
      }
    }
  }
}
