/*
 * Holds the result of the latest key an engine handled: characters to delete, text to commit, the
 * in-progress composition and the candidate list. The engine rewrites these fields after each key,
 * and callers read them back through the getters.
 */
package com.ralnelia.gkbd.automata.pinyin;

import com.ralnelia.gkbd.dic.Dictionary;

public class PinyinContext {
	public PinyinContext(){
		reset();
	}
	int delCount;
	String outString;
	CharSequence composition;
	Dictionary dictionary = new Dictionary();
	public int getDelCount() {
		return delCount;
	}
	public String getOutString() {
		return outString;
	}
	
	/**
	 * A null composition throws here, and the catch turns that into length 0.
	 */
	public int getCompositionLength(){
		try{
			return composition.length();
		}catch(Exception e){
			return 0; 
		}
	}
	
	public CharSequence getComposition() {
		return composition;
	}
	public int getCandidateCount(){
		return dictionary.size();
	}
	public boolean hasComposition(){
		return composition != null && composition.length() != 0;
	}
	public Dictionary getDictionary() {
		// Returns null instead of an empty dictionary, so a null check also tests for no
		// candidates.
		return dictionary.size() > 0 ? dictionary : null;
	}

	public void reset(){
		composition = null;
		outString = null;
		delCount = 0;
		dictionary.clear();
	}

	public void clearDictionary() {
		dictionary.clear();
	}
	public void setComposition(CharSequence composition) {
		this.composition = composition;
	}

	public void setDelCount(int delCount) {
		this.delCount = delCount;
	}

	public void setOutString(String outString) {
		this.outString = outString;
	}

	public void addCandidate(String string) {
		this.dictionary.add(string);
	}
}
