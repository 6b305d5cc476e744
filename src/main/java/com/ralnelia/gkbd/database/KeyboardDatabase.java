/*
 * Stores keyboard data in SQLite across several tables. A langues table holds language code,
 * keyboard and enabled flag. An emoticon table is seeded from TSEmoticonAutomata's pages and
 * cached in memory. Phrase label and value tables carry the system language in their names, and
 * values link to labels through lid. getDatabase opens a fresh instance and then creates the label
 * tables, fills languages and phrases, and loads emoticons, in that order. Enabled codes are
 * returned in LanguageRegistry order.
 */
package com.ralnelia.gkbd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralnelia.gkbd.automata.AutomataRecord;
import com.ralnelia.gkbd.automata.TSEmoticonAutomata;
import com.ralnelia.gkbd.dictionary.LanguageEntry;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.phrase.Candidate;
import com.ralnelia.gkbd.phrase.PhraseStrings;

import java.util.ArrayList;
import java.util.Locale;

public class KeyboardDatabase extends BaseDatabase {
	private static final String createStatements[]={
		"CREATE TABLE IF NOT EXISTS langues( _id integer primary key autoincrement, code text not null, keyboard text not null, enabled integer);"
	};
	/**
	 * In-memory copy of the emoticon rows, filled by getEmoticons and updated by updateEmoticon.
	 * It is null until loaded, and also when the table has no rows.
	 */
	ArrayList<AutomataRecord> emoticons;
	public static  synchronized KeyboardDatabase getDatabase(Context ctx) {
		KeyboardDatabase db=new KeyboardDatabase(ctx,tableName(ctx,"lang"),createStatements);
		// The order matters. open sets the database handle that every later step uses, and the
		// label tables must exist before initPhrases counts them.
		db.open();
		db.createLabelTables();
		db.initData();
		db.initEmoticons();
		return db;
	}
	protected static String labelTableName() {
		// The system language suffix gives each language its own pair of tables, so after a system
		// language change, getDatabase creates and seeds new tables.
		return "fqus_label"+LanguageRegistry.getSystemLanguage();
	}
	protected static String valueTableName() {
		return "fqus_value"+LanguageRegistry.getSystemLanguage();
	}
	private void initEmoticons() {
		String createEmoticons =	"CREATE TABLE IF NOT EXISTS emoticon( _id integer primary key autoincrement, page integer null default 0, keyval text not null);";
		execSql(createEmoticons);
		int count=count("emoticon",null);
		// Seeds only an empty table. Each string becomes a row whose page is its outer index, so
		// tab[2][0] is stored with page 2.
		if(count==0) {
			String[][] tab = TSEmoticonAutomata.emoticonTable;
			for(int i=0;i<tab.length;i++) {
				for(int j=0,n=tab[i].length;j<n;j++) {
					ContentValues values = new ContentValues();
					values.put("page",i);
					values.put("keyval",tab[i][j]);
					try {
						database.insert("emoticon",null,values);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		emoticons=getEmoticons();
	}
	public void updateEmoticon(AutomataRecord rec) {
		// keyCode holds the row _id, so 0 means the record has no row to update.
		if(rec==null || rec.keyCode==0) return;
		try {
        	ContentValues values = new ContentValues();
        	values.put("keyval",rec.label);
        	database.update("emoticon",values,"_id =?",new String[]{String.valueOf(rec.keyCode)});
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(emoticons!=null) {
			// The cached record is changed as well, so the cache matches the updated row.
			getEmoticon(rec.keyCode).label = rec.label;
		}
	}
	public AutomataRecord getEmoticon(int id) {
		if(emoticons!=null) {
			for(AutomataRecord src:emoticons) {
				if(src.keyCode==id) return src;
			}
		}
		AutomataRecord result=null;
    	Cursor cursor=null;
    	try {
			cursor = database.query("emoticon",new String[]{"_id","page","keyval"},"_id =?",
					new String[]{String.valueOf(id)},null,null,null,"1");
			if(cursor!=null&&cursor.moveToFirst()) {
				result = new AutomataRecord(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e2) {
				}
			}
		}
		return result;
	}
	public ArrayList<AutomataRecord> getEmoticons() {
		// Once loaded, the cache is returned as is, so rows changed by other means are not reread.
		if(emoticons!=null) return emoticons;
		ArrayList<AutomataRecord> result = null;
    	Cursor cursor=null;
    	try {
			cursor = database.query("emoticon",new String[]{"_id","page","keyval"},
					null,null,null,null,"_id asc");
			if(cursor!=null&&cursor.moveToFirst()) {
				do {
					try {
						AutomataRecord rec = new AutomataRecord(cursor);
						// The list is created lazily, so an empty table yields null rather than an
						// empty list.
						if(result==null) {
							result = new ArrayList<AutomataRecord>();
						}
						result.add(rec);
					} catch(Exception ignore) {
					}
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e2) {
				}
			}
		}
		emoticons = result;
		return result;
	}
	private void createLabelTables() {
		String[] fqusSql = {
				"CREATE TABLE IF NOT EXISTS  %s ( _id integer primary key autoincrement, label text not null);",
				"CREATE TABLE IF NOT EXISTS  %s ( _id integer primary key autoincrement, lid integer, value text not null);"
				};
		String labelSql = String.format(Locale.getDefault(), fqusSql[0], labelTableName());
		String valueSql = String.format(Locale.getDefault(), fqusSql[1], valueTableName());
		execSql(labelSql);
		execSql(valueSql);
	}
	
	private KeyboardDatabase(Context ctx, String file,String tablesSQL[]) {
		super(ctx, file, tablesSQL);
	}
	private void initData() {
		updateEnabled();
		initPhrases();
	}
	private void initPhrases() {
		// Seeds only when the current language's label table is empty.
		if(getLabelCount()>0) return;
		int i=1;
		PhraseStrings phrases = PhraseStrings.getInstance(context);
		String label;
		// Reads labels from index 1 until PhraseStrings returns null. In a fresh table with
		// autoincrement ids, label i gets _id i.
		while((label=phrases.getLabel(i++))!=null) {
			String sql = "INSERT INTO "+labelTableName()+"(label) values ('"+BaseDatabase.escapeSql(label)+"');";
			execSql(sql);
		}
		i=1;
		while((label=phrases.getValue(i++))!=null) {
			// i has already moved past the value just read, so i-1 is that value's index. Value n
			// is stored with lid n, tying it to label n.
			insertValue(i-1,label);
		}
	}
	public void insertValue(int lid,String value) {
		// Ids below 1 and null or empty values are ignored.
		if(lid<1 || value==null || value.length()<1) return;
		String sql = "INSERT INTO "+valueTableName()+"(lid,value) values ("+lid+",'"+BaseDatabase.escapeSql(value)+"');";
		try {
			execSql(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public ArrayList<Candidate> getEntriesByLid(int lid) {
		ArrayList<Candidate> list = null;
		Cursor cursor=null;
    	try {
    		String[] cols={"_id","lid","value"};
			// query returns a cursor on its first row, so the do-while reads row one before
			// moving. An empty result makes getInt throw inside the inner catch, which leaves an
			// empty list.
			cursor = query(valueTableName(),cols,"lid="+lid,"_id");
			list = new ArrayList<Candidate>();
			do {
				try {
					Candidate c = new Candidate();
					c.id = cursor.getInt(0);
					c.lid = cursor.getInt(1);
					c.value = cursor.getString(2);

					list.add(c);
				} catch(Exception ignore) {
				}
			} while(cursor.moveToNext());
		} catch (Exception e) {
		} finally {
			if(cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e2) {
				}
			}
		}
		return list;

	}

	public String getLabel(int id) {
		Cursor cursor=null;
    	try {
    		String[] cols={"label"};
			cursor = query(labelTableName(),cols,"_id ="+id, null);
			// Reads the first matching row. A missing id throws, and the method then returns null.
			return cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if(cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e2) {
				}
			}
		}
		return null;
	}

	public ArrayList<String> getLabels() {
		ArrayList<String> list = null;
		Cursor cursor=null;
    	try {
    		String[] cols={"label"};
			cursor = query(labelTableName(),cols,null, "_id");
			list = new ArrayList<String>();
			// An empty table makes getString throw into the outer catch, which gives an empty
			// list.
			do {
				String val = cursor.getString(0);
				if(val!=null)
					list.add(val);
			} while(cursor.moveToNext());
		} catch (Exception e) {
		} finally {
			if(cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e2) {
				}
			}
		}
		return list;

	}
	public void updateLabel(int id,String label) {
		try {
			String sql=String.format(Locale.ROOT, "UPDATE %s set label ='%s' WHERE _id=%d;",
					labelTableName(),BaseDatabase.escapeSql(label),id);
        	execSql(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void saveEntry(Candidate rec) {
		try {
			// An id below 1 marks a new entry to insert, otherwise the existing row is rewritten.
			if(rec.id<1) {
				insertValue(rec.lid,rec.value);
			} else {
				String sql=String.format(Locale.ROOT, "UPDATE %s set lid=%d ,value ='%s' WHERE _id=%d;",
					valueTableName(),
					rec.lid,BaseDatabase.escapeSql(rec.value),
					rec.id);
				execSql(sql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void deleteEntry(Candidate rec) {
		try {
			delete(valueTableName(),"_id ="+rec.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getLabelCount() {
		return count(labelTableName(),null);
	}
	private void updateEnabled() {
		LanguageRegistry reg = LanguageRegistry.getCurrent();
		// Adds a disabled row for each registry language not yet stored, keeping existing rows and
		// their enabled flags.
		int count = reg==null?0:reg.count();
		for(int i=0;i<count;i++) {
			LanguageEntry entry = reg.getEntry(i);
			if(!hasLanguage(entry.code)) {
				saveLanguage(entry.code, entry.defaultKeyboard,false);
			}
		}
		// Defaults apply only when nothing is enabled: English, plus the system language when the
		// registry knows it.
		if(getEnabledLanguageCount()>0) return;
		setLanguageEnabled("en",true);
		if(reg != null) {
			String sysLang = LanguageRegistry.getSystemLanguage();
			if(reg.findEntry(sysLang)!=null) {
				setLanguageEnabled(sysLang,true);
			}
		}
	}
	public int getEnabledLanguageCount() {
		return count("langues","enabled=1");
	}
	public String getKeyboard(String code) {
	    String where=String.format("code='%s'", code);
	    String[] cols={"keyboard"};
	    Cursor cursor = query("langues", cols,where,null);
	    String result=null;
    	try {
			// Returns the first non-null keyboard among the matching rows, or null when there is
			// none or on error.
			do {
				result = cursor.getString(0);
				if(result!=null) {
			        break;
				}
				if(!cursor.moveToNext()) break;
			} while(true);
	    	cursor.close();
		} catch (Exception e) {
			if(cursor!=null) cursor.close();
		}
		return result;

	}
	public ArrayList<String> getEnabledCodes() {
		ArrayList<String> list = new ArrayList<String>();
	    String[] cols={"code"};
	    Cursor cursor = query("langues", cols,"enabled=1",null);
    	try {
    		LanguageRegistry reg = LanguageRegistry.getCurrent();
    		// Each code goes into the slot at its registry index, so the result follows registry
    		// order and codes the registry lacks are dropped. For example, with registry [en, ko,
    		// ja] and enabled rows ja, en, the result is en, ja.
    		String[] sortList = new String[reg.count()];
    		do {
	    		String value = cursor.getString(0);
        		if(value!=null) {
	    			int idx = reg.indexOfLanguage(value);
	    			if(idx>=0)
	    				sortList[idx] = value;
        		}
	    	} while(cursor.moveToNext());
	    	
	    	for(String code:sortList) {
	    		if(code!=null)
	    			list.add(code);
	    	}
	    	cursor.close();
		} catch (Exception e) {
			if(cursor!=null) cursor.close();
		}
		return list;
	}
	private boolean hasLanguage(String code) {
		return count("langues","code='"+code+"'")>0;
	}
	public void saveLanguage(String code,String keyboard,boolean enabled) {
		String sql;
		// Updates the row for a known code and inserts otherwise, so saving through this method
		// keeps one row per code.
		if(hasLanguage(code)) {
			sql="update %s set keyboard='%s', enabled=%d where code ='%s';";
		} else {
			sql="insert into %s ( keyboard,enabled,code) VALUES ('%s',%d,'%s');";
		}
		execSql(String.format(Locale.ROOT, sql, "langues",keyboard,enabled?1:0,code));
	}
	public void updateLanguageKeyboard(String code,String keyboard) {
		// Keeps the current enabled state and changes only the keyboard.
		boolean enabled = count("langues","code='"+code+"' and enabled=1")>0;
		saveLanguage(code,keyboard,enabled);
	}
	public void setLanguageEnabled(String code,boolean enabled) {
		String sql="update %s set enabled=%d where code ='%s';";
		execSql(String.format(Locale.ROOT, sql, "langues",enabled?1:0,code));
	}
}
