/*
 * Holds one page of handwriting as a tree of strokes rooted at a StrokeGroup. current marks the
 * last stroke still in effect, so strokes after it can be cut away. read and write convert the
 * page to and from a versioned byte stream, draw renders a run of strokes onto a Canvas, and
 * startNode or addNode open new strokes that PenStroker then fills through appendToPath. Both
 * startNode and addNode run commitPending before appending, so a new stroke always lands right
 * after the last stroke that counts. prev and next link the page into a PageList and are never
 * written to the stream.
 */
package com.teltario.supernotepro.stroke;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.teltario.supernotepro.brush.Brush;
import com.teltario.supernotepro.brush.Persistable;
import com.teltario.supernotepro.brush.StrokePath;
import com.teltario.supernotepro.brush.StrokeState;
import com.teltario.supernotepro.brush.Transformable;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Page
{
  public long time;
  public RectF bounds;
  public int flags;
  public StrokeGroup root;
  /**
   * Last stroke that counts; null means no stroke counts, and commitPending then clears the whole
   * tree.
   */
  public Stroke current = null;
  /**
   * Copied into height and width of the first stroke opened on a page that has bounds (offsetX
   * into height, offsetY into width).
   */
  public int offsetX;
  public int offsetY;
  /**
   * Maintained only by PageList.add and PageList.remove.
   */
  public transient Page prev;
  public transient Page next;

  /**
   * Used by read and copy; root stays null until they assign it.
   */
  private Page()
  {
  }
  
  public Page(long time, int flags, RectF bounds)
  {
    this.time = time;
    this.bounds = bounds;
    this.flags = flags;
    this.root = new StrokeGroup();
  }
  
  /**
   * Reads a page whose first byte is the version. Versions up to 2 carry only bounds, time and,
   * from version 2, a flags byte, and yield a page with an empty tree and no current stroke. A
   * version of 0 or less, which includes -1 at end of stream, always uses 32-bit coordinates.
   * Version 4 adds bounds before the time, versions 3 and above 4 carry none, and every version
   * from 3 reads flags and the stroke tree. A short read raises an exception, and any Throwable
   * leaves through rethrow unchanged.
   */
  public static Page read(InputStream is, byte[] buff, float scale, boolean newFormat)
  {
    try
    {
      Page page = new Page();
      int version = is.read();
      if (version < 3) {
    	  RectF rect;    	
    	  if (version <= 0) {
    		  rect = new RectF();
    		  if (8 != is.read(buff, 0, 8)) {
    			  throw new Exception();
    		  }
    		  rect.left = scale * SuperNoteUtils.readInt(buff, 0);
    		  rect.top = scale * SuperNoteUtils.readInt(buff, 4);
    		  if (8 != is.read(buff, 0, 8)) {
    			  throw new Exception();
    		  }
    		  rect.right = scale * SuperNoteUtils.readInt(buff, 0);
    		  rect.bottom = (scale * SuperNoteUtils.readInt(buff, 4));
    		  // The third block holds the creation time; flags stay 0 for this version.
    		  if (8 != is.read(buff, 0, 8)) {
    			  throw new Exception();
    		  }
    		  page = new Page(SuperNoteUtils.readLong(buff, 0), 0, rect);
    	  } else {
    		  rect = new RectF();
    		  int flags = 0;
    		  // With newFormat true, coordinates are 32-bit values in two 8-byte blocks.
    		  // Otherwise one block holds four 16-bit values. Either way each value is multiplied
    		  // by scale.
    		  if (newFormat)
    		  {
    			  flags = 0;
    			  if (8 != is.read(buff, 0, 8)) {
    				  throw new Exception();
    			  }
    			  rect.left = (scale * SuperNoteUtils.readInt(buff, 0));
    			  rect.top = (scale * SuperNoteUtils.readInt(buff, 4));
    			  if (8 != is.read(buff, 0, 8)) {
    				  throw new Exception();
    			  }
    			  rect.right = (scale * SuperNoteUtils.readInt(buff, 0));
    			  rect.bottom = (scale * SuperNoteUtils.readInt(buff, 4));
    		  } else {
    			  flags = 0;
    			  if (8 != is.read(buff, 0, 8)) {
    				  throw new Exception();
    			  }
    			  rect.left = (scale * SuperNoteUtils.readShort(buff, 0));
    			  rect.top = (scale * SuperNoteUtils.readShort(buff, 2));
    			  rect.right = (scale * SuperNoteUtils.readShort(buff, 4));
    			  rect.bottom = (scale * SuperNoteUtils.readShort(buff, 6));
    		  }
    		  // Only version 2 stores a flags byte at this point; version 1 keeps 0.
    		  if (version > 1) {
    			  flags = is.read();
    		  }
    		  if (8 != is.read(buff, 0, 8)) {
    			  throw new Exception();
    		  }
    		  page = new Page(SuperNoteUtils.readLong(buff, 0), flags, rect);
    	  }
      } else {
	      // Only version 4 stores bounds, so a version 3 page keeps bounds null, which is how
	      // write marks a page without bounds.
	      if ((version == 4) && (newFormat)) {
	    	  RectF rect = new RectF();
	    	  if (8 != is.read(buff, 0, 8)) {
	    		  throw new Exception();
	    	  }
	    	  rect.left = (scale * SuperNoteUtils.readInt(buff, 0));
	    	  rect.top = (scale * SuperNoteUtils.readInt(buff, 4));
	    	  if (8 != is.read(buff, 0, 8)) {
	    		  throw new Exception();
	    	  }
	    	  rect.right = (scale * SuperNoteUtils.readInt(buff, 0));
	    	  rect.bottom = (scale * SuperNoteUtils.readInt(buff, 4));
	    	  page.bounds = rect;
	      } else if (version == 4) {
	    	  if (8 != is.read(buff, 0, 8)) {
	    		  throw new Exception();
	    	  }
	    	  page.bounds = new RectF(scale * SuperNoteUtils.readShort(buff, 0), scale * SuperNoteUtils.readShort(buff, 2), scale * SuperNoteUtils.readShort(buff, 4), scale * SuperNoteUtils.readShort(buff, 6));
	      }
	      if (8 != is.read(buff, 0, 8)) {
	    	  throw new Exception();
	      }
	      page.time = SuperNoteUtils.readLong(buff, 0);
	      // The byte cast turns stored values 128 to 255 into negatives; write only ever stores 0
	      // to 3.
	      page.flags = (byte)is.read();
	      // A null tree is replaced by an empty group, so root is never null after read; current
	      // becomes root.tail, so every stroke read counts.
	      page.root = ((StrokeGroup)Stroke.read(is, buff, false, scale, newFormat));
	      if (page.root == null) {
	    	  page.root = new StrokeGroup();
	      }
	      page.current = page.root.tail;
	  }
      return page;
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Groups are drawn by recursing over their children. A type of 125 or more holds a transform
   * that is concatenated onto the canvas matrix and left there, so it shifts every stroke drawn
   * after it in the same pass. Other strokes are drawn only if they are type 6 or have a path; a
   * type 5 stroke whose next sibling is missing or has no path is drawn with its thinned state
   * instead of its own.
   */
  private static void drawItem(Canvas canvas, Stroke stroke)
  {
    if ((stroke instanceof StrokeGroup)) {
      draw(canvas, ((StrokeGroup)stroke).head, ((StrokeGroup)stroke).tail);
    } else {
	    int type = stroke.type;
	    if (type >= 125) {
	      Matrix matrix = canvas.getMatrix();
	      if (matrix == null) {
	    	  matrix = ((Transformable)stroke.shapeData).toMatrix();
	    	  canvas.setMatrix(matrix);
	      } else {
	    	  matrix.setConcat(matrix, ((Transformable)stroke.shapeData).toMatrix());
	    	  canvas.setMatrix(matrix);
	      }
	    } else if ((stroke.type == 6) || (stroke.path != null)) {
	    	if ((stroke.type != 5) || ((stroke.next != null) && (stroke.next.path != null))) {
		        Brush.create(stroke.type, stroke.shapeData).draw(canvas, stroke.path);
		    } else {
		        Brush.create(stroke.type, ((StrokeState)stroke.shapeData).thinned()).draw(canvas, stroke.path);
		    }
	    }
    }
  }
  
  /**
   * Draws from start through end inclusive, skipping strokes without content. A null end draws to
   * the end of the chain; end is drawn after the loop because the loop stops just before it.
   */
  public static void draw(Canvas canvas, Stroke start, Stroke end)
  {
    for (Stroke stroke = start; (stroke != null) && (stroke != end); stroke = stroke.next) {
    	if (stroke.hasContent()) {
    		drawItem(canvas, stroke);
    	}
    }
    if ((end != null) && (end.hasContent())) {
    	drawItem(canvas, end);
    }
  }
  
  /**
   * Copies bounds into a new RectF and the stroke tree only up to current, so strokes after
   * current are left out; with no current the copy gets an empty group. prev and next stay null,
   * so the copy is not in any PageList.
   */
  public Page copy()
  {
    RectF rect = null;
    if (this.bounds != null) {
      rect = new RectF(this.bounds);
    }
    Page page = new Page();
    page.time = this.time;
    page.bounds = rect;
    page.flags = this.flags;
    page.offsetX = this.offsetX;
    page.offsetY = this.offsetY;
    if ((this.root != null) && (this.current != null))
    {
      page.root = this.root.copyUntil(this.current);
      page.current = page.root.tail;
    }
    else
    {
      page.root = new StrokeGroup();
    }
    return page;
  }
  
  /**
   * Opens a stroke of the given type with ready-made shape data. Height and width come from the
   * previous stroke or, for the first stroke on a page with bounds, from offsetX and offsetY;
   * otherwise they are not set here.
   */
  public void addNode(int type, Persistable shapeData)
  {
    commitPending();
    this.current = new Stroke();
    this.current.type = type;
    this.current.shapeData = shapeData;
    this.root.append(this.current);
    if (this.current.prev != null)
    {
      this.current.height = this.current.prev.height;
      this.current.width = this.current.prev.width;
    }
    else if (this.bounds != null)
    {
      this.current.height = this.offsetX;
      this.current.width = this.offsetY;
    }
  }
  
  /**
   * Stores the brush's path into the open stroke. For type 5 the open stroke is the group from
   * startNode(true) and the path goes into its tail, the segment PenStroker is building; if
   * current is not a group or has no tail, the exception is swallowed and nothing is stored.
   */
  public void appendToPath(Path path, StrokePath pathData, Brush brush)
  {
	  if (brush.type != 5) {
		  if (this.current != null) {
			  this.current.initFrom(path, pathData, brush);
		  }
	  } else {
		  try {
			  StrokeGroup group = (StrokeGroup)this.current;
			  group.tail.initFrom(path, pathData, brush);
		  } catch (Exception e) {
			  return;
		  }
	  }
  }
  
  /**
   * Trims the tree the way commitPending does, then writes version 4 with bounds or version 3
   * without, the 8-byte time, a flags byte and the stroke tree at scale 1. It changes flags in
   * place, and an empty current stroke is taken out for the write and put back afterwards.
   */
  public void write(OutputStream os, byte[] buff)
    throws IOException
  {
    boolean pending = false;
    if (this.current != null)
    {
    	if (this.current.hasContent())
    		this.root.truncate(this.current.next);
    	else
    	{
    		this.root.truncate(this.current);
    		pending = true;
    	}
    }
    else
    	this.root.clear();
    if (this.bounds != null)
    {
    	// Version 4 always stores 32-bit coordinates, truncated toward zero and unscaled. read
    	// restores the same bounds only with newFormat true and scale 1.
    	os.write(4);
    	SuperNoteUtils.writeInt(buff, 0, (int)(this.bounds.left / 1.0F));
    	SuperNoteUtils.writeInt(buff, 4, (int)(this.bounds.top / 1.0F));
    	os.write(buff, 0, 8);
    	SuperNoteUtils.writeInt(buff, 0, (int)(this.bounds.right / 1.0F));
    	SuperNoteUtils.writeInt(buff, 4, (int)(this.bounds.bottom / 1.0F));
    	os.write(buff, 0, 8);
    }
    else
    	os.write(3);
    SuperNoteUtils.writeLong(buff, 0, this.time);
    os.write(buff, 0, 8);
    // Folds flags into 0 to 3 and keeps the result in the field; for example -1 becomes 39999 and
    // then 3, and 6 becomes 2.
    while (this.flags < 0)
    	this.flags += 40000;
    this.flags %= 4;
    os.write(this.flags);
    try
    {
    	this.root.write(os, buff, 1.0F);
    }
    finally
    {
    	// An empty current stroke is left out of the stream but stays in the tree for drawing.
    	if (pending)
    		this.root.append(this.current);
    }
  }
  
  /**
   * Opens a new stroke after committing pending state. A grouped node is a StrokeGroup seeded with
   * one empty Stroke, so appendToPath for type 5 already has a tail to fill. The new stroke copies
   * bounds, height and width from the stroke before it, or from the page's bounds, offsetX and
   * offsetY when it is the first.
   */
  public void startNode(boolean grouped)
  {
    commitPending();
    if (!grouped)
    {
      this.current = new Stroke();
    }
    else
    {
    	this.current = new StrokeGroup();
    	((StrokeGroup)this.current).append(new Stroke());
    }
    this.root.append(this.current);
    if (this.current.prev != null)
    {
      this.current.bounds = new RectF(this.current.prev.bounds);
      this.current.height = this.current.prev.height;
      this.current.width = this.current.prev.width;
    }
    else if (this.bounds != null)
    {
      this.current.bounds = new RectF(this.bounds);
      this.current.height = this.offsetX;
      this.current.width = this.offsetY;
    }
  }
  
  /**
   * Tests only the vertical extent. A page with no bounds counts as outside; for example a clip
   * spanning 500 to 900 is outside bounds whose bottom is 400.
   */
  public boolean isOutside(Rect clip) {
	  RectF rect = getBounds();
	  return (rect == null) || (clip.top > rect.bottom) || (clip.bottom < rect.top);
  }
  
  /**
   * Uses the open stroke's bounds whenever there is a current stroke, even if those are null, and
   * falls back to the page bounds only when there is none.
   */
  public RectF getBounds() {
	  RectF rect;
	  if (this.current != null)
		  rect = this.current.bounds;
	  else
		  rect = this.bounds;
      return rect;
  }
  
  public boolean isEmpty() {
	  return (this.bounds == null) && ((this.current == null) || (this.current.bounds == null));
  }
  
  @Override
  public Object clone() {
	  return copy();
  }
  
  /**
   * Multiplies, in list order, the transforms of top-level strokes of type 125 or more from head
   * through current, then inverts the product. Strokes after current are ignored, and with no
   * current the identity is returned. If the product cannot be inverted, Matrix.invert leaves
   * inverse untouched, so the identity comes back then as well.
   */
  public Matrix getInverseMatrix()
  {
	if (this.current == null) {
		return new Matrix();
	} else {
	    Matrix product = new Matrix();
	    Stroke stroke = this.root.head;
	    while (stroke != null) {
	    	
	      if (stroke == this.current) {
	        break;
	      }
	      if (stroke.type >= 125) {
	    	  product.setConcat(product, ((Transformable)stroke.shapeData).toMatrix());
	      }
	      stroke = stroke.next;
	    }
	    if (this.current.type >= 125) {
	    	product.setConcat(product, ((Transformable)this.current.shapeData).toMatrix());
	    }
	    Matrix inverse = new Matrix();
	    product.invert(inverse);
		return inverse;
	}
  }
  
  /**
   * True when current, or any top-level stroke before it, has type 20, the eraser type that
   * PenStroker.ensureEraser selects.
   */
  public boolean hasErase()
  {
    boolean contain = false;
    if (this.current != null) {
      if (this.current.type == 20) {
        contain = true;
      } else {
	      Stroke stroke = this.root.head;
	      while (stroke != null) {
	        if (stroke == this.current) {
	          break;
	        }
	        if (stroke.type == 20) {
	          contain = true;
	          break;
	        }
	        stroke = stroke.next;
	      }
      }
    }
    return contain;
  }
  
  /**
   * Drops the strokes after current, and current too when it has no content; with no current the
   * whole tree is cleared.
   */
  public void commitPending()
  {
    if (this.current != null)
    {
    	if (this.current.hasContent())
    		this.root.truncate(this.current.next);
    	else
    		this.root.truncate(this.current);
    }
    else
    	this.root.clear();
  }
  
  public boolean hasCurrent() {
	  return this.current != null;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	  throw (T) thrown;
  }
}
