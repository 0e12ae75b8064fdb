/*
 * Tracks page and section counts for each document in a run and builds a flat list of page
 * numbers. addDoc appends a zero counter to both docPages and docSecs. addSec and addPag then
 * raise a document's counts. getReady turns docPages into pages, numbering each document from 1.
 * setReverse doubles every entry, and getNumPagesByNumber and getDocByPage allow for that doubling
 * by halving p or skipping odd positions.
 */
package es.altenor.informes.controlador.escritores;

import java.util.ArrayList;

public class ControlNumPag {
	public Integer numDocs = 0;
	public ArrayList<Integer> docPages = null;
	public ArrayList<Integer> docSecs = null;
	public Integer pag = 0;
	public Integer doc = 1;
	public Integer sec = 0;
	public ArrayList<Integer> pages = null;
	public boolean reverse = false;

	/**
	 * Builds new lists and copies each counter, so changes to the copy leave the source lists
	 * alone; reverse is not copied and starts false.
	 */
	public ControlNumPag(ControlNumPag cnp) {
		numDocs = cnp.numDocs.intValue();
		docPages = new ArrayList<Integer>();

		for (Integer i : cnp.docPages)
			docPages.add(new Integer(i.intValue()));

		docSecs = new ArrayList<Integer>();

		for (Integer i : cnp.docSecs)
			docSecs.add(new Integer(i.intValue()));
		
		pages = new ArrayList<Integer>();
		for (Integer i : cnp.pages)
			pages.add(new Integer(i.intValue()));


		pag = cnp.pag.intValue();
		doc = cnp.doc.intValue();
		sec = cnp.sec.intValue();
	}

	public ControlNumPag() {
		docPages = new ArrayList<Integer>();
		docSecs = new ArrayList<Integer>();
		pages = new ArrayList<Integer>();
	}

	/**
	 * Takes effect once: pages [1,2,1] becomes [1,1,2,2,1,1]. getReady rebuilds pages without
	 * doubling, so the doubling only lasts if this runs after getReady.
	 */
	public void setReverse() {
		if (!reverse) {
			ArrayList<Integer> tmp = new ArrayList<Integer>();
			for (Integer i : pages) {
				tmp.add(i);
				tmp.add(i);
			}
			
			pages.clear();

			pages = tmp;
		}
		reverse = true;
	}

	public boolean hasReverse() {
		return reverse;
	}

	public Integer addDoc() {
		numDocs++;

		docPages.add(0);
		docSecs.add(0);

		return numDocs;
	}

	/**
	 * Raises the section count of the last document added; it needs at least one addDoc call
	 * first.
	 */
	public Integer addSec() {
		Integer i = docSecs.get(docSecs.size() - 1) + 1;
		docSecs.set(docSecs.size() - 1, i);

		return i;
	}

	/**
	 * nDoc is 1-based: document 1 is index 0.
	 */
	public Integer addPag(Integer nDoc) {
		Integer i = docPages.get(nDoc - 1) + 1;
		docPages.set(nDoc - 1, i);

		return i;
	}

	public Integer addPag(Integer nDoc, Integer total) {
		docPages.set(nDoc - 1, total);

		return total;
	}

	/**
	 * Walks cumulative section counts: with docSecs [2,3], sections 1–2 give 1, sections 3–5 give
	 * 2, and anything higher gives 0.
	 */
	public Integer getDocBySec(Integer nSec) {
		Integer cumul = 0;
		int size = docSecs.size();

		for (int i = 0; i < size; i++) {
			cumul += docSecs.get(i);
			if (nSec <= cumul)
				return (i + 1);
		}

		return 0;
	}

	/**
	 * With docPages [2,3], pages becomes [1,2,1,2,3].
	 */
	public void getReady() {
		pages.clear();

		for (Integer size : docPages) {
			for (int i = 0; i < size.intValue(); i++)
				pages.add(i + 1);
		}
	}

	/**
	 * True only when s ends a document's cumulative range: with docSecs [2,3], 2 and 5 give true
	 * and 3 gives false.
	 */
	public boolean isLastSec(Integer s) {
		Integer cumul = 0;

		for (Integer size : docSecs) {
			cumul += size;

			if (s < cumul)
				return false;
			else if (s.intValue() == cumul.intValue())
				return true;
		}

		return false;
	}

	/**
	 * p is a 0-based index into pages; when it is out of range, the message is printed and -1 is
	 * returned.
	 */
	public Integer getPageByNumber(Integer p) {
		Integer result = -1;

		try {
			result  = pages.get(p);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return result;
	}

	/**
	 * Returns the page count of the document that holds 0-based position p: with docPages [2,3]
	 * and p=2, 2 < 3 and then 5 ≥ 3, giving 3.
	 */
	public Integer getNumPagesByNumber(Integer p) {
		Integer cumul = 0;

		if (hasReverse())
			p /= 2;

		for (Integer size : docPages) {
			cumul += size;
			
			if ((p + 1) <= cumul) 
				return size;
		}

		return 0;
	}
	
	/**
	 * Counts the entries equal to 1 from 0 through p, since each one starts a document; with pages
	 * [1,2,1,2,3] and p=3 this gives 2. When pages is empty, the result is 1.
	 */
	public Integer getDocByPage(Integer p) {
		int 	contPag	= 0;
		
		if (!pages.isEmpty()) {
		
			for (int i = 0; i <= p; i++) {
				if (pages.get(i) == 1 && (!reverse || i % 2 == 0))
					contPag++;
			}
		
		} else
			contPag = 1;
		
		return contPag;
	}
	
	@Override
	public String toString() {
		String res = "numDocs="+numDocs + " docPages=" + docPages+ " docSecs=" + docSecs + " pages"+pages;
		
		return res;		
	}

}
