/*
 * Reads and writes an SQLite database held by a DBHelper. It covers documents, which may be
 * directories, their pages, paper sizes and their groups, per-item sync status, and sync history.
 * Each method gets a readable or writable database from the helper, builds SQL mostly by
 * concatenating ids and enum ordinals, and turns each Cursor row into a model object through that
 * model's Cursor constructor before closing the cursor. Joined queries depend on a fixed column
 * layout: document columns first, then page or group columns starting at the first model's
 * columnCount, then any aggregate columns. Batch writes run in one transaction through a compiled
 * statement, and page writes usually also move the parent document's modify date.
 */
package com.elvotia.app.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvotia.app.PSGlobal.PSDocumentSortBy;
import com.elvotia.app.PSGlobal.PSItemStatus;
import com.elvotia.app.PSGlobal.PSTrashDocumentSortBy;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.PSPaperSizeGroup;
import com.elvotia.app.model.PSSyncHistory;
import com.elvotia.app.model.PSSyncStatusDocument;
import com.elvotia.app.model.PSSyncStatusPage;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.model.bean.PSPaperSizeInfoBean;
import com.elvotia.app.model.bean.PSTrashDocumentInfoBean;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.PSSyncStorageManager.PSSyncStatus;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.SystemUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DBService {

	/**
	 * The only state of the class; every method opens its database through this helper, so all of
	 * them share one database file.
	 */
	private DBHelper dbHelper;

	/**
	 * Package-private, so only code in this package can create the service; the name, path and
	 * version go straight to DBHelper.
	 */
	DBService(Context context, String name, String path, int version) {
		dbHelper = new DBHelper(context, name, path ,version);
	}

	/**
	 * Probes the document table for the i_is_directory column, and if the probe fails, runs
	 * DBHelper.onUpgrade from version 1 to toVersion. The new version is committed only when both
	 * onUpgrade and setVersion finish; otherwise the transaction ends without
	 * setTransactionSuccessful and is rolled back.
	 */
	public void checkAndPrepareIfDBUpgradeFailed(int toVersion){
		try{
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// Only whether this query throws matters, so the cursor is closed right away; a
			// missing table or column makes rawQuery fail and sends control to the repair branch.
			database.rawQuery("select i_is_directory from document", null).close();
		}catch(Exception e){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				// Passing 1 as the old version asks onUpgrade to apply every step after version 1,
				// not just the last one.
				dbHelper.onUpgrade(db, 1, toVersion);
				db.setVersion(toVersion);
				db.setTransactionSuccessful();
			}catch(Exception ne){
				ne.printStackTrace();
			}catch(Throwable te){
				try{db.endTransaction();}catch(Exception fe){}
			}

			try{db.endTransaction();}catch(Exception ae){}
		}
	}

	public DBHelper getDbHelper() {
		return dbHelper;
	}

	/**
	 * An id of 0 is treated as "no document" and reports success without touching the database.
	 * Otherwise the time is stored as epoch milliseconds, and true means at least one row matched.
	 */
	public boolean updatePSDocumentDateModify(int documentID, Date nowDate) {
		
		if(documentID == 0) return true;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("i_date_modify", nowDate.getTime());
		
		return (db.update("document", values, "i_document_id=" + documentID, null) > 0);		
	}
	
	/**
	 * Unlike the document version, this has no guard for id 0; it returns false when no page row
	 * has the id.
	 */
	public boolean updatePSPageDateModify(int pageID, Date nowDate) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("i_date_modify", nowDate.getTime());
		
		return (db.update("page", values, "i_page_id=" + pageID, null) > 0);		
	}
	
	/**
	 * Returns null when no row has the id; if several did, the last row read would win.
	 */
	public PSDocument selectPSDocument(int docID) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from document where i_document_id = " + docID;
		Cursor c = db.rawQuery(sql, null);
		
		PSDocument ret_value = null;
		while(c.moveToNext()) {
			ret_value = new PSDocument(c);			
		}
		
		c.close();
				
		return ret_value;
	}
	
	/**
	 * A documentID of 0 is replaced in place with a random id, so the caller's object carries the
	 * new key afterwards. Constraint failures from insertOrThrow are rethrown as PSException, so a
	 * true result always means the row was written.
	 */
	public boolean insertPSDocument(PSDocument doc) throws PSException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(doc.documentID == 0) {
			doc.documentID = SystemUtil.getRandomIntId();
		}
		try{
			long id = db.insertOrThrow("document", null, doc.getContentValue());
			System.out.print((int) id);
		}catch(SQLException e){
			throw new PSException(e);
		}
		return true;
	}
	
	/**
	 * Overwrites every column that getContentValue supplies; false means no document has that id.
	 */
	public boolean updatePSDocument(PSDocument doc) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		return (db.update("document", doc.getContentValue(), "i_document_id=" + doc.documentID, null) > 0);		
	}

	/**
	 * Writes only the PDF-settings columns, so other edits pending on the object are not saved by
	 * this call.
	 */
	public boolean updatePSDocumentPdfSettings(PSDocument doc) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		return (db.update("document", doc.getPdfSettingsContentValue(), "i_document_id=" + doc.documentID, null) > 0);		
	}

	public boolean deletePSDocument(PSDocument doc) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		return (db.delete("document", "i_document_id=" + doc.documentID, null) > 0);
	}
	
	/**
	 * A null, empty or whitespace-only keyword selects the plain listing. Any other keyword is
	 * passed on untrimmed, so " inv " later becomes the pattern "% inv %".
	 */
	public List<PSDocumentInfoBean> selectAllDocumentWithFirstPageOrderBy(PSItemStatus byStatus, PSDocumentSortBy sortBy, String searchKeyword) {
		if(searchKeyword == null || searchKeyword.trim().length() == 0)
			return internalSelectAllDocumentWithFirstPageOrderBy(byStatus, sortBy);
		
		return internalSelectAllDocumentWithFirstPageOrderBy(byStatus, sortBy, searchKeyword);
	}
	
	private List<PSDocumentInfoBean> internalSelectAllDocumentWithFirstPageOrderBy(PSItemStatus byStatus, PSDocumentSortBy sortBy) {
		
		// The gp subquery groups pages with the requested status per document: lowest page index,
		// page count, unfinished count (pages whose b_is_process_completed is false) and total
		// result file size. Joining it back to page picks the page at the lowest index as the
		// first page. The left join keeps documents with no such pages, and grouping by document
		// id collapses duplicates when two pages share the lowest index. Directories always sort
		// first.
		String sql = "select d.*, posible_first_page.* from " +
						"document d " +
						"left join " +
						"(select  p.*, gp.page_count ,gp.document_size, gp.unfinished  from page p " +
						"inner join  " +
						"(select i_document_id,MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count, SUM(case when b_is_process_completed then 0 else 1 end)  as unfinished,SUM(i_result_file_size) as document_size  from page where i_status = " + byStatus.ordinal() + "  group by  i_document_id) as " +
						"gp on p.i_document_id =  gp.i_document_id and p.i_page_index = gp.min_page_index  where p.i_status= " + byStatus.ordinal() +
						") as posible_first_page " +
						"on d.i_document_id = posible_first_page.i_document_id group by d.i_document_id  " +
						"order by d.i_is_directory desc";
		
		// Directory order stays the primary key; a sortBy value not listed here leaves only that
		// order.
		if(sortBy == PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
			sql += ", d.i_date_create asc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
			sql += ", d.i_date_create desc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
			sql += ", d.i_date_modify asc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
			sql += ", d.i_date_modify desc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByNameASC) {
			sql += ", d.c_document_title COLLATE NOCASE asc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByNameDESC) {
			sql += ", d.c_document_title COLLATE NOCASE desc";
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery(sql, null);
		
		List<PSDocumentInfoBean> ret_value = new ArrayList<PSDocumentInfoBean>();
		
		
		// Column layout: document columns from 0, page columns from PSDocument.columnCount, then
		// page_count, document_size and unfinished. For example, with 10 document and 12 page
		// columns, page_count is read at 22. Both columnCount values must match the real table
		// widths, or every later offset shifts.
		while(c.moveToNext()) {
			PSDocument d = new PSDocument(c);
			PSPage p = new PSPage(c, PSDocument.columnCount);
			
			PSDocumentInfoBean bean = new PSDocumentInfoBean();
			bean.document = d;
			bean.firstPage = p;
			bean.pageCount = c.getInt(PSDocument.columnCount + PSPage.columnCount);
			
			// For a document without matching pages the aggregates are null, which getInt reads as
			// 0. That is why a pageCount of 0 is used just below to drop the all-null first page.
			bean.documentSize = c.getInt(PSDocument.columnCount + PSPage.columnCount + 1);
			bean.unfinishedCount = c.getInt(PSDocument.columnCount + PSPage.columnCount + 2);
			
			//a document without pages has no first page
			if(bean.pageCount == 0)
				bean.firstPage = null;
			
			ret_value.add(bean);
		}
		
		c.close();
				
		return ret_value;
	}

	private List<PSDocumentInfoBean> internalSelectAllDocumentWithFirstPageOrderBy(PSItemStatus byStatus, PSDocumentSortBy sortBy, String searchKeyoword) {
		
		// Wrapping the keyword in % makes LIKE match it anywhere in the text; a % or _ inside the
		// keyword also acts as a LIKE wildcard.
		String keywordPattern = "%" + searchKeyoword + "%";
		
		// main is the same document and first-page listing as the plain query, without the
		// unfinished count. sub counts, per document, the pages with the status whose title, note
		// or OCR text match the keyword. A row is kept when the document title matches or at least
		// one page matched, so a folder can be found by name alone.
		String sql = "select main.*,sub.p_count from " +
		"(select d.*, posible_first_page.* from " +
					"document d left join " +
					"(select  p.*, gp.page_count ,gp.document_size  from page p " +
						"inner join  " +
							"(select i_document_id,MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count,SUM(i_result_file_size) as document_size  from page  where i_status = "+ byStatus.ordinal() + "  group by  i_document_id) gp " +
					" on p.i_document_id =  gp.i_document_id and p.i_page_index = gp.min_page_index where p.i_status="+ byStatus.ordinal() +") as posible_first_page " +
					" on d.i_document_id = posible_first_page.i_document_id) as main " +
		" left join " +
		"(select p.i_document_id, count(*) as p_count from page p where p.i_status = "+ byStatus.ordinal() +" and (p.c_title LIKE ? or p.c_note LIKE ? or p.c_ocr LIKE ? COLLATE NOCASE)  group by p.i_document_id) as sub " +
		"on main.i_document_id = sub.i_document_id " +  
		"where main.c_document_title LIKE ? COLLATE NOCASE or sub.p_count > 0  order by main.i_is_directory desc";
		
		if(sortBy == PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
			sql += ", main.i_date_create asc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
			sql += ", main.i_date_create desc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
			sql += ", main.i_date_modify asc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
			sql += ", main.i_date_modify desc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByNameASC) {
			sql += ", main.c_document_title COLLATE NOCASE asc";
		} else if(sortBy == PSDocumentSortBy.kPSDocumentSortByNameDESC) {
			sql += ", main.c_document_title COLLATE NOCASE desc";
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The four placeholders are bound in order: page title, note and OCR text, then document
		// title, all with the same pattern.
		Cursor c = db.rawQuery(sql, new String[] {keywordPattern, keywordPattern, keywordPattern, keywordPattern});
		
		List<PSDocumentInfoBean> ret_value = new ArrayList<PSDocumentInfoBean>();
		
		
		while(c.moveToNext()) {
			PSDocument d = new PSDocument(c);
			PSPage p = new PSPage(c, PSDocument.columnCount);
			
			PSDocumentInfoBean bean = new PSDocumentInfoBean();
			bean.document = d;
			bean.firstPage = p;
			bean.pageCount = c.getInt(PSDocument.columnCount + PSPage.columnCount);
			
			bean.documentSize = c.getInt(PSDocument.columnCount + PSPage.columnCount + 1);
			// The third extra column here is sub.p_count, not an unfinished count. It is null,
			// read as 0, when only the title matched; unfinishedCount is never set on this path.
			bean.searchPageCount = c.getInt(PSDocument.columnCount + PSPage.columnCount + 2);
			
			//a document without pages has no first page
			if(bean.pageCount == 0)
				bean.firstPage = null;
			
			ret_value.add(bean);
		}
		
		c.close();
				
		return ret_value;
	}
	
	public List<PSPage> selectAllPageToBackup() {
		// Selects pages that finished processing and have normal status. The backup-merge helpers
		// below use the same filter, so their counts, ids and paths describe the same set of
		// pages.
		String sql = "select * " +
							 " from page where b_is_process_completed != 0 and i_status = " + PSItemStatus.kStatusNormal.ordinal();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery(sql, null);
		
		List<PSPage> ret_value = new ArrayList<PSPage>();
		
		while(c.moveToNext()) {
			PSPage p = new PSPage(c);			
			ret_value.add(p);
		}
		
		c.close();
		
		return ret_value;
	}
	
	//load all document (include Directory) for backup merge
	public List<PSDocument> selectAllDocumentForBackupMerge() {
		
		// Counts, per document, only completed pages with normal status. Documents with none of
		// these get a null page_count, which getInt at offset PSDocument.columnCount reads as 0.
		String sql = "select d.*, gp.page_count " +
							" from document d " + 
								" left join " +  
								" (select i_document_id, COUNT(i_page_id) as page_count " + 
									" from page where b_is_process_completed != 0 and i_status="+PSItemStatus.kStatusNormal.ordinal()+" " +
									" group by  i_document_id) as gp " + 
								" on  d.i_document_id = gp.i_document_id " +
							" order by d.i_date_modify";
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery(sql, null);
		
		List<PSDocument> ret_value = new ArrayList<PSDocument>();
		
		
		while(c.moveToNext()) {
			PSDocument d = new PSDocument(c);
			int pageCount = c.getInt(PSDocument.columnCount);
			
			// A non-directory is kept only when it has at least one such page, whatever its own
			// status. A directory is kept unless its own status is trash, whatever it contains.
			if(!d.isDirectory) {//it is not directory, check it has page or not
				if(pageCount>0) {
					ret_value.add(d);
				}
			} else { //Directory, check it is not in trash
				if(d.isDirectory && d.status!=PSItemStatus.kStatusTrash)
					ret_value.add(d);
			}
		}
		
		c.close();
		
		return ret_value;
	}
	
	//get total page count of all documents for backup merge
	public int selectAllPageCountforBackupMerge() {
		int ret_value = 0;
		
		// Uses the same filter as selectAllPageToBackup, so at one moment this count equals the
		// size of that list.
		String sql = "select count(*) from page where b_is_process_completed != 0 and i_status="+PSItemStatus.kStatusNormal.ordinal();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery(sql, null);
		
		while(c.moveToNext()) {
			ret_value = c.getInt(0);
		}
		
		c.close();
		
		return ret_value;
	}
	
	//get all existing pageId for backup merge
	public List<Integer> selectAllAppDataPageIDForBackupMerge() {
		
		// Same page filter as the backup listing; only the ids are read.
		String sql = "select i_page_id " +
							 " from page where b_is_process_completed != 0 and i_status= "+PSItemStatus.kStatusNormal.ordinal();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery(sql, null);
		
		List<Integer> ret_value = new ArrayList<Integer>();
		
		while(c.moveToNext()) {
			int pageid = c.getInt(0);			
			ret_value.add(pageid);
		}
		
		c.close();
		
		return ret_value;
	}
	
	//get all image storage path for backup merge
	public List<String> selectAllPageStorageDirForBackupMerge() {		
		// Same page filter; each entry is the page's c_storage_path as stored, and duplicates are
		// kept.
		String sql = "select c_storage_path " +
				 " from page where b_is_process_completed != 0 and i_status="+PSItemStatus.kStatusNormal.ordinal();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery(sql, null);
		
		List<String> ret_value = new ArrayList<String>();
		
		while(c.moveToNext()) {
			String imgDir = c.getString(0);			
			ret_value.add(imgDir);
		}
		
		c.close();
		
		return ret_value;
	}
	
	/**
	 * Returns null when no page has the id.
	 */
	public PSPage selectPageByID(int pageID) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from page where i_page_id = " + pageID;
		Cursor c = db.rawQuery(sql, null);
		
		PSPage ret_value = null;
		while(c.moveToNext()) {
			ret_value = new PSPage(c);			
		}
		
		c.close();
		
		return ret_value;
	}
	
	public List<PSDocument> selectAllDocumentInDirectory(PSDocument dir) {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Returns every child, whatever its status. Rows with i_is_directory 0 sort first, so
		// plain documents come before subfolders.
		String sql = "select * " +
				" from document" +
				" where i_directory_id = " + dir.documentID + 
				" order by i_is_directory asc";
		
		Cursor c = db.rawQuery(sql, null);
		
		List<PSDocument> ret_value = new ArrayList<PSDocument>();
		
		while(c.moveToNext()) {
			PSDocument doc = new PSDocument(c); 
			ret_value.add(doc);
		}
		
		c.close();
		
		return ret_value;
		
	}
	
	//Only get documents that have same status
	public List<PSDocument> selectAllDocumentInDirectory(PSDocument dir, PSItemStatus status) 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * " +
				 " from document" +
				 " where i_directory_id = " + dir.documentID + " and i_status = "+status.ordinal()+
				 " order by i_is_directory asc";
		
		Cursor c = db.rawQuery(sql, null);
		List<PSDocument> ret_value = new ArrayList<PSDocument>();
		while(c.moveToNext()) 
		{
			PSDocument doc = new PSDocument(c); 
			ret_value.add(doc);
		}
		c.close();
		return ret_value;
		
	}
	
	/**
	 * Ties in page index are broken by creation date, so the order stays stable even when indices
	 * repeat.
	 */
	public List<PSPage> selectAllPageInDocument(int docID, PSItemStatus status) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "select * " +
				" from page" +
				" where i_document_id = " + docID + " and i_status = " + status.ordinal() +					
				" order by i_page_index, i_date_create";
		
		Cursor c = db.rawQuery(sql, null);
		List<PSPage> ret_value = new ArrayList<PSPage>();
		
		while(c.moveToNext()) {
			PSPage doc = new PSPage(c); 
			ret_value.add(doc);
		}
		
		c.close();
		
		return ret_value;
	}

	public List<Integer> selectAllPageIdsInDocument(int docID, PSItemStatus status) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Same filter and order as selectAllPageInDocument, so positions in the two lists
		// correspond.
		String sql = "select i_page_id" + 
				" from page" +
				" where i_document_id = " + docID + " and i_status = " + status.ordinal() +					
				" order by i_page_index, i_date_create";
		
		Cursor c = db.rawQuery(sql, null);
		List<Integer> ret_value = new ArrayList<Integer>();
		
		while(c.moveToNext()) {
			int pageId = c.getInt(0);	
			ret_value.add(pageId);
		}
		
		c.close();
		
		return ret_value;
	}

	public int selectPageCountInDocument(PSDocument doc, PSItemStatus status) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "select COUNT(i_page_id) from page where " + 
					"i_document_id = " + doc.documentID + " and i_status = " + status.ordinal();
		
		Cursor c = db.rawQuery(sql, null);
		int ret_value = 0;
		
		while(c.moveToNext()) {
			ret_value = c.getInt(0);
		}
		
		c.close();
		
		return ret_value;
	}
	
	public int selectMaxPageIndexInDocument(PSDocument doc) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Looks only at pages with normal status. With none, MAX yields null and getInt reads 0,
		// so an empty document reports 0.
		String sql = "select MAX(i_page_index) as max_page_index from page where i_document_id = " + doc.documentID + " and i_status = " + PSItemStatus.kStatusNormal.ordinal();
		Cursor c = db.rawQuery(sql, null);
		
		int ret_value = 0;
		
		while(c.moveToNext()) {
			ret_value = c.getInt(0);
		}
		
		c.close();
		
		return ret_value;
	}
	
	/**
	 * Works like insertPSDocument: a pageID of 0 is replaced in place with a random id, and insert
	 * failures are rethrown as PSException.
	 */
	public boolean insertPSPage(PSPage page) throws PSException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if(page.pageID == 0) {
			page.pageID = SystemUtil.getRandomIntId();
		}
		
		try{
			long id = db.insertOrThrow("page", null, page.getContentValue());
			System.out.print((int) id);
		}catch(SQLException e){
			throw new PSException(e);
		}
		
		return true;
	}
	
	//@param bUpdateDateModify is to decide if update the new datemodify
	public boolean updatePSPage(PSPage page, boolean bUpdateDateModify) {
		// One Date serves both the page and its document, so their modify times match exactly.
		Date cuDate = new Date();
		
		if(bUpdateDateModify){
			page.dateModify = cuDate;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The method returns true whether or not a page row matched this id.
		db.update("page", page.getContentValue(), "i_page_id=" + page.pageID, null);		
		
		//update document date_modify as well
		updatePSDocumentDateModify(page.documentID, cuDate);
		
		return true;
	}
	
	/**
	 * Reloads the document's normal pages in their stored order and renumbers them from 1, closing
	 * gaps. For example, indices 2, 5 and 9 become 1, 2 and 3.
	 */
	public void updatePSPagesIndex(int docID) {		
		List<PSPage> pages = selectAllPageInDocument(docID, PSItemStatus.kStatusNormal);
		
		updatePSPagesIndex(pages);
	}

	public boolean updatePSPagesIndex(List<PSPage> pages) {

		// Indices are 1-based and follow list order; the passed page objects are changed in place
		// before anything is written.
		for(int index=0; index < pages.size(); index++) {
			PSPage page = pages.get(index);
			page.pageIndex = index + 1;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All index updates commit together, so the rows are either all renumbered or not changed
		// by this call.
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement("update page set i_page_index=? WHERE i_page_id=?");
		
		for(PSPage page : pages) {
			stmt.clearBindings();
			stmt.bindLong(1, page.pageIndex);
			stmt.bindLong(2, page.pageID);
			stmt.execute();
		}
		stmt.close();
		db.setTransactionSuccessful();
		db.endTransaction();
		
		// Only the first page's document gets a new modify date. An empty list writes nothing and
		// leaves every date alone.
		if(pages.size() > 0)
			updatePSDocumentDateModify(pages.get(0).documentID, new Date());
		
		return true;
	}
	
	
	/**
	 * Writes pageIndex and documentID exactly as the objects hold them; nothing is renumbered and
	 * no document date changes.
	 */
	public boolean updatePSPagesForMerge(List<PSPage> pages) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement("update page set i_page_index=?, i_document_id=? WHERE i_page_id=?");
		
		for(PSPage page : pages) {
			stmt.clearBindings();
			stmt.bindLong(1, page.pageIndex);
			stmt.bindLong(2, page.documentID);
			stmt.bindLong(3, page.pageID);
			stmt.execute();
		}
		stmt.close();
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return true;
	}	
	
	
	public boolean deletePSPage(PSPage page) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Returns true whether or not a row was deleted.
		db.delete("page", "i_page_id=" + page.pageID, null);		
		
		return true;
	}

	//find all pages in a document whose image process is not completed
	public List<PSPage> selectAllIncompleteProcessPageInDocument(int docID, PSItemStatus status) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// b_is_process_completed = 0 is the complement of the != 0 filter used for backup, so each
		// page with the status lands in exactly one of the two sets.
		String sql = "select * from page where b_is_process_completed = 0 and i_document_id =" +docID+ " and i_status = " + status.ordinal() + " order by i_page_index";
		Cursor c = db.rawQuery(sql, null);
		
		List<PSPage> ret_value = new ArrayList<PSPage>();
		
		while(c.moveToNext()) {
			PSPage p = new PSPage(c);	
			ret_value.add(p);
		}
		
		c.close();
		
		return ret_value;
	}
	
	//get pages by original file name
	public List<PSPage> selectPagesByOriginalFilename(String filename) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "select * from page where " +
							"c_original_file_name = ?" +
							" order by i_page_id";
		// The name is bound as a parameter; a null filename turns into the text "null" through
		// String.valueOf.
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(filename)});
		
		List<PSPage> ret_value = new ArrayList<PSPage>();
		
		while(c.moveToNext()) {
			PSPage p = new PSPage(c);	
			ret_value.add(p);
		}
		
		c.close();
		
		return ret_value;
	}
	
	public List<PSPage> selectPagesByIdList(List<Integer> pageIds) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The ids are joined with commas, so [3, 7, 9] becomes "in (3,7,9)". Rows come back in
		// database order, not list order, and ids with no row are simply missing.
		String sql = "select * from page where " +
				"i_page_id in " +" " +
				" (" + StringUtils.join(pageIds, ",") + ")";
		
		Cursor c = db.rawQuery(sql, null);
		
		List<PSPage> ret_value = new ArrayList<PSPage>();
		
		while(c.moveToNext()) {
			PSPage p = new PSPage(c);	
			ret_value.add(p);
		}
		
		c.close();
		
		return ret_value;
	}
	
	public boolean insertPSPaperSizeWithID(PSPaperSize paperSize) throws PSException {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try{
			// The content values keep the object's own id; afterwards paperSizeID is set to the
			// row id the insert returns.
			long id = db.insertOrThrow("paper_size", null, paperSize.getContentValue());
			paperSize.paperSizeID = (int) id;
		}catch(SQLException e){
			throw new PSException(e);
		}
		
		return true;
	}
	
	public boolean insertPSPaperSize(PSPaperSize paperSize) throws PSException {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = paperSize.getContentValue();
		
		//let the database assign the id
		if(cv.containsKey("i_paper_size_id"))
			cv.remove("i_paper_size_id");
		
		try{
			long id = db.insertOrThrow("paper_size", null, cv);
			paperSize.paperSizeID = (int) id;
		}catch(SQLException e){
			throw new PSException(e);
		}
		
		return true;
	}
	
	public boolean updatePSPaperSize(PSPaperSize paperSize) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		return (db.update("paper_size", paperSize.getContentValue(), "i_paper_size_id=" + paperSize.paperSizeID, null) > 0);		
	}
	
	public PSPaperSize selectPSPaperSizeByID(int dataID) {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "select * from paper_size " +
						" where " +
						" i_paper_size_id=" + dataID;
		
		Cursor c = db.rawQuery(sql, null);
		
		PSPaperSize ret_value = null;
		
		while(c.moveToNext()) {
			ret_value = new PSPaperSize(c);
		}
		
		c.close();
		
		return ret_value;
	}
	
	public List<PSPaperSizeInfoBean> selectAllPaperSize() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The left join keeps paper sizes without a group; their group columns, read from offset
		// PSPaperSize.columnCount, are null.
		String sql = "select ps.*, psg.* from paper_size ps " +
				" left join paper_size_group psg " +
				" on ps.i_paper_size_group_id = psg.i_paper_size_group_id" +
				" order by ps.i_paper_size_id";
		
		Cursor c = db.rawQuery(sql, null);
		
		List<PSPaperSizeInfoBean> ret_value = new ArrayList<PSPaperSizeInfoBean>();		
				
		while(c.moveToNext()) {
			PSPaperSizeInfoBean psb = new PSPaperSizeInfoBean(); 
			
			PSPaperSize ps = new PSPaperSize(c);
			PSPaperSizeGroup psg = new PSPaperSizeGroup(c, PSPaperSize.columnCount); 
			
			psb.paperSize = ps;
			psb.paperSizeGroup = psg;
			
			ret_value.add(psb);
		}
		
		c.close();
		
		return ret_value;
	}
	
	public List<PSPaperSizeInfoBean> selectShowPaperSize() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Only sizes flagged to show are listed, ordered by group and then by id. In SQLite, sizes
		// without a group have a null group id and sort first.
		String sql = "select ps.*, psg.* from paper_size ps " +
				" left join paper_size_group psg " +
				" on ps.i_paper_size_group_id = psg.i_paper_size_group_id" +
				" where ps.b_is_show_in_select_list = 1" +
				" order by psg.i_paper_size_group_id, ps.i_paper_size_id";
		
		Cursor c = db.rawQuery(sql, null);
		
		List<PSPaperSizeInfoBean> ret_value = new ArrayList<PSPaperSizeInfoBean>();		
		
		while(c.moveToNext()) {
			PSPaperSizeInfoBean psb = new PSPaperSizeInfoBean(); 
			
			PSPaperSize ps = new PSPaperSize(c);
			PSPaperSizeGroup psg = new PSPaperSizeGroup(c, PSPaperSize.columnCount); 
			
			psb.paperSize = ps;
			psb.paperSizeGroup = psg;
			
			ret_value.add(psb);
		}
		
		c.close();
		
		return ret_value;
	}
	
	public boolean insertPSPaperSizeGroup(PSPaperSizeGroup group) throws PSException {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try{
			long id = db.insertOrThrow("paper_size_group", null, group.getContentValue());
			group.paperSizeGroupID = (int) id;
		}catch(SQLException e){
			throw new PSException(e);
		}
		
		return true;
	}	
	
	public boolean updatePSPaperSizeHideShow(PSPaperSize paperSize) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		// Writes only the show flag, leaving the size's other columns untouched.
		cv.put("b_is_show_in_select_list", paperSize.isShowInSelectList);
		
		return (db.update("paper_size", cv, "i_paper_size_id=" + paperSize.paperSizeID, null) > 0);		
	}
	
	//this method is to return all the pages in all documents.
	public List<PSPage> selectAllPages() {
			// Covers pages of every document and status, ordered by page index alone, so pages of
			// different documents are interleaved.
			String sql = "select * " +
							 " from page order by i_page_index";
	
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			Cursor c = db.rawQuery(sql, null);
			
			List<PSPage> ret_value = new ArrayList<PSPage>();
			
			while(c.moveToNext()) {
				PSPage p = new PSPage(c);			
				ret_value.add(p);
			}
			
			c.close();
			return ret_value;
	}
	
	//get all document IDs less than 10^9
	public List<Integer> selectAllDocumentIdsForImprovePrimaryKey() {		
		// Ids come back in ascending order; ids at or above 10^9 are not included.
		String sql = "select i_document_id" +
							 " from document where i_document_id < 1000000000 order by i_document_id";
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery(sql, null);
		
		List<Integer> ret_value = new ArrayList<Integer>();
		while(c.moveToNext()) {
			int did = c.getInt(0);			
			ret_value.add(did);
		}
		
		c.close();
		
		return ret_value;
	}

	//get all PageIds less than 10^9
	public List<Integer> selectAllPageIdsToImprovePrimaryKey() {		
		String sql = "select i_page_id" +
							 " from page where i_page_id < 1000000000 order by i_page_id";
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery(sql, null);
		
		List<Integer> ret_value = new ArrayList<Integer>();
		while(c.moveToNext()) {
			int pid = c.getInt(0);			
			ret_value.add(pid);
		}
		c.close();
		return ret_value;
	}
	
	//update new documentIds and pageIds with the relationship
	public void updatePSDocumentIds(List<Integer> documentIds) {
		// For each old id a new random id is drawn. Three updates follow: children pointing to the
		// old id as their directory, the document's own id, and its pages' document id. Doing all
		// three keeps folders and pages attached to the renamed document. Everything is committed
		// as one transaction after the loop.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement docDir_updateStatement = db.compileStatement("update document set i_directory_id=? WHERE i_directory_id=?");		
		SQLiteStatement doc_updateStatement = db.compileStatement("update document set i_document_id=? WHERE i_document_id=?");
		SQLiteStatement pag_updateStatement = db.compileStatement("update page set i_document_id=? WHERE i_document_id=?");
		for(int docId : documentIds) {
			int newDocId = SystemUtil.getRandomIntId();
			
			docDir_updateStatement.clearBindings();
			docDir_updateStatement.bindLong(1, newDocId);
			docDir_updateStatement.bindLong(2, docId);
			docDir_updateStatement.execute();
			
			doc_updateStatement.clearBindings();
			doc_updateStatement.bindLong(1, newDocId);
			doc_updateStatement.bindLong(2, docId);
			doc_updateStatement.execute();
			
			pag_updateStatement.clearBindings();
			pag_updateStatement.bindLong(1, newDocId);
			pag_updateStatement.bindLong(2, docId);
			pag_updateStatement.execute();
		}
		docDir_updateStatement.close();
		doc_updateStatement.close();
		pag_updateStatement.close();
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	//update new pageId
	public void updatePSPageIds(List<Integer> pageIds){
		// Only the page table's i_page_id changes; each old id gets a freshly drawn random id.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement pag_updateStatement = db.compileStatement("update page set i_page_id=? WHERE i_page_id=?");
		for(int pageId : pageIds) {
			int newPageId = SystemUtil.getRandomIntId();
			pag_updateStatement.clearBindings();
			pag_updateStatement.bindLong(1, newPageId);
			pag_updateStatement.bindLong(2, pageId);
			pag_updateStatement.execute();
		}
		pag_updateStatement.close();
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public List<PSPageMetaData> selectPageMetaDataList() throws Exception {
		List<PSPageMetaData> ret_value = null;
		
		// Uses the backup page filter ordered by modify date; each metadata entry carries only the
		// page id.
		String sql = "select * " +
				" from page where b_is_process_completed != 0 and i_status = " + PSItemStatus.kStatusNormal.ordinal() +
				" order by i_date_modify";
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		
		ret_value = new ArrayList<PSPageMetaData>();
				
		while(c.moveToNext()) {
			PSPage ps = new PSPage(c);
			
			PSPageMetaData md = new PSPageMetaData();
			md.pageId = ps.pageID;
			
			ret_value.add(md);
		}
		
		c.close();
		
		return ret_value;
	}
	
	public List<PSDocumentMetaData> selectDocumentMetaDataList(boolean isStorePage) throws Exception {
		List<PSDocumentMetaData> ret_value = null;
		
		// Same query as selectAllDocumentForBackupMerge, split by the flag. True keeps
		// non-directory documents with at least one completed normal page; false keeps directories
		// not in trash. The two results together give that method's list.
		String sql = "select d.*, gp.page_count " +
				" from document d " + 
					" left join " +  
					" (select i_document_id, COUNT(i_page_id) as page_count " + 
						" from page where b_is_process_completed != 0 and i_status="+PSItemStatus.kStatusNormal.ordinal()+" " +
						" group by  i_document_id) as gp " + 
					" on  d.i_document_id = gp.i_document_id " +
				" order by d.i_date_modify";
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery(sql, null);
		
		ret_value = new ArrayList<PSDocumentMetaData>();
				
		while(c.moveToNext()) {
			PSDocument d = new PSDocument(c);
			int pageCount = c.getInt(PSDocument.columnCount);
			
			if(isStorePage) {
				if(!d.isDirectory) { //it is not directory, check it has page or not
					if(pageCount>0) {
						PSDocumentMetaData dmd = new PSDocumentMetaData();
						dmd.documentId = d.documentID;
						
						ret_value.add(dmd);
					}
				}
			} else {
				if(d.isDirectory && d.status!=PSItemStatus.kStatusTrash) {
					PSDocumentMetaData dmd = new PSDocumentMetaData();
					dmd.documentId = d.documentID;
					
					ret_value.add(dmd);
				}
			}
		}
		
		c.close();
		
		return ret_value;
	}
	
	// PSSyncStatusDocument table operation
	public PSSyncStatusDocument selectPSSyncStatusDocument(int documentId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns null when the document has no sync status row.
		String sql = "select * from sync_stats_document where i_document_id = " + documentId;
		
		Cursor c = db.rawQuery(sql, null);
		
		PSSyncStatusDocument ret_value = null;
		while(c.moveToNext()) {
			ret_value = new PSSyncStatusDocument(c);			
		}
		
		c.close();
		
		return ret_value;
	}
	
	public boolean insertPSSyncStatusDocument(PSSyncStatusDocument item) throws PSException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try{
			db.insertOrThrow("sync_stats_document", null, item.getContentValue());
		}catch(SQLException e){
			throw new PSException(e);
		}
		return true;
	}
	
	public boolean updatePSSyncStatusDocument(PSSyncStatusDocument item) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Keyed by documentId; false means no status row existed to update.
		return (db.update("sync_stats_document", item.getContentValue(), "i_document_id=" + item.documentId, null) > 0);		
	}

	public boolean deletePSSyncStatusDocument(int documentId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("sync_stats_document", "i_document_id=" + documentId, null);		
		
		return true;
	}

	private boolean deleteAllPSSyncStatusDocument() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("sync_stats_document", null, null);		
		
		return true;
	}
	
	// PSSyncStatusPage table operation
	public PSSyncStatusPage selectPSSyncStatusPage(int pageId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns null when the page has no sync status row.
		String sql = "select * from sync_stats_page where i_page_id = " + pageId;
		
		Cursor c = db.rawQuery(sql, null);
		
		PSSyncStatusPage ret_value = null;
		while(c.moveToNext()) {
			ret_value = new PSSyncStatusPage(c);			
		}
		
		c.close();
		
		return ret_value;
	}
	
	public boolean insertPSSyncStatusPage(PSSyncStatusPage item) throws PSException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try{
			db.insertOrThrow("sync_stats_page", null, item.getContentValue());
		}catch(SQLException e){
			throw new PSException(e);
		}
		return true;
	}
	
	public boolean updatePSSyncStatusPage(PSSyncStatusPage item) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Keyed by pageId; false means no status row existed to update.
		return (db.update("sync_stats_page", item.getContentValue(), "i_page_id=" + item.pageId, null) > 0);		
	}

	public boolean deletePSSyncStatusPage(int pageId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("sync_stats_page", "i_page_id=" + pageId, null);		
		
		return true;
	}
	
	private boolean deleteAllPSSyncStatusPage() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("sync_stats_page", null, null);		
		
		return true;
	}

	public boolean deleteAllPSSyncStatus() {
		// Because of &&, the page table is cleared only after the document delete returns true,
		// which it always does here, so both tables are emptied.
		return (deleteAllPSSyncStatusDocument() && deleteAllPSSyncStatusPage());
	}
	
	// PSSyncHistory table operation
	public boolean insertPSSynHistory(PSSyncHistory item) {
		// A syncHistoryId of 0 is replaced in place with a random id. Any exception, including a
		// failed insert, is printed and the method still returns true.
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			if(item.syncHistoryId == 0) {
				item.syncHistoryId = SystemUtil.getRandomIntId();
			}
			
			long id = db.insertOrThrow("sync_history", null, item.getContentValue());		
			System.out.print((int) id);
				
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	public boolean updatePSSynHistory(PSSyncHistory item) {
		// Returns false both when no row has the id and when the update throws.
		boolean ret_value = false;
	
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			int affected_rows = db.update("sync_history", item.getContentValue(), "i_sync_history_id=" + item.syncHistoryId, null);		
			
			ret_value = (affected_rows > 0); 
				
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return (ret_value);
	}
	
	public PSSyncHistory getLastSync(PSSyncAccount acc) {
		PSSyncHistory ret_value = null;
		
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Picks the newest successful sync for the account's cloud type and account id,
			// ordered by i_date_created. The result is null when there is none or when the query
			// fails.
			String sql = "select * from sync_history where " + 
					"i_sync_cloud_type = " + acc.syncCloudType.ordinal() + " and " +
					"c_account_id =? and " +
					"i_sync_status=" + PSSyncStatus.STATUS_SYNC_SUCCESS.ordinal() +
					" order by i_date_created desc limit 1";
			
			Cursor c = db.rawQuery(sql, new String[] {String.valueOf(acc.accountId)});
			
			while(c.moveToNext()) {
				ret_value = new PSSyncHistory(c);			
			}
			
			c.close();

		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return (ret_value);
	}
	
	public List<PSSyncHistory> findRecentPSSynHistory(PSSyncAccount acc, int recentCount) {
		List<PSSyncHistory> histories = new ArrayList<PSSyncHistory>();
		
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns the newest recentCount entries of any status. In SQLite a limit of 0 gives
			// an empty list and a negative limit returns all rows.
			String sql = "select * from sync_history where " + 
					"i_sync_cloud_type = " + acc.syncCloudType.ordinal() + " and " +
					"c_account_id =? " +
					" order by i_date_created desc limit " + recentCount;
			Cursor c = db.rawQuery(sql, new String[] {String.valueOf(acc.accountId)});
			
			while(c.moveToNext()) {
				PSSyncHistory history = new PSSyncHistory(c);
				histories.add(history);
			}
			
			c.close();
				
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return (histories);
	}
	
	/**
	 * Marks only this document row as trash, with null meaning now; its pages and any children
	 * keep their status.
	 */
	public boolean trashFolder(int documentID, Date dateTrash) {

		if(dateTrash == null) {
			dateTrash = new Date();
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("i_status", PSItemStatus.kStatusTrash.ordinal());
		values.put("i_date_trash", dateTrash.getTime());
		
		return (db.update("document", values, "i_document_id=" + documentID, null) > 0);		
	}
	
	/**
	 * A null date means now; false means no page has the id.
	 */
	public boolean trashPSPage(int pageID, Date dateTrash) {
		if(dateTrash == null) {
			dateTrash = new Date();
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("i_status", PSItemStatus.kStatusTrash.ordinal());	
		values.put("i_date_trash", dateTrash.getTime());	
		
		return (db.update("page", values, "i_page_id=" + pageID, null) > 0);
	}
	
	public boolean trashPSPageList(List<PSPage> pages, Date trashDate) {
		if(trashDate == null) {
			trashDate = new Date();
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Every page in the batch gets the same trash time. selectAllTrashDocumentOrderBy groups
		// trashed pages by equal trash times, so pages trashed together stay together there.
		int trash = PSItemStatus.kStatusTrash.ordinal();
		long datetrash = trashDate.getTime();
		
		db.beginTransaction();
		
		SQLiteStatement stmt = db.compileStatement("update page set i_status=?, i_date_trash=? WHERE i_page_id=?");
		
		for(PSPage page : pages) {
			stmt.clearBindings();
			stmt.bindLong(1, trash);
			stmt.bindLong(2, datetrash);
			stmt.bindLong(3, page.pageID);
			stmt.execute();
		}
		
		stmt.close();
		
		db.setTransactionSuccessful();
		
		db.endTransaction();
		
		return true;
	}
	
	/**
	 * Sets normal status on the listed pages and document ids in one transaction; i_date_trash is
	 * left as it was.
	 */
	public boolean untrashPageList(List<PSPage> trashPageList, List<Integer> trashDocIdList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int normalValue = PSItemStatus.kStatusNormal.ordinal();
		
		db.beginTransaction();
		
		SQLiteStatement stmtPage = db.compileStatement("update page set i_status=? WHERE i_page_id=?");
		SQLiteStatement stmtDoc = db.compileStatement("update document set i_status=? WHERE i_document_id=?");

		for(PSPage page : trashPageList) {
			stmtPage.clearBindings();
			stmtPage.bindLong(1, normalValue);
			stmtPage.bindLong(2, page.pageID);
			stmtPage.execute();
		}
		
		for(int docId : trashDocIdList) {
			stmtDoc.clearBindings();
			stmtDoc.bindLong(1, normalValue);
			stmtDoc.bindLong(2, docId);
			stmtDoc.execute();
		}
		
		stmtPage.close();
		stmtDoc.close();
		
		db.setTransactionSuccessful();
		
		db.endTransaction();
		
		return true;
	}
	
	public List<PSTrashDocumentInfoBean> selectAllTrashDocumentOrderBy(PSTrashDocumentSortBy sortBy){
		
		StringBuilder sql = new StringBuilder();
		// Joins non-directory documents with their pages whose i_status is 1, giving one row per
		// page. Rows are ordered by page trash time (direction from sortBy), then document id,
		// then page index, so pages trashed together for one document are adjacent.
		sql.append("select  d.*,p.* from document d inner join page p on d.i_document_id = p.i_document_id ");
		sql.append("where d.i_is_directory = 0 and  p.i_status = 1 ");
		sql.append("order by p.i_date_trash ");
		if(sortBy == PSTrashDocumentSortBy.kPSTrasdDocumentSortByDateDeleteASC){
			sql.append("asc");
		}else{
			sql.append("desc");
		}
		sql.append(", d.i_document_id,p.i_page_index asc");
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor c = db.rawQuery(sql.toString(), null);
		
		List<PSTrashDocumentInfoBean> ret_value = new ArrayList<PSTrashDocumentInfoBean>();
		PSTrashDocumentInfoBean currentTrashDocInfoBean = null;
		while(c.moveToNext()){
			PSDocument doc = new PSDocument(c);
			PSPage page = new PSPage(c, PSDocument.columnCount);
			
			// A new group starts whenever the document differs from the previous row by
			// PSDocument.equals. The first page of each group is the reference used for later
			// rows.
			if(currentTrashDocInfoBean == null || !currentTrashDocInfoBean.document.equals(doc)){
				currentTrashDocInfoBean = new PSTrashDocumentInfoBean();
				currentTrashDocInfoBean.document = doc;
				
				currentTrashDocInfoBean.pageList.add(page);
				ret_value.add(currentTrashDocInfoBean);
			}else{
				// Pages join the current group only when their trash time equals that of its first
				// page, with two null times counting as equal. For example, pages A1 and A2
				// trashed at t1 and A3 at t2 give two groups for document A.
				boolean isSameTimeTrash = false;
				PSPage firsPage = currentTrashDocInfoBean.pageList.get(0);
				if(firsPage.dateTrash != null && page.dateTrash != null){
					isSameTimeTrash = firsPage.dateTrash.equals(page.dateTrash);
				}else if(firsPage.dateTrash == null && page.dateTrash == null){
					isSameTimeTrash = true;
				}
				
				if(isSameTimeTrash){
					currentTrashDocInfoBean.pageList.add(page);
				}else{
					currentTrashDocInfoBean = new PSTrashDocumentInfoBean();
					currentTrashDocInfoBean.document = doc;
					
					currentTrashDocInfoBean.pageList.add(page);
					ret_value.add(currentTrashDocInfoBean);
				}
			}
		}
		
		c.close();
		
		return ret_value;
	}
}
