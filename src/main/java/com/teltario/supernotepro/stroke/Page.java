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
  public Stroke current = null;
  public int offsetX;
  public int offsetY;
  public transient Page prev;
  public transient Page next;

  private Page()
  {
  }
  
  public Page(long paramLong, int paramInt, RectF paramRectF)
  {
    this.time = paramLong;
    this.bounds = paramRectF;
    this.flags = paramInt;
    this.root = new StrokeGroup();
  }
  
  public static Page read(InputStream paramInputStream, byte[] paramArrayOfByte, float paramFloat, boolean paramBoolean)
  {
    try
    {
      Page localPage = new Page();
      int version = paramInputStream.read();
      // Versions 0 to 2 hold only bounds, time and, from version 2, flags. No strokes are read, so
      // root stays empty and current null. A stream already at its end returns -1 here and lands
      // in the oldest branch, where the next block read fails.
      if (version < 3) {
    	  RectF localRectF;    	
    	  if (version <= 0) {
    		  localRectF = new RectF();
    		  // Each block must be exactly 8 bytes. Any shorter read, even a partial one, aborts
    		  // the page with an exception.
    		  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
    			  throw new Exception();
    		  }
    		  localRectF.left = paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 0);
    		  localRectF.top = paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 4);
    		  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
    			  throw new Exception();
    		  }
    		  localRectF.right = paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 0);
    		  localRectF.bottom = (paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 4));
    		  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
    			  throw new Exception();
    		  }
    		  localPage = new Page(SuperNoteUtils.readLong(paramArrayOfByte, 0), 0, localRectF);
    	  } else {
    		  localRectF = new RectF();
    		  int flags = 0;
    		  // With paramBoolean true, coordinates are 32-bit values in two 8-byte blocks.
    		  // Otherwise one block holds four 16-bit values. Either way each value is multiplied
    		  // by paramFloat.
    		  if (paramBoolean)
    		  {
    			  flags = 0;
    			  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
    				  throw new Exception();
    			  }
    			  localRectF.left = (paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 0));
    			  localRectF.top = (paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 4));
    			  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
    				  throw new Exception();
    			  }
    			  localRectF.right = (paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 0));
    			  localRectF.bottom = (paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 4));
    		  } else {
    			  flags = 0;
    			  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
    				  throw new Exception();
    			  }
    			  localRectF.left = (paramFloat * SuperNoteUtils.readShort(paramArrayOfByte, 0));
    			  localRectF.top = (paramFloat * SuperNoteUtils.readShort(paramArrayOfByte, 2));
    			  localRectF.right = (paramFloat * SuperNoteUtils.readShort(paramArrayOfByte, 4));
    			  localRectF.bottom = (paramFloat * SuperNoteUtils.readShort(paramArrayOfByte, 6));
    		  }
    		  // In this branch only version 2 stores a flags byte; version 1 keeps 0.
    		  if (version > 1) {
    			  flags = paramInputStream.read();
    		  }
    		  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
    			  throw new Exception();
    		  }
    		  localPage = new Page(SuperNoteUtils.readLong(paramArrayOfByte, 0), flags, localRectF);
    	  }
      } else {
	      // Only version 4 carries bounds. Version 3, or any higher number, leaves bounds null, so
	      // getBounds then depends on current's bounds.
	      if ((version == 4) && (paramBoolean)) {
	    	  RectF localRectF = new RectF();
	    	  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
	    		  throw new Exception();
	    	  }
	    	  localRectF.left = (paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 0));
	    	  localRectF.top = (paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 4));
	    	  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
	    		  throw new Exception();
	    	  }
	    	  localRectF.right = (paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 0));
	    	  localRectF.bottom = (paramFloat * SuperNoteUtils.readInt(paramArrayOfByte, 4));
	    	  localPage.bounds = localRectF;
	      } else if (version == 4) {
	    	  if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
	    		  throw new Exception();
	    	  }
	    	  localPage.bounds = new RectF(paramFloat * SuperNoteUtils.readShort(paramArrayOfByte, 0), paramFloat * SuperNoteUtils.readShort(paramArrayOfByte, 2), paramFloat * SuperNoteUtils.readShort(paramArrayOfByte, 4), paramFloat * SuperNoteUtils.readShort(paramArrayOfByte, 6));
	      }
	      if (8 != paramInputStream.read(paramArrayOfByte, 0, 8)) {
	    	  throw new Exception();
	      }
	      localPage.time = SuperNoteUtils.readLong(paramArrayOfByte, 0);
	      // The cast turns a stored 255 and an end-of-stream -1 alike into -1. write later folds
	      // negative flags back into 0..3.
	      localPage.flags = (byte)paramInputStream.read();
	      // A missing stroke tree becomes an empty group, so root is never null here. current
	      // starts at the last stored stroke.
	      localPage.root = ((StrokeGroup)Stroke.read(paramInputStream, paramArrayOfByte, false, paramFloat, paramBoolean));
	      if (localPage.root == null) {
	    	  localPage.root = new StrokeGroup();
	      }
	      localPage.current = localPage.root.tail;
	  }
      return localPage;
    }
    catch (Throwable localThrowable)
    {
      // rethrow always throws; this throw only satisfies the compiler's return check.
      throw rethrow(localThrowable);
    }
  }
  
  private static void drawItem(Canvas paramCanvas, Stroke paramStroke)
  {
    if ((paramStroke instanceof StrokeGroup)) {
      draw(paramCanvas, ((StrokeGroup)paramStroke).head, ((StrokeGroup)paramStroke).tail);
    } else {
	    int type = paramStroke.type;
	    // Type 125 and above is a transform. Its matrix is concatenated onto the canvas matrix and
	    // left there, so it moves every later stroke drawn on this canvas. Callers that need
	    // isolation must save and restore the canvas.
	    if (type >= 125) {
	      Matrix localMatrix = paramCanvas.getMatrix();
	      if (localMatrix == null) {
	    	  localMatrix = ((Transformable)paramStroke.shapeData).toMatrix();
	    	  paramCanvas.setMatrix(localMatrix);
	      } else {
	    	  localMatrix.setConcat(localMatrix, ((Transformable)paramStroke.shapeData).toMatrix());
	    	  paramCanvas.setMatrix(localMatrix);
	      }
	    } else if ((paramStroke.type == 6) || (paramStroke.path != null)) {
	    	// A type 5 segment is drawn with its full state only when a following segment has a
	    	// path; the last segment uses the thinned state. Type 6 draws even without a path.
	    	if ((paramStroke.type != 5) || ((paramStroke.next != null) && (paramStroke.next.path != null))) {
		        Brush.create(paramStroke.type, paramStroke.shapeData).draw(paramCanvas, paramStroke.path);
		    } else {
		        Brush.create(paramStroke.type, ((StrokeState)paramStroke.shapeData).thinned()).draw(paramCanvas, paramStroke.path);
		    }
	    }
    }
  }
  
  public static void draw(Canvas paramCanvas, Stroke paramStroke1, Stroke paramStroke2)
  {
    // Walks from start up to end and then draws end separately, so end is inclusive. A null end
    // draws to the end of the list. Strokes without content are skipped.
    for (Stroke localStroke = paramStroke1; (localStroke != null) && (localStroke != paramStroke2); localStroke = localStroke.next) {
    	if (localStroke.hasContent()) {
    		drawItem(paramCanvas, localStroke);
    	}
    }
    if ((paramStroke2 != null) && (paramStroke2.hasContent())) {
    	drawItem(paramCanvas, paramStroke2);
    }
  }
  
  public Page copy()
  {
    RectF localRectF = null;
    if (this.bounds != null) {
      localRectF = new RectF(this.bounds);
    }
    Page localPage = new Page();
    localPage.time = this.time;
    localPage.bounds = localRectF;
    localPage.flags = this.flags;
    localPage.offsetX = this.offsetX;
    localPage.offsetY = this.offsetY;
    // Only strokes up to current are copied, and later ones are dropped. A page with no current
    // copies as an empty group. prev and next are not carried over.
    if ((this.root != null) && (this.current != null))
    {
      localPage.root = this.root.copyUntil(this.current);
      localPage.current = localPage.root.tail;
    }
    else
    {
      localPage.root = new StrokeGroup();
    }
    return localPage;
  }
  
  public void addNode(int paramInt, Persistable paramPersistable)
  {
    // Discards strokes past current first, so the new node takes their place.
    commitPending();
    this.current = new Stroke();
    this.current.type = paramInt;
    this.current.shapeData = paramPersistable;
    this.root.append(this.current);
    // Height and width are inherited from the previous stroke. The first stroke of a page with
    // bounds seeds height from offsetX and width from offsetY.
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
  
  public void appendToPath(Path paramPath, StrokePath paramStrokePath, Brush paramBrush)
  {
	  // For type 5, current must be a StrokeGroup and the data goes into its tail. Any failure
	  // there is swallowed and nothing is stored.
	  if (paramBrush.type != 5) {
		  if (this.current != null) {
			  this.current.initFrom(paramPath, paramStrokePath, paramBrush);
		  }
	  } else {
		  try {
			  StrokeGroup localStrokeGroup = (StrokeGroup)this.current;
			  localStrokeGroup.tail.initFrom(paramPath, paramStrokePath, paramBrush);
		  } catch (Exception e) {
			  return;
		  }
	  }
  }
  
  public void write(OutputStream paramOutputStream, byte[] paramArrayOfByte)
    throws IOException
  {
    // Same trimming as commitPending, so writing also changes the page.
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
    RectF tempRectF = this.bounds;
    if (tempRectF != null)
    {
    	// Version 4 always stores 32-bit coordinates, truncated toward zero and unscaled. read
    	// restores the same bounds only with paramBoolean true and paramFloat 1.
    	paramOutputStream.write(4);
    	SuperNoteUtils.writeInt(paramArrayOfByte, 0, (int)(this.bounds.left / 1.0F));
    	SuperNoteUtils.writeInt(paramArrayOfByte, 4, (int)(this.bounds.top / 1.0F));
    	paramOutputStream.write(paramArrayOfByte, 0, 8);
    	SuperNoteUtils.writeInt(paramArrayOfByte, 0, (int)(this.bounds.right / 1.0F));
    	SuperNoteUtils.writeInt(paramArrayOfByte, 4, (int)(this.bounds.bottom / 1.0F));
    	paramOutputStream.write(paramArrayOfByte, 0, 8);
    }
    else
    	paramOutputStream.write(3);
    SuperNoteUtils.writeLong(paramArrayOfByte, 0, this.time);
    paramOutputStream.write(paramArrayOfByte, 0, 8);
    // 40000 is a multiple of 4, so this is a non-negative mod 4. Example: -1 becomes 39999 and
    // then 3; 6 becomes 2. The result is kept in this.flags.
    while (this.flags < 0)
    	this.flags += 40000;
    this.flags %= 4;
    paramOutputStream.write(this.flags);
    try
    {
    	this.root.write(paramOutputStream, paramArrayOfByte, 1.0F);
    }
    finally
    {
    	// An empty current stroke is left out of the stream but stays in the tree for drawing.
    	if (pending)
    		this.root.append(this.current);
    }
  }
  
  public void startNode(boolean paramBoolean)
  {
    commitPending();
    if (!paramBoolean)
    {
      this.current = new Stroke();
    }
    else
    {
    	// A group starts with one empty child, so a type 5 stroke has a tail to write into from
    	// its first segment.
    	this.current = new StrokeGroup();
    	((StrokeGroup)this.current).append(new Stroke());
    }
    this.root.append(this.current);
    if (this.current.prev != null)
    {
      // Each stroke gets its own bounds copy, so changing it leaves the previous stroke's bounds
      // intact.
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
  
  public boolean isOutside(Rect paramRect) {
	  RectF localRectF = getBounds();
	  // Only the vertical extent is compared. A page without bounds always counts as outside.
	  return (localRectF == null) || (paramRect.top > localRectF.bottom) || (paramRect.bottom < localRectF.top);
  }
  
  public RectF getBounds() {
	  RectF localRectF;
	  // Once a stroke is current, its bounds are used even when null. Page bounds apply only when
	  // there is no current stroke.
	  if (this.current != null)
		  localRectF = this.current.bounds;
	  else
		  localRectF = this.bounds;
      return localRectF;
  }
  
  public boolean isEmpty() {
	  // Empty means neither the page nor the current stroke has bounds.
	  return (this.bounds == null) && ((this.current == null) || (this.current.bounds == null));
  }
  
  @Override
  public Object clone() {
	  return copy();
  }
  
  public Matrix getInverseMatrix()
  {
	if (this.current == null) {
		return new Matrix();
	} else {
	    Matrix localMatrix1 = new Matrix();
	    Stroke localStroke = this.root.head;
	    // Composes every transform from head up to and including current; transforms after current
	    // are ignored. If the product is singular, invert leaves the result as identity.
	    while (localStroke != null) {
	    	
	      if (localStroke == this.current) {
	        break;
	      }
	      if (localStroke.type >= 125) {
	    	  localMatrix1.setConcat(localMatrix1, ((Transformable)localStroke.shapeData).toMatrix());
	      }
	      localStroke = localStroke.next;
	    }
	    if (this.current.type >= 125) {
	    	localMatrix1.setConcat(localMatrix1, ((Transformable)this.current.shapeData).toMatrix());
	    }
	    Matrix localMatrix2 = new Matrix();
	    localMatrix1.invert(localMatrix2);
		return localMatrix2;
	}
  }
  
  public boolean hasErase()
  {
    boolean contain = false;
    if (this.current != null) {
      // Only strokes up to and including current count; an eraser stroke past current is ignored.
      // With no current the answer is false.
      if (this.current.type == 20) {
        contain = true;
      } else {
	      Stroke localStroke = this.root.head;
	      while (localStroke != null) {
	        if (localStroke == this.current) {
	          break;
	        }
	        if (localStroke.type == 20) {
	          contain = true;
	          break;
	        }
	        localStroke = localStroke.next;
	      }
      }
    }
    return contain;
  }
  
  public void commitPending()
  {
    // If current has content, everything after it is cut. If it is empty, it is cut as well. With
    // no current, the whole tree is cleared.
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
