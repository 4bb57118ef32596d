/*
 * Keeps a static cache of page text in three loaders: current for the open page and two slots that
 * preload its neighbours. openPage reuses a loader already holding the requested id, waiting for
 * it and rotating it into current; otherwise loadPage reads the page through NotePage.loadSpans
 * and parks the old current in a slot. Both paths then preload the previous and next pages,
 * skipping any whose type differs. A loader leaving the cache has enabled set to false.
 */
package com.teltario.supernotepro.note;

import android.content.Context;

import com.teltario.supernotepro.common.NoteLoader;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;

import java.io.IOException;

public final class PageCacheManager
{
	public static NoteLoader current = null;
	public static NoteLoader[] cached = new NoteLoader[2];

	public static void releaseAll()
	{
		if (current != null)
		{
			current.enabled = false;
			current = null;
		}
		if (cached[0] != null)
		{
			cached[0].enabled = false;
			cached[0] = null;
		}
		if (cached[1] != null)
		{
			cached[1].enabled = false;
			cached[1] = null;
		}
	}

	// Starts loading the neighbouring pages into the two cache slots
	private static void preload(Context context, long prev, long next)
	{
		int prevIndex;
		int nextIndex;

		// Index of the slot already holding prev, or -1; nextIndex below works the same way for
		// next.
		prevIndex = -1;
		if (cached[0] != null && cached[0].id == prev)
			prevIndex = 0;
		else if (cached[1] != null && cached[1].id == prev)
		{
			prevIndex = 1;
		}
		nextIndex = -1;
		if (cached[0] != null && cached[0].id == next)
			nextIndex = 0;
		else if (cached[1] != null && cached[1].id == next)
		{
			nextIndex = 1;
		}
		// A missing neighbour takes the slot not holding the other one; if both are missing, prev
		// goes to slot 0 and next to slot 1. An id of 0 loads nothing.
		if (prevIndex == -1 && prev != 0L)
		{
			int slotToUse;
			
			if (nextIndex == 0)
				slotToUse = 1;
			else
				slotToUse = 0;

			if (cached[slotToUse] != null)
				cached[slotToUse].enabled = false;
			cached[slotToUse] = new NoteLoader();
			cached[slotToUse].id = prev;
			cached[slotToUse].startLoad(context);

		}
		if (nextIndex == -1 && next != 0L)
		{
			int slotToUse;
			if (prevIndex == 1)
				slotToUse = 0;
			else
				slotToUse = 1;
			if (cached[slotToUse] != null)
				cached[slotToUse].enabled = false;
			cached[slotToUse] = new NoteLoader();
			cached[slotToUse].id = next;
			cached[slotToUse].startLoad(context);
		}
	}

	/**
	 * Saves, clears the scratch dirty flag, then updates the first loader matching record.pageId,
	 * checking current, slot 0 and slot 1 in order. If saving throws IOException, dirty stays set.
	 */
	public static void savePage(NotePage md, PageRecord record)
			throws IOException
	{
		md.updateTime(record);
		md.saveContent(record, NoteStore.getInstance().scratch.text);
		NoteStore.getInstance().scratch.dirty = false;

		if (current != null && current.id == record.pageId)
		{
			current.text = NoteStore.getInstance().scratch.text;
		}
		else if (cached[0] != null && cached[0].id == record.pageId)
		{
			cached[0].text = NoteStore.getInstance().scratch.text;
		}
		else if (cached[1] != null && cached[1].id == record.pageId)
			cached[1].text = NoteStore.getInstance().scratch.text;
	}

	/**
	 * Returns loadPage's result when no loader holds the page, otherwise true after waiting for
	 * the matching loader.
	 */
	public static boolean openPage(Context context, NoteLoader scratch,
			NotePage md, PageRecord record, PageRecord prev, PageRecord next)
	{
		if (current == null)
		{
			return loadPage(context, scratch, md, record, prev, next);
		}
		else
		{
			if (current.id == scratch.id)
			{
				current.awaitLoader();
			}
			else if (cached[0] != null && cached[0].id == scratch.id)
			{
				// Found in slot 0: it becomes current, the old current moves to slot 1 and slot
				// 1's loader to slot 0, so no loader is dropped.
				cached[0].awaitLoader();
				NoteLoader temp = cached[1];
				cached[1] = current;
				current = cached[0];
				cached[0] = temp;
			}
			else if (cached[1] != null && cached[1].id == scratch.id)
			{
				cached[1].awaitLoader();
				NoteLoader temp = cached[0];
				cached[0] = current;
				current = cached[1];
				cached[1] = temp;
			}
			else
			{
				return loadPage(context, scratch, md, record, prev, next);
			}
			scratch.text = current.text;
			// Neighbours of another type are not preloaded; 0 tells preload there is none.
			if (prev != null && prev.type != record.type)
				prev = null;
			if (next != null && next.type != record.type)
				next = null;
			preload(context, prev == null ? 0L : prev.pageId, next == null ? 0L
					: next.pageId);
			return true;
		}
	}

	private static boolean loadPage(Context context, NoteLoader scratch,
			NotePage md, PageRecord record, PageRecord prev, PageRecord next)
	{
		// On failure the cache is left untouched and false is returned.
		if (md.loadSpans(context, scratch))
		{
			// The outgoing current fills an empty slot first; with both full and both neighbours
			// known, it replaces a slot holding neither. Example: slots hold 7 and 9, prev 9, next
			// 11, so slot 0 is disabled and takes it; otherwise the old current is disabled.
			if (current != null)
				if (cached[0] == null)
					cached[0] = current;
				else if (cached[1] == null)
					cached[1] = current;
				else if (prev != null && next != null)
				{
					if (cached[0].id != prev.pageId
							&& cached[0].id != next.pageId)
					{
						cached[0].enabled = false;
						cached[0] = current;
					}
					else if (cached[1].id != prev.pageId
							&& cached[1].id != next.pageId)
					{
						cached[1].enabled = false;
						cached[1] = current;
					}
					else
					{
						current.enabled = false;
					}
				}
				else
				{
					current.enabled = false;
				}
			// The new current takes scratch's id and text directly; no load is started for it.
			current = new NoteLoader();
			current.id = scratch.id;
			current.text = scratch.text;

			if (prev != null && prev.type != record.type)
				prev = null;
			if (next != null && next.type != record.type)
				next = null;
			preload(context, prev == null ? 0L : prev.pageId, next == null ? 0L
					: next.pageId);
			return true;

		}
		else
		{
			return false;
		}
	}

}
